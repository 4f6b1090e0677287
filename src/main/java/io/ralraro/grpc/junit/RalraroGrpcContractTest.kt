/*
 * A test class that implements this interface gets a JUnit test factory for gRPC contract tests.
 * The factory finds contract paths and generates a .pb descriptor set for each. It then parses
 * them into scenarios and returns one dynamic test per scenario. Each dynamic test runs its
 * scenario, appends coverage and report records to the companion lists, and only then asserts
 * success. AfterRalraroGrpcContractTestExecutionCallback later reads those lists and deletes the
 * .pb files. Descriptor sets must therefore be generated before getScenariosFrom, which is handed
 * the same .pb names.
 */
package io.ralraro.grpc.junit

import io.ralraro.core.Result
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.grpc.internal.descriptor.ProtoDescriptorGenerator
import io.ralraro.grpc.internal.report.ReportRecord
import io.ralraro.grpc.internal.report.TestResultRecord
import io.ralraro.grpc.internal.scenario.ContractScenario
import io.ralraro.grpc.internal.execution.TestExecutionResult
import io.ralraro.grpc.internal.license.LicenseFeature
import io.ralraro.grpc.internal.license.checkLicense
import io.ralraro.grpc.internal.proto.ProtoFileParser
import io.ralraro.grpc.internal.utils.GrpcUtils
import io.ralraro.license.core.LicenseResolver
import io.ralraro.test.ResultAssert
import java.io.File
import java.util.stream.Stream
import kotlin.streams.asStream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(AfterRalraroGrpcContractTestExecutionCallback::class)
interface RalraroGrpcContractTest {
    @TestFactory
    fun grpcContractTests(): Stream<DynamicTest> {
        val contractPaths = GrpcUtils.contractTestPaths()
        createTempDescriptorSetFiles(contractPaths)
        val scenarios = getScenariosFrom(contractPaths)

        // This is set after descriptor generation and parsing, so the CTRF run time excludes both.
        startTime = System.currentTimeMillis()
        // The index is the zero-based position in the scenario sequence. runTest logs it 1-based,
        // so the first test prints as "1. ".
        return scenarios.mapIndexed { index, testScenario ->
            DynamicTest.dynamicTest(testScenario.description()) {
                executeTest(testScenario, index)
            }
        }.asStream()
    }

    private fun executeTest(test: ContractScenario, index: Int) {
        // This local shadows the companion startTime and times only this one scenario.
        val startTime = System.currentTimeMillis()
        val testResult = runTest(test, index)
        val result = testResult.result()
        val specificationPath = testResult.specificationPath()
        val scenarioResult = testResult.scenarioResult()
        val requestResponse = testResult.requestResponse()

        // Coverage is recorded per scenario, with the single specification path and service
        // wrapped in one-element lists.
        val serviceCoverageRecord = TestResultRecord(
            path = test.path(),
            specification = listOf(specificationPath),
            service = listOf(test.service().toString()),
            test = test
        )

        TestResultRecord.addRecord(rpcCoverageList, serviceCoverageRecord)
        testResultRecords.add(
            ReportRecord.create(
                duration = System.currentTimeMillis() - startTime,
                result = result,
                test = test,
                scenarioResult = scenarioResult ?: "",
                ralraroRequestResponse = requestResponse,
                specificationPath = specificationPath
            )
        )
        // Asserted after the record is added, so failed scenarios also reach testResultRecords.
        ResultAssert.assertThat(result).isSuccess()
    }

    companion object {
        /**
         * These lists live on the interface's companion object. Every implementing class in the
         * JVM appends to the same instances.
         */
        val tempDescriptorSetFiles = mutableListOf<String>()
        val rpcCoverageList = mutableListOf<TestResultRecord>()
        val testResultRecords = mutableListOf<ReportRecord>()
        /**
         * This is written by grpcContractTests and read by the callback as the CTRF start time.
         */
        var startTime: Long = 0L

        /**
         * Each .pb name is derived exactly as in createTempDescriptorSetFiles, for example
         * "protos/orders.proto" gives "orders.pb". Parsing runs eagerly for all paths, while
         * flattening into scenarios is lazy.
         */
        fun getScenariosFrom(specPaths: List<ContractPathData>): Sequence<ContractScenario> {
            val testScenarios = specPaths.map {
                val file = File(it.path)
                val descFileCreatedFromSpec = file.nameWithoutExtension + ".pb"
                ProtoFileParser.create(file, descFileCreatedFromSpec).parse()
            }

            // When enabled, each service's additional scenarios follow its regular ones.
            return if (GrpcUtils.includeAdditionalScenarios()) {
                testScenarios.asSequence().flatMapIterable {
                    it.services().flatMap { service ->
                        service.scenarios() + service.additionalScenarios()
                    }
                }
            } else {
                testScenarios.asSequence().flatMapIterable {
                    it.services().flatMap { service ->
                        service.scenarios()
                    }
                }
            }
        }

        /**
         * shouldLogFailureReason defaults to false, so executeTest never logs the failure reason
         * or report string. Only callers that pass true get them.
         */
        fun runTest(
            test: ContractScenario,
            index: Int,
            shouldLogFailureReason: Boolean = false
        ): TestExecutionResult {
            // The license check runs before anything is logged or executed for the scenario.
            LicenseResolver.checkLicense(LicenseFeature.TEST)
            GrpcUtils.logWithPrefix(test.description(), "${index + 1}. ")
            val testResult = test.execute()
            val result: Result = testResult.result()
            GrpcUtils.logMessage("Result: ${if (result.isSuccess()) "PASSED" else "FAILED"}")

            if (shouldLogFailureReason && !result.isSuccess()) {
                GrpcUtils.logMessage("Reason: ${GrpcUtils.failureReason()}")
                GrpcUtils.logText(result.reportString())
            }

            // This is reached for passed and failed results alike, whenever execute returns
            // normally.
            GrpcUtils.endTestLog()

            return testResult
        }
    }

    // The descriptor set files created here are deleted again after the test execution
    fun createTempDescriptorSetFiles(specPaths: List<ContractPathData>) {
        // Each .pb file is written under its bare name, relative to the working directory. It is
        // queued in tempDescriptorSetFiles so the callback can delete it.
        specPaths.forEach {
            val file = File(it.path)
            val descFileCreatedFromSpec = file.nameWithoutExtension + ".pb"
            ProtoDescriptorGenerator.generateDescriptorSet(it.path, descFileCreatedFromSpec)
            tempDescriptorSetFiles.add(descFileCreatedFromSpec)
        }
    }
}
