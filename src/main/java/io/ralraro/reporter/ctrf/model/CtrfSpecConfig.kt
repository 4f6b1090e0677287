/*
 * Describes one specification and where it comes from, for the extra section of the CTRF report.
 */
package io.ralraro.reporter.ctrf.model

data class CtrfSpecConfig(
    val specType: String,
    val serviceType: String,
    val specification: String,
    val specificationProvider: String,
    val specificationRepository: String,
    val specificationBranch: String,
)
