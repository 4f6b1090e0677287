/*
 * Detects AsyncAPI files and turns them into central-repo entries. load parses a file as YAML,
 * which also reads JSON, into a map. isAsyncApiContent checks for the asyncapi key, and
 * asyncApiEntries records each file's path relative to the base together with its operations.
 */
package io.ralraro.reporter.internal.support

import io.ralraro.reporter.generated.dto.central_repo.CentralRepoSpecEntry
import io.ralraro.reporter.generated.dto.central_repo.OpenAPISpecificationOperation
import io.ralraro.reporter.internal.SpecFileScanner
import io.ralraro.reporter.internal.SpecType
import org.yaml.snakeyaml.Yaml
import java.io.File

fun hasAsyncApiExtension(path: String): Boolean = SpecFileScanner().hasSpecExtension(path)

/**
 * A document whose top level is not a map throws ClassCastException here.
 */
private fun load(path: String): Map<*, *> = File(path).reader().use { Yaml().load<Any>(it) as Map<*, *> }

/**
 * True when the top level is a map with an "asyncapi" key; any failure prints and gives false.
 */
fun isAsyncApiContent(path: String): Boolean = try {
    load(path).containsKey("asyncapi")
} catch (t: Throwable) {
    println("Could not parse $path: ${t.message}")
    false
}

fun asyncApiEntries(files: List<File>, basePath: String): List<CentralRepoSpecEntry> {
    // Taken as absolute so that relativeTo compares like with like; a file outside the base gets a
    // path with .. segments.
    val base = File(basePath).absoluteFile
    return files.map { file ->
        CentralRepoSpecEntry()
            .withSpecification(file.relativeTo(base).path)
            .withSpecType(SpecType.ASYNCAPI.name)
            .withOperations(asyncApiOperations(load(file.path)))
    }
}

/**
 * AsyncAPI 3 lists operations with their action and channel reference; AsyncAPI 2 puts publish and
 * subscribe under each channel.
 */
private fun asyncApiOperations(spec: Map<*, *>): List<OpenAPISpecificationOperation> {
    fun operation(channel: String, action: String) = OpenAPISpecificationOperation().withPath(channel).withMethod(action)
    // The presence of a top-level operations map selects the AsyncAPI 3 reading.
    val operations = spec["operations"] as? Map<*, *>
    if (operations != null) {
        return operations.values.filterIsInstance<Map<*, *>>().map { op ->
            val channel = (op["channel"] as? Map<*, *>)?.get("\$ref")?.toString()?.substringAfterLast("/")
            // A channel $ref of #/channels/orderCreated gives the path orderCreated; an operation
            // without a channel gets an empty path, and one without an action gets the text null.
            operation(channel.orEmpty(), op["action"].toString())
        }
    }
    // In the AsyncAPI 2 reading, a channel with both publish and subscribe gives two operations,
    // and the channel key becomes the path.
    return (spec["channels"] as? Map<*, *>).orEmpty().flatMap { (channel, item) ->
        listOf("publish", "subscribe").filter { (item as? Map<*, *>)?.containsKey(it) == true }.map { operation(channel.toString(), it) }
    }
}
