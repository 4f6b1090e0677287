/*
 * The converter counts these by state, copies the name and duration, and groups them by exact
 * specification text to decide coverage.
 */
package io.ralraro.reporter.ctrf.model

/**
 * One executed test, as the CTRF converter reads it.
 */
interface CtrfTestResultRecord {
    val name: String
    val state: CtrfTestState
    val duration: Long
    val specification: String?
    val metadata: CtrfTestMetadata?
}
