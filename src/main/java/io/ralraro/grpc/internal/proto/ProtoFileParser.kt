/*
 * Turns a compiled descriptor set and JSON example files into contract scenarios. parse reads the
 * descriptor set, builds a FileDescriptor for each file, and wraps each service of the last file
 * in a ProtoService that carries all loaded examples. ProtoService then yields one
 * ContractScenario per example of each method, or one with a generated request when a method has
 * no example. Examples are matched to methods by full name, that is the service's full name, a
 * slash and the method name.
 */
package io.ralraro.grpc.internal.proto

import com.fasterxml.jackson.databind.JsonNode
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import com.google.protobuf.Descriptors.FileDescriptor
import com.google.protobuf.Descriptors.MethodDescriptor
import com.google.protobuf.Descriptors.ServiceDescriptor
import io.grpc.Status
import io.ralraro.grpc.internal.scenario.ContractScenario
import io.ralraro.grpc.internal.scenario.fullMethodName
import io.ralraro.reporter.client.OBJECT_MAPPER
import java.io.File

class ProtoFileParser private constructor(private val protoFile: File, private val descriptorFile: String) {
    /**
     * Builds every file of the descriptor set in its order, imports first; protoc writes the proto
     * it was given last.
     */
    fun parse(): ParsedProto {
        val files = File(descriptorFile).inputStream().use(FileDescriptorSet::parseFrom).fileList
        val built = mutableMapOf<String, FileDescriptor>()
        // Each dependency must already be in the map; getValue throws NoSuchElementException
        // otherwise, and the imports-first order of the set is what prevents that.
        files.forEach { built[it.name] = FileDescriptor.buildFrom(it, it.dependencyList.map(built::getValue).toTypedArray()) }
        val examples = loadExamples()
        // Only the services of the last file become tests, and services of imported files are
        // skipped; an empty descriptor set makes last throw NoSuchElementException.
        return ParsedProto(built.getValue(files.last().name).services.map { ProtoService(it, protoFile.path, examples) })
    }

    /**
     * Every JSON file in the folders that EXAMPLES_DIR names, comma-separated.
     */
    private fun loadExamples(): List<Example> =
        System.getProperty("EXAMPLES_DIR").orEmpty().split(",").filter { it.isNotBlank() }
            .flatMap { dir -> File(dir).listFiles { file -> file.extension == "json" }.orEmpty().sortedBy { it.name } }
            .map { file ->
                val json = OBJECT_MAPPER.readTree(file)
                // A missing method becomes empty text and a missing status becomes OK, while a
                // missing request or response stays null; a status that names no Status.Code makes
                // valueOf throw IllegalArgumentException. Files are sorted by name within each
                // folder, so a.json yields its scenario before b.json.
                Example(file.name, json.path("method").asText(), json.get("request"), json.get("response"), Status.Code.valueOf(json.path("status").asText("OK")))
            }

    companion object {
        fun create(protoFile: File, descriptorFile: String) = ProtoFileParser(protoFile, descriptorFile)
    }
}

class ParsedProto(private val serviceList: List<ProtoService>) {
    fun services() = serviceList
}

data class Example(val file: String, val method: String, val request: JsonNode?, val response: JsonNode?, val status: Status.Code)

class ProtoService(val descriptor: ServiceDescriptor, private val specification: String, private val examples: List<Example>) {
    /**
     * The comparison is exact, so an example's method must read like orders.OrderService/GetOrder
     * to be used.
     */
    private fun examplesOf(method: MethodDescriptor) = examples.filter { it.method == fullMethodName(method) }

    /**
     * One scenario per example of each method; a method without examples gets a generated request.
     */
    fun scenarios(): List<ContractScenario> = descriptor.methods.flatMap { method ->
        examplesOf(method).map { ContractScenario(method, specification, it) }.ifEmpty { listOf(ContractScenario(method, specification, null)) }
    }

    /**
     * Adds one generated-request scenario only for methods that have examples, because methods
     * without examples already got one from scenarios.
     */
    fun additionalScenarios(): List<ContractScenario> =
        descriptor.methods.filter { examplesOf(it).isNotEmpty() }.map { ContractScenario(it, specification, null) }
}
