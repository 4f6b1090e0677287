/*
 * After a test execution ends, this callback deletes the descriptor set files that
 * RalraroGrpcContractTest recorded and prints and saves a coverage report from its
 * rpcCoverageList. If the loaded config has a CTRF formatter, it also writes a CTRF report from
 * testResultRecords and publishes it. All inputs come from that interface's companion object,
 * which the test execution fills in, so the callback only reports what earlier scenarios added
 * there.
 */
package io.ralraro.grpc.junit

import io.ralraro.core.ReportFormatterType
import io.ralraro.core.Source
import io.ralraro.core.RalraroConfig
import io.ralraro.grpc.internal.report.CtrfReportPublisher
import io.ralraro.grpc.internal.report.ResultsReporter
import io.ralraro.grpc.internal.utils.ConfigLoader
import io.ralraro.grpc.internal.utils.GrpcUtils
import io.ralraro.reporter.ctrf.CtrfReportGenerator
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import java.io.File
import org.junit.jupiter.api.extension.AfterTestExecutionCallback
import org.junit.jupiter.api.extension.ExtensionContext

class AfterRalraroGrpcContractTestExecutionCallback: AfterTestExecutionCallback {
    override fun afterTestExecution(context: ExtensionContext?) {
        // File.delete returns false instead of throwing, so a .pb file that is already gone is
        // skipped silently.
        RalraroGrpcContractTest.tempDescriptorSetFiles.forEach {
            File(it).delete()
        }

        val resultsReporter = ResultsReporter(RalraroGrpcContractTest.rpcCoverageList)
        resultsReporter.printReport()
        resultsReporter.saveReport()

        // The config is loaded again on every call. A null report section or one without a CTRF
        // formatter skips CTRF output entirely.
        val config = ConfigLoader.loadRalraroConfig()
        config.report?.getFormatterWithType(ReportFormatterType.CTRF)?.let {
            generateCtrfReport(config)
        }
    }

    private fun generateCtrfReport(config: RalraroConfig) {
        // This is a relative path, so it resolves against the working directory of the test JVM.
        val reportPath = "build/reports/ralraro/grpc/test/ctrf/ctrf-report.json"
        // The run spans from the startTime set in grpcContractTests to now. The trailing lambda
        // marks a group with no records as NOT_COVERED and any other group as COVERED.
        CtrfReportGenerator.convertAndSave(
            RalraroGrpcContractTest.testResultRecords,
            buildSpecConfigs(config),
            reportPath,
            RalraroGrpcContractTest.startTime,
            System.currentTimeMillis(),
            emptyMap()
        ) { records -> if (records.isEmpty()) CoverageStatus.NOT_COVERED else CoverageStatus.COVERED }

        GrpcUtils.logMessage("The ctrf report is generated at $reportPath")
        // Publishing gets the path of the file saved just above, so it has to follow
        // convertAndSave.
        CtrfReportPublisher.publish(reportPath)
    }

    private fun buildSpecConfigs(ralraroConfig: RalraroConfig): List<CtrfSpecConfig> {
        // Records without a specification are dropped. Each distinct specification yields one entry.
        return RalraroGrpcContractTest.testResultRecords.mapNotNull { it.specification }.distinct().map { specification ->
            val source = sourceForSpecification(specification, ralraroConfig)
            // Both type fields are fixed to "GRPC". A missing repository becomes "" and a missing
            // branch becomes "main".
            CtrfSpecConfig(
                specType = "GRPC",
                serviceType = "GRPC",
                specification = specification,
                specificationProvider = source.provider.name,
                specificationRepository = source.repository ?: "",
                specificationBranch = source.branch ?: "main"
            )
        }
    }

    private fun sourceForSpecification(specificationPath: String, ralraroConfig: RalraroConfig): Source {
        // Only the file name is matched, so "protos/v1/orders.proto" is looked up as
        // "orders.proto". Specs with the same name in different directories therefore resolve to
        // the same source.
        val normalizedSpecPath = File(specificationPath).name
        return testSourceFromConfig(normalizedSpecPath, ralraroConfig)
    }

    fun testSourceFromConfig(specificationName: String, ralraroConfig: RalraroConfig): Source {
        // The first source with a test entry of exactly that file name wins, so "myorders.proto" does
        // not match "orders.proto". If nothing matches, a default Source is used.
        return RalraroConfig.getSources(ralraroConfig).find { source ->
            source.test.orEmpty().any { File(it).name == specificationName }
        } ?: Source()
    }
}
