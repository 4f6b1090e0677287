/*
 * Runs gRPC contract tests against a running server as a picocli `test` command. `runTests` passes
 * the options on as JVM system properties and resolves the contract spec paths. It then writes a
 * descriptor set file for each spec, runs every scenario and counts passes and failures. It prints
 * a summary, writes a CTRF report when one is configured, and ends the process with an exit
 * status. The descriptor files are tracked so that `onShutdown` can delete them, and `call` is
 * picocli's entry point into `runTests`.
 */
package io.ralraro.grpc.test

import io.ralraro.core.ReportFormatterType
import io.ralraro.core.Source
import io.ralraro.core.RalraroConfig
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.grpc.internal.descriptor.ProtoDescriptorGenerator
import io.ralraro.grpc.internal.report.CtrfReportPublisher
import io.ralraro.grpc.internal.report.ReportRecord
import io.ralraro.grpc.internal.report.ResultsReporter
import io.ralraro.grpc.internal.report.TestResultRecord
import io.ralraro.grpc.internal.utils.ConfigLoader
import io.ralraro.grpc.internal.utils.GrpcUtils
import io.ralraro.grpc.application.GrpcTemplateCommand
import io.ralraro.grpc.junit.RalraroGrpcContractTest
import io.ralraro.reporter.ctrf.CtrfReportGenerator
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus

import java.io.File
import java.util.concurrent.Callable
import kotlin.system.exitProcess

import picocli.CommandLine

@CommandLine.Command(
    name = "test",
    mixinStandardHelpOptions = true,
    description = ["Run contract test against a grpc server"],
)
class ContractTestCommand : GrpcTemplateCommand, Callable<Unit> {

    @CommandLine.Option(
        names = ["--host"],
        description = ["The host to bind to, e.g. localhost or some locally bound IP"],
        defaultValue = "localhost",
    )
    lateinit var host: String

    @CommandLine.Option(
        names = ["--port"],
        description = ["The port to bind to"],
        required = true,
    )
    /**
     * Defaults to 0, but the option is required, so picocli rejects a run without --port before
     * `call` is reached.
     */
    var port = 0

    @CommandLine.Option(
        names = ["--examples-dir", "--examples"],
        description = ["Directory in which examples may be found"],
        required = false,
    )
    var examplesDirs: List<String> = ArrayList()

    @CommandLine.Option(
        names = ["--import-path"],
        description = ["Directory from which proto files are imported into the current file"],
        required = false,
    )
    var importPaths: List<String> = ArrayList()

    @CommandLine.Option(
        names = ["--protoc-version"],
        description = ["protoc version under use"],
        required = false,
    )
    var protocVersion: String? = null

    /**
     * Filled by `createTempDescriptorSetFiles` and emptied from disk only in `onShutdown`.
     */
    private val tempDescriptorFiles = mutableListOf<File>()
    private val testResults = mutableListOf<TestResultRecord>()
    private val reportRecords = mutableListOf<ReportRecord>()

    /**
     * picocli builds the object before it injects option values, so `setup` runs while the option
     * fields still hold their defaults.
     */
    init {
        setup()
    }

    override fun runTests() {
        System.setProperty("HOST", host)
        System.setProperty("PORT", port.toString())
        // PROTOC_VERSION falls back to 3.11.4 when --protoc-version is not given.
        System.setProperty("PROTOC_VERSION", protocVersion ?: "3.11.4")
        if (examplesDirs.isNotEmpty())
            // Several directories are joined into one comma-separated value, e.g. ["ex1", "ex2"]
            // becomes "ex1,ex2". EXAMPLES_DIR is left unset when none are given.
            System.setProperty("EXAMPLES_DIR", examplesDirs.joinToString(","))
        if (importPaths.isNotEmpty())
            importPaths.forEach { GrpcUtils.addImportPath(it) }

        val specPaths = GrpcUtils.contractTestPaths()

        // With no contract paths there is nothing to test, so the process exits with status 1
        // here.
        if (specPaths.isEmpty()) {
            GrpcUtils.consoleLog(
                "No 'test'/'provides' key found in the ralraro configuration file. Please provide one."
            )
            exitProcess(1)
        }

        // Descriptor sets are written before the scenarios are loaded from the same spec paths.
        createTempDescriptorSetFiles(specPaths)

        val scenariosFrom = RalraroGrpcContractTest.getScenariosFrom(specPaths)

        val totalTestsRun = scenariosFrom.toList().size
        var finalSuccesses = 0
        var finalFailures = 0
        val startTime = System.currentTimeMillis()

        scenariosFrom.forEachIndexed { index, scenario ->
            val scenarioStartTime = System.currentTimeMillis()
            // `specification` may be null. The report record below stores it as an empty string in
            // that case.
            val (result, methodName, specification, serviceName) =
                RalraroGrpcContractTest.runTest(
                    scenario,
                    index,
                    true
                )
            TestResultRecord.addRecord(testResults, TestResultRecord(scenario.servicePath(), listOf(specification), listOf(serviceName), scenario))

            if (result.isSuccess()) {
                finalSuccesses++
            }

            if (!result.isSuccess()) {
                finalFailures++
            }
            // Each scenario adds one record whose duration is its own wall-clock time in
            // milliseconds.
            reportRecords.add(
                ReportRecord.from(
                    System.currentTimeMillis() - scenarioStartTime,
                    result,
                    scenario,
                    specification ?: "",
                    serviceName,
                    methodName
                )
            )
        }

        ResultsReporter(testResults).printReport()
        GrpcUtils.consoleLog(
            """
                Total Tests Run: $totalTestsRun
                Passed Tests: $finalSuccesses
                Failed Tests: $finalFailures
            """.trimIndent()
        )
        val ralraroConfig = ConfigLoader.loadRalraroConfig()
        val reportConfig = ralraroConfig.report
        // The CTRF report is written only when the config's report section has a CTRF formatter.
        if (reportConfig?.getFormatterWithType(ReportFormatterType.CTRF) !=null) {
            val ctrfReportFilePath = "build/reports/ralraro/grpc/ctrf/ctrf-report.json"

            // The coverage callback marks a service NOT_COVERED when it has no records, and
            // COVERED otherwise.
            CtrfReportGenerator.convertAndSave(
                reportRecords,
                buildSpecConfigs(ralraroConfig),
                ctrfReportFilePath,
                startTime,
                System.currentTimeMillis(),
                emptyMap()
            ) { serviceRecords ->
                if (serviceRecords.isEmpty()) {
                    CoverageStatus.NOT_COVERED
                } else CoverageStatus.COVERED
            }

            GrpcUtils.consoleLog("The ctrf report is generated at $ctrfReportFilePath")

            CtrfReportPublisher.publish(ctrfReportFilePath)
        }

        // The exit status is 1 if even one scenario failed and 0 otherwise. Because `exitProcess`
        // is called on every path, `runTests` never returns normally.
        if (finalFailures > 0) {
            exitProcess(1)
        }
        exitProcess(0)
    }


    /**
     * Builds one spec config for each distinct non-null specification in the report records. The
     * repository defaults to an empty string and the branch to "main" when the matching source
     * leaves them unset.
     */
    private fun buildSpecConfigs(ralraroConfig: RalraroConfig): List<CtrfSpecConfig> {
        return reportRecords
            .mapNotNull { it.specification }
            .distinct()
            .map { specPath ->
                val source = findSourceForSpec(specPath, ralraroConfig)
                CtrfSpecConfig(
                    "GRPC",
                    "GRPC",
                    specPath,
                    source.provider.name,
                    source.repository.orEmpty(),
                    source.branch ?: "main"
                )
            }
    }

    /**
     * Only the file name takes part in the match, e.g. "/contracts/orders.proto" is looked up as
     * "orders.proto". Specs with the same name in different directories therefore resolve to the
     * same source.
     */
    private fun findSourceForSpec(specificationPath: String, config: RalraroConfig): Source {
        val testIdentifier = File(specificationPath).name
        return findSourceForTest(testIdentifier, config)
    }

    /**
     * Matches the file name exactly, so the first source with a test path of that name wins. With
     * no match, a default Source() is returned.
     */
    fun findSourceForTest(testIdentifier: String, config: RalraroConfig): Source {
        return RalraroConfig.getSources(config).firstOrNull { source ->
            source.test.orEmpty().any { testPath -> File(testPath).name == testIdentifier }
        } ?: Source()
    }

    override fun onShutdown() {
        // The results of `File.delete` are ignored, so a file that cannot be removed is skipped
        // silently.
        tempDescriptorFiles.forEach(File::delete)
    }

    private fun createTempDescriptorSetFiles(specPaths: List<ContractPathData>) {
        specPaths.forEach { path ->
            val descriptorPath = "${File(path.path).nameWithoutExtension}.pb"
            ProtoDescriptorGenerator.generateDescriptorSet(path.path, descriptorPath)
            tempDescriptorFiles.add(File(descriptorPath))
        }
    }

    /**
     * picocli invokes this after it has parsed the options.
     */
    override fun call() {
        runTests()
    }
}
