/*
 * Data classes that mirror the CTRF report JSON: results hold the tool name, per-state counts with
 * start and stop times, one entry per test, and free-form extra data.
 */
package io.ralraro.reporter.ctrf.model

/**
 * A report in the CTRF JSON test report format.
 */
data class CtrfReport(val results: CtrfResults)

data class CtrfResults(val tool: CtrfTool, val summary: CtrfSummary, val tests: List<CtrfTest>, val extra: Map<String, Any?>)

data class CtrfTool(val name: String)

data class CtrfSummary(
    val tests: Int,
    val passed: Int,
    val failed: Int,
    val pending: Int,
    val skipped: Int,
    val other: Int,
    val start: Long,
    val stop: Long,
)

data class CtrfTest(val name: String, val status: CtrfTestState, val duration: Long, val extra: Map<String, Any?>)
