package io.ralraro.reporter

import io.ralraro.reporter.client.OBJECT_MAPPER
import io.ralraro.reporter.generated.dto.build.BuildMetaData
import io.ralraro.runCli
import io.ralraro.stubs.startInsightsServer
import java.io.File
import java.net.URL
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SendReportTest {
    @Test
    fun `send-report ends at the refused licence, and a missing option is a usage error`(@TempDir dir: File) {
        // These shared options leave out --repo-id, so the second run below shows what a missing
        // required option does.
        val options = arrayOf("send-report", "--branch-name", "main", "--repo-name", "shop", "--repo-url", "https://example.com/shop.git")
        val (code, output) = runCli(dir, *options, "--repo-id", "7")
        // The licence stub's license() returns null for any key or URL, so even with every option
        // given the command ends with exit code 1.
        assertEquals(1, code)
        assertTrue("Ralraro Insights is not supported for this license" in output, output)

        val (usageCode, usageOutput) = runCli(dir, *options)
        // Leaving out --repo-id gives exit code 2, distinct from the 1 of the refusal, and the
        // message names the option with its placeholder.
        assertEquals(2, usageCode)
        assertTrue("Missing required option: '--repo-id=REPO-ID'" in usageOutput, usageOutput)
    }

    @Test
    fun `the build report carries the reports found to the Insights server`(@TempDir stored: File) {
        // This relative path resolves against the working directory, so the reports land in the
        // project folder and must be deleted afterwards.
        val reports = File("build/reports/ralraro").apply { mkdirs() }
        File(reports, "coverage_report.json").writeText("""{"apiCoverage": [{"path": "/pets", "count": 2}]}""")
        // One specification with two operations on GET /pets that differ only by response code,
        // which is where the counts 1 and 2 below come from.
        File(reports, "central_contract_repo_report.json").writeText(
            """{"specifications": [{"specification": "pets.yaml", "specType": "OPENAPI",
              "operations": [{"path": "/pets", "method": "GET", "responseCode": 200}, {"path": "/pets", "method": "GET", "responseCode": 404}]}]}"""
        )
        File("ralraro.yaml").writeText("sources: []\n")
        // Port 0 lets the system choose a free port; the port actually used is read back from
        // server.address.
        val server = startInsightsServer(0, stored)
        val url = URL("http://localhost:${server.address.port}")
        val data = BuildMetaData().withOrgId("org").withBranchName("main").withRepoName("shop").withRepoId("7")
            .withRepoUrl("https://example.com/shop.git").withMetadata(mapOf("build" to "42"))
        try {
            assertTrue(BuildReporter.send(url, null, data, false, false, null))
            // A repo id of one space is blank to the server, which answers 400 and stores nothing,
            // so send returns false.
            assertFalse(BuildReporter.send(url, null, data.withRepoId(" "), false, false, null))
        } finally {
            server.stop(0)
            reports.deleteRecursively()
            File("ralraro.yaml").delete()
        }
        // single() throws unless exactly one file was stored, which also proves the rejected send
        // left nothing behind.
        val report = OBJECT_MAPPER.readTree(stored.listFiles()!!.single())
        assertEquals("42", report.path("metadata").path("build").asText())
        assertEquals("/pets", report.path("apiCoverage")[0].path("path").asText())
        assertEquals("pets.yaml", report.path("specifications")[0].path("specification").asText())
        assertEquals(listOf(1, 2), listOf("specifications", "operations").map { report.path("openApiCounts").path(it).asInt() })
        // The config path is reported relative to the working directory, with a leading "./".
        assertEquals("./ralraro.yaml", report.path("ralraroConfigPath").asText())
    }
}
