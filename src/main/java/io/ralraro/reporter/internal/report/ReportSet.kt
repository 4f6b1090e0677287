/*
 * Value types for the reports read from disk: coverage and stub usage lists with their config
 * path, specification and operation counts, and the set that bundles them.
 */
package io.ralraro.reporter.internal.report

import io.ralraro.reporter.generated.dto.central_repo.CentralRepoReport

data class CoverageReport(val ralraroConfigPath: String? = null, val apiCoverage: List<Any> = emptyList())

data class StubUsageReport(val ralraroConfigPath: String? = null, val stubUsage: List<Any> = emptyList())

data class SpecCounts(val specifications: Int, val operations: Int, val testData: Int? = null)

data class ReportSet(
    val coverageReport: CoverageReport?,
    val stubUsageReport: StubUsageReport?,
    val centralRepoReport: CentralRepoReport?,
    val openApiCounts: SpecCounts,
    val kafkaCounts: SpecCounts,
)
