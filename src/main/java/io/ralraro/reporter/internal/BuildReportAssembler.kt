/*
 * Merges the OpenAPI and Kafka report sets with build metadata into one BuildReport, stamped with
 * the time of assembly.
 */
package io.ralraro.reporter.internal

import io.ralraro.reporter.generated.dto.build.BuildMetaData
import io.ralraro.reporter.internal.report.ReportSet
import io.ralraro.reporter.internal.dto.build.BuildReport
import java.time.Instant

internal object BuildReportAssembler {
    fun combineReports(
        metaData: BuildMetaData,
        openApiReports: ReportSet,
        asyncApiReports: ReportSet
    ): BuildReport {
        // The config path is the first non-null of four candidates, OpenAPI stub usage first and
        // Kafka stub usage last. Coverage and stub usage lists are joined OpenAPI first and become
        // null when both sets give nothing or only empty lists, so [a, b] from one side and
        // nothing from the other gives [a, b].
        return BuildReport(
            orgId = metaData.orgId,
            branchName = metaData.branchName,
            repoName = metaData.repoName,
            repoId = metaData.repoId,
            repoUrl = metaData.repoUrl,
            buildTimeStamp = Instant.now(),
            ralraroConfigPath = openApiReports.stubUsageReport?.ralraroConfigPath
                ?: openApiReports.coverageReport?.ralraroConfigPath
                ?: asyncApiReports.coverageReport?.ralraroConfigPath
                ?: asyncApiReports.stubUsageReport?.ralraroConfigPath,
            apiCoverage = listOfNotNull(openApiReports.coverageReport?.apiCoverage, asyncApiReports.coverageReport?.apiCoverage).flatten().takeIf { it.isNotEmpty() },
            stubUsage = listOfNotNull(openApiReports.stubUsageReport?.stubUsage, asyncApiReports.stubUsageReport?.stubUsage).flatten().takeIf { it.isNotEmpty() },
            specifications = openApiReports.centralRepoReport?.specifications,
            openApiCounts = openApiReports.openApiCounts,
            kafkaCounts = openApiReports.kafkaCounts,
            metadata = metaData.metadata,
        )
    }
}
