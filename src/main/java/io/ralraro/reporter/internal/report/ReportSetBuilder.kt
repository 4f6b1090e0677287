/*
 * Loads the report files whose paths are given and condenses the central repository report into
 * counts per spec type, returning everything as a ReportSet; a null path skips that report.
 */
package io.ralraro.reporter.internal.report

import io.ralraro.reporter.client.OBJECT_MAPPER
import io.ralraro.reporter.generated.dto.central_repo.CentralRepoReport
import io.ralraro.reporter.internal.SpecType
import java.io.File

object ReportSetBuilder {
    /**
     * Reified T lets one helper read any report type; a null path gives null without reading,
     * while a path to a missing file throws.
     */
    private inline fun <reified T> read(path: String?): T? = path?.let { OBJECT_MAPPER.readValue(File(it), T::class.java) }

    /**
     * Reads the reports whose paths are given. A report without ralraroConfigPath gets configPath.
     */
    fun build(
        openAPICoveragePath: String?,
        openAPIStubUsagePath: String?,
        centralRepoPath: String?,
        openAPITestDataPath: String? = null,
        configPath: String?,
    ): ReportSet {
        val centralRepoReport = read<CentralRepoReport>(centralRepoPath)
        return ReportSet(
            coverageReport = read<CoverageReport>(openAPICoveragePath)?.let { it.copy(ralraroConfigPath = it.ralraroConfigPath ?: configPath) },
            stubUsageReport = read<StubUsageReport>(openAPIStubUsagePath)?.let { it.copy(ralraroConfigPath = it.ralraroConfigPath ?: configPath) },
            centralRepoReport = centralRepoReport,
            openApiCounts = counts(centralRepoReport, SpecType.OPENAPI, openAPITestDataPath?.let { OBJECT_MAPPER.readTree(File(it)).size() }),
            kafkaCounts = counts(centralRepoReport, SpecType.ASYNCAPI, null),
        )
    }

    private fun counts(report: CentralRepoReport?, type: SpecType, testData: Int?): SpecCounts {
        val entries = report?.specifications.orEmpty().filter { it.specType == type.name }
        // Two OPENAPI entries with 3 and 0 operations give SpecCounts(2, 3, testData); an entry
        // with null operations counts as 0, and without a central repo report both counts are 0.
        return SpecCounts(entries.size, entries.sumOf { it.operations.orEmpty().size }, testData)
    }
}
