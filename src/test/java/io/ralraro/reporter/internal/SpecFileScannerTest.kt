/*
 * Feeds SpecFileScanner.scanCentralRepo a temp folder of YAML files and checks which ones become
 * specification entries and which operations each entry lists. Only OpenAPI and AsyncAPI files are
 * kept. A YAML file that is neither, or one that doesn't parse, gives no entry and no exception.
 * Entry paths are relative to the scanned folder, as in api/pets.yaml.
 */
package io.ralraro.reporter.internal

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SpecFileScannerTest {
    @Test
    fun `the central repo scan lists OpenAPI and AsyncAPI files relative to the scanned folder`(@TempDir dir: File) {
        File(dir, "api").mkdirs()
        // Three responses give only two operations: the numeric codes 200 and 404 count, and
        // default does not.
        File(dir, "api/pets.yaml").writeText(
            """
            openapi: 3.0.0
            info: {title: Pets, version: "1"}
            paths:
              /pets:
                get:
                  responses:
                    "200": {description: ok}
                    "404": {description: missing}
                    default: {description: error}
            """.trimIndent()
        )
        // Each publish or subscribe key of an AsyncAPI channel becomes one operation, with the
        // channel name as path and a null response code.
        File(dir, "events.yml").writeText(
            """
            asyncapi: 2.6.0
            info: {title: Events, version: "1"}
            channels:
              orders: {publish: {message: {payload: {type: string}}}, subscribe: {message: {payload: {type: string}}}}
            """.trimIndent()
        )
        File(dir, "other.yaml").writeText("name: neither\n")
        // The unclosed flow sequence makes parsing fail, and the expected list shows the file is
        // skipped rather than thrown on.
        File(dir, "broken.yaml").writeText("openapi: [unclosed\n")

        val entries = SpecFileScanner().scanCentralRepo(dir.path)!!.specifications!!
        assertEquals(listOf("api/pets.yaml" to "OPENAPI", "events.yml" to "ASYNCAPI"), entries.map { it.specification to it.specType })
        assertEquals(
            listOf(listOf("/pets", "GET", 200), listOf("/pets", "GET", 404), listOf("orders", "publish", null), listOf("orders", "subscribe", null)),
            entries.flatMap { entry -> entry.operations!!.map { listOf(it.path, it.method, it.responseCode) } },
        )
    }

    @Test
    fun `OpenAPI files with no paths or no responses still get entries`(@TempDir dir: File) {
        File(dir, "a.yaml").writeText("openapi: 3.0.0\ninfo: {title: A, version: \"1\"}\n")
        // b.yaml has a path and a method but no responses. Like a.yaml, which has no paths at all,
        // it still gets an entry, with an empty operations list rather than null.
        File(dir, "b.yaml").writeText("openapi: 3.0.0\ninfo: {title: B, version: \"1\"}\npaths: {/pets: {get: {summary: list}}}\n")

        val entries = SpecFileScanner().scanCentralRepo(dir.path)!!.specifications!!
        // Entries are sorted by name here, so this check doesn't depend on the scan order.
        assertEquals(listOf("a.yaml" to emptyList<Any>(), "b.yaml" to emptyList()), entries.map { it.specification to it.operations }.sortedBy { it.first })
    }
}
