/*
 * Builds a CtrfReport from any list of test result records. The summary counts records per state,
 * and each record becomes a test with its specification and metadata in extra. Every spec config
 * is then paired with the coverage status that the caller's function gives for that
 * specification's records.
 */
package io.ralraro.reporter.internal.converter

import io.ralraro.reporter.ctrf.model.CtrfReport
import io.ralraro.reporter.ctrf.model.CtrfResults
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.ctrf.model.CtrfSummary
import io.ralraro.reporter.ctrf.model.CtrfTest
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.ctrf.model.CtrfTestState
import io.ralraro.reporter.ctrf.model.CtrfTool
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus

object CtrfReportConverter {
    /**
     * One test per record; results.extra holds the given extra and each spec config with the
     * coverage status of its specification's records.
     */
    fun convert(
        testResultRecords: List<CtrfTestResultRecord>,
        specConfig: List<CtrfSpecConfig>,
        startTime: Long,
        endTime: Long,
        extra: Map<String, Any>,
        getCoverageStatus: (List<CtrfTestResultRecord>) -> CoverageStatus,
        toolName: String = "Ralraro",
    ): CtrfReport {
        // Two records, one PASSED and one FAILED, give tests 2, passed 1 and failed 1; a state
        // with no records counts as 0.
        val counts = testResultRecords.groupingBy { it.state }.eachCount()
        fun count(state: CtrfTestState) = counts[state] ?: 0
        val summary = CtrfSummary(
            testResultRecords.size,
            count(CtrfTestState.PASSED),
            count(CtrfTestState.FAILED),
            count(CtrfTestState.PENDING),
            count(CtrfTestState.SKIPPED),
            count(CtrfTestState.OTHER),
            startTime,
            endTime,
        )
        val tests = testResultRecords.map {
            // Specification and metadata may be null here and still appear as keys in the test's
            // extra.
            CtrfTest(it.name, it.state, it.duration, mapOf("specification" to it.specification, "metadata" to it.metadata))
        }
        val specifications = specConfig.map { config ->
            mapOf("config" to config, "coverageStatus" to getCoverageStatus(testResultRecords.filter { it.specification == config.specification }))
        }
        // If the given extra already has a specifications key, it is replaced, because the
        // right-hand pair wins in a map plus.
        return CtrfReport(CtrfResults(CtrfTool(toolName), summary, tests, extra + ("specifications" to specifications)))
    }
}
