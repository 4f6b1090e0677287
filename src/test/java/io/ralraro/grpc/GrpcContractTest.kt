/*
 * Tests gRPC contract testing with the orders.proto sample: building scenarios from examples,
 * running them against a local example server, the licence gate on both the CLI and JUnit paths,
 * and the CTRF and coverage reports. The tests share process state through system properties, the
 * working directory and the static testResultRecords list, so each test sets what it needs and
 * clears what it adds.
 */
package io.ralraro.grpc

import io.ralraro.core.Result
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.grpc.internal.report.ReportRecord
import io.ralraro.grpc.internal.report.TestResultRecord
import io.ralraro.grpc.internal.scenario.ContractScenario
import io.ralraro.grpc.junit.AfterRalraroGrpcContractTestExecutionCallback
import io.ralraro.grpc.junit.RalraroGrpcContractTest
import io.ralraro.reporter.client.OBJECT_MAPPER
import io.ralraro.reporter.ctrf.CtrfReportGenerator
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.runCli
import io.ralraro.stubs.startExampleServer
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class GrpcContractTest {
    /**
     * The sample proto is located through the basedir system property.
     */
    private val proto = File(System.getProperty("basedir"), "stubs/example/orders.proto")

    @TempDir
    lateinit var examples: File

    /**
     * Writes two GetOrder examples: a.json expects the request id back, and b.json sends 7 but
     * expects 8. It then points EXAMPLES_DIR at them, sets the additional-scenario switch and
     * returns the scenarios of the sample proto.
     */
    private fun scenarios(additional: Boolean = false): List<ContractScenario> {
        File(examples, "a.json").writeText("""{"method": "orders.OrderService/GetOrder", "request": {"id": "42"}, "response": {"id": "42"}}""")
        File(examples, "b.json").writeText("""{"method": "orders.OrderService/GetOrder", "request": {"id": "7"}, "response": {"id": "8"}}""")
        System.setProperty("EXAMPLES_DIR", examples.path)
        System.setProperty("ADDITIONAL_SCENARIOS", additional.toString())
        val paths = listOf(ContractPathData(proto.path))
        // The descriptor set files are created first, and the scenarios are then read from the
        // same paths.
        object : RalraroGrpcContractTest {}.createTempDescriptorSetFiles(paths)
        return RalraroGrpcContractTest.getScenariosFrom(paths).toList()
    }

    @Test
    fun `the test command ends at the licence check, and exits 1 when the config names no contract`(@TempDir dir: File) {
        proto.copyTo(File(dir, "orders.proto"))
        File(dir, "ralraro.yaml").writeText("sources:\n  - test: [orders.proto]\n")
        // With a config that names the proto, the run ends at the licence check before any call,
        // so the port does not matter.
        val (code, output) = runCli(dir, "test", "--port", "1")
        assertEquals(1, code)
        assertTrue("A valid Ralraro license with the TEST feature is required" in output, output)
        // No orders.pb appears, so the run stops before the descriptor set is written.
        assertFalse(File(dir, "orders.pb").exists())

        File(dir, "ralraro.yaml").writeText("sources: []\n")
        // With an empty source list, the command exits 1 with the no-contract message instead.
        val (noContractCode, noContractOutput) = runCli(dir, "test", "--port", "1")
        assertEquals(1, noContractCode)
        assertTrue("No 'test'/'provides' key found" in noContractOutput, noContractOutput)
    }

    @Test
    fun `a JUnit run stops each scenario at the licence check`() {
        // A JUnit-style run of a single scenario throws IllegalStateException with license in its
        // message.
        val error = assertThrows<IllegalStateException> { RalraroGrpcContractTest.runTest(scenarios().first(), 0) }
        assertTrue("license" in error.message!!)
    }

    @Test
    fun `scenarios come from examples or generated requests and are checked against the server`() {
        // The example scenarios come first, in file name order, and CreateOrder, which has no
        // example, gets a generated request.
        val names = scenarios().map { it.description() }
        assertEquals(
            listOf(
                "orders.OrderService/GetOrder with a.json, expecting OK",
                "orders.OrderService/GetOrder with b.json, expecting OK",
                "orders.OrderService/CreateOrder with generated request, expecting OK",
            ),
            names,
        )
        val withAdditional = scenarios(additional = true)
        // Additional scenarios append one generated GetOrder run after the others.
        assertEquals(names + "orders.OrderService/GetOrder with generated request, expecting OK", withAdditional.map { it.description() })

        // Port 0 lets the server pick a free port, which is then handed to the scenarios through
        // the PORT property.
        val server = startExampleServer(0, proto)
        try {
            System.setProperty("PORT", server.port.toString())
            val results = withAdditional.map { it.execute().result() }
            // Only b.json fails, because it expects id 8 for request 7; the generated requests
            // pass.
            assertEquals(listOf(true, false, true, true), results.map { it.isSuccess() })
            assertTrue("field id: expected 8 but got 7" in results[1].reportString(), results[1].reportString())
        } finally {
            server.shutdownNow()
        }
        // Once the server is shut down, the same scenario fails with UNAVAILABLE because the
        // channel cannot connect.
        val unreachable = withAdditional.first().execute().result()
        assertTrue("expected status OK but got UNAVAILABLE" in unreachable.reportString())
    }

    @Test
    fun `after a JUnit run the CTRF report holds every result and each specification once with its own source`() {
        // Writes a config in the working directory whose two sources come from different
        // repositories and ask for the CTRF formatter.
        File("ralraro.yaml").writeText(
            """
            sources:
              - repository: other
                test: [myorders.proto]
              - repository: contracts
                test: [protos/orders.proto]
            report:
              formatters:
                - type: CTRF
            """.trimIndent()
        )
        val scenario = scenarios().first()
        try {
            // Two records for the same scenario and specification, one passing and one failing.
            RalraroGrpcContractTest.testResultRecords += ReportRecord.create(5, Result.Success(), scenario, "OK", null, "orders.proto")
            RalraroGrpcContractTest.testResultRecords += ReportRecord.create(5, Result.Failure("no"), scenario, "NOT_FOUND", null, "orders.proto")
            // The callback is called with a null argument and writes the CTRF report to a fixed
            // path under build.
            AfterRalraroGrpcContractTestExecutionCallback().afterTestExecution(null)
        } finally {
            // Cleared and deleted in finally, so other tests see neither these records nor this
            // config.
            RalraroGrpcContractTest.testResultRecords.clear()
            File("ralraro.yaml").delete()
        }
        val results = OBJECT_MAPPER.readTree(File("build/reports/ralraro/grpc/test/ctrf/ctrf-report.json")).path("results")
        // The summary counts both records, 2 tests with 1 passed and 1 failed, in the order they
        // were added.
        assertEquals(listOf(2, 1, 1), listOf("tests", "passed", "failed").map { results.path("summary").path(it).asInt() })
        assertEquals(listOf("passed", "failed"), results.path("tests").map { it.path("status").asText() })
        val specifications = results.path("extra").path("specifications")
        // Both records share one specification, so a single entry appears, taken from the
        // contracts source and marked covered.
        assertEquals(1, specifications.size())
        assertEquals("contracts", specifications[0].path("config").path("specificationRepository").asText())
        assertEquals("COVERED", specifications[0].path("coverageStatus").asText())
    }

    @Test
    fun `coverage merges records of one path and marks a specification without records not covered`() {
        // first and second are the a.json and b.json scenarios, both for GetOrder, so they share
        // one path.
        val (first, second) = scenarios()
        val records = mutableListOf<TestResultRecord>()
        TestResultRecord.addRecord(records, TestResultRecord(first.path(), listOf("orders.proto"), listOf("OrderService"), first))
        TestResultRecord.addRecord(records, TestResultRecord(second.path(), listOf("other.proto"), listOf("OrderService"), second))
        // The merge keeps one row holding both specifications, one service and 2 scenarios.
        assertEquals(listOf(TestResultRecord(first.path(), listOf("orders.proto", "other.proto"), listOf("OrderService"), first, 2)), records)

        val record = ReportRecord.from(5, Result.Success(), first, "orders.proto", "OrderService", first.path())
        // users.proto has no records, so the coverage function sees an empty list and marks it
        // NOT_COVERED.
        val specs = listOf("orders.proto", "users.proto").map { CtrfSpecConfig("GRPC", "GRPC", it, "filesystem", "", "main") }
        val path = "build/reports/coverage-test/ctrf.json"
        // Start and end times of 0 and 1 with an empty extra; the lambda marks a specification
        // covered only when it has records.
        CtrfReportGenerator.convertAndSave(listOf(record), specs, path, 0, 1, emptyMap()) {
            if (it.isEmpty()) CoverageStatus.NOT_COVERED else CoverageStatus.COVERED
        }
        val statuses = OBJECT_MAPPER.readTree(File(path)).path("results").path("extra").path("specifications").map { it.path("coverageStatus").asText() }
        assertEquals(listOf("COVERED", "NOT_COVERED"), statuses)
    }
}
