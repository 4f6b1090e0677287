/*
 * Finds report files at fixed locations under ./build/reports/ralraro and a config file, logs what
 * it found, and turns them into one report set for OpenAPI and one for Kafka. It then merges both
 * sets into a BuildReport. postBuildReport builds that report and hands it to BuildReportPoster,
 * and buildReport can also be used on its own. All default paths are relative, so what is found
 * depends on the working directory.
 */
package io.ralraro.reporter.internal

import io.ralraro.reporter.generated.dto.build.BuildMetaData
import io.ralraro.reporter.internal.publish.BuildReportPoster
import io.ralraro.reporter.internal.report.ReportSetBuilder
import io.ralraro.reporter.internal.support.ReporterLogger
import io.ralraro.reporter.internal.dto.build.BuildReport
import java.net.URL
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID

internal object BuildReportUploader {
    /**
     * Checks the paths in argument order and returns the first that exists, or null if none does.
     * For example, firstExistingPath("./a", "./b") with only b present returns the string of ./b.
     */
    private fun firstExistingPath(vararg paths: String): String? = paths.asSequence().map { Paths.get(it) }.firstOrNull { Files.exists(it) }?.toString()

    fun buildReport(metaData: BuildMetaData, configArg: String?): BuildReport {
        val coverageReport = firstExistingPath("./build/reports/ralraro/coverage_report.json")
        val kafkaCoverageReport = firstExistingPath("./build/reports/ralraro/kafka/coverage-report.json")
        val stubUsageReport = firstExistingPath("./build/reports/ralraro/stub_usage_report.json")
        val kafkaMockUsageReport = firstExistingPath("./build/reports/ralraro/kafka/mock-usage-report.json")
        val centralRepoReport = firstExistingPath("./build/reports/ralraro/central_contract_repo_report.json")
        val testDataReport = firstExistingPath("./build/reports/ralraro/html/assets/test_data.json")
        // An explicit config argument is used as is, even if the file is missing; otherwise
        // ralraro.yaml, then .yml, then .json are tried in that order.
        val config = configArg ?: firstExistingPath("./ralraro.yaml", "./ralraro.yml", "./ralraro.json")

        ReporterLogger.log("Scanning for Ralraro reports using defaults…")

        // Only paths that were found are logged; a missing report produces no line.
        listOf(
            "openAPICoveragePath"   to coverageReport,
            "openAPIStubUsagePath"  to stubUsageReport,
            "openAPITestDataPath"   to testDataReport,
            "kafkaCoveragePath"     to kafkaCoverageReport,
            "kafkaMockUsagePath"    to kafkaMockUsageReport,
            "centralRepoPath"       to centralRepoReport,
            "config"                to config
        ).forEach { (name, path) -> path?.let { ReporterLogger.log("Found $name at $it") } }

        // The central repo report and the config go into both sets, but the assembler reads
        // specifications only from the OpenAPI set.
        val openApiSet = ReportSetBuilder.build(
            openAPICoveragePath  = coverageReport,
            openAPIStubUsagePath = stubUsageReport,
            centralRepoPath      = centralRepoReport,
            openAPITestDataPath  = testDataReport,
            configPath           = config
        )

        // Kafka reports have no test data file, so that argument is left at its default
        val asyncApiSet = ReportSetBuilder.build(
            openAPICoveragePath  = kafkaCoverageReport,
            openAPIStubUsagePath = kafkaMockUsageReport,
            centralRepoPath      = centralRepoReport,
            configPath           = config
        )

        return BuildReportAssembler.combineReports(
            metaData            = metaData,
            openApiReports      = openApiSet,
            asyncApiReports     = asyncApiSet
        )
    }

    /**
     * uuid, overwrite and debug are only forwarded to the poster.
     */
    fun postBuildReport(
        url: URL,
        metaData: BuildMetaData,
        uuid: UUID? = null,
        overwrite: Boolean = false,
        debug: Boolean = false,
        configArg: String?
    ): Boolean {
        // Returns what the poster says, so a refused post reports a failure.
        val report = buildReport(metaData, configArg)
        val posted = BuildReportPoster.post(url, report, uuid, overwrite, debug)
        // This line is logged whether or not the poster accepted the report.
        ReporterLogger.log("Posted build report to $url")
        return posted
    }
}
