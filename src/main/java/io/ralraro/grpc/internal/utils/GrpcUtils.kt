/*
 * Process-wide helpers shared by the gRPC test code: a growing list of protoc import paths, the
 * text of the last failure, the test paths taken from the config, the ADDITIONAL_SCENARIOS switch
 * and plain console logging.
 */
package io.ralraro.grpc.internal.utils

import io.ralraro.core.RalraroConfig
import io.ralraro.core.utilities.ContractPathData

object GrpcUtils {
    /**
     * Paths are only ever added, and importPaths returns this same live list, so later additions
     * also show through earlier references.
     */
    private val importPaths = mutableListOf<String>()
    internal var lastFailureReason = ""

    fun addImportPath(path: String) {
        importPaths.add(path)
    }

    fun importPaths(): List<String> = importPaths

    /**
     * Every entry of every source's test list, as written in the config.
     */
    fun contractTestPaths(): List<ContractPathData> =
        RalraroConfig.getSources(ConfigLoader.loadRalraroConfig()).flatMap { it.test.orEmpty() }.map(::ContractPathData)

    fun includeAdditionalScenarios(): Boolean =
        (System.getProperty("ADDITIONAL_SCENARIOS") ?: System.getenv("ADDITIONAL_SCENARIOS")) == "true"

    fun failureReason(): String = lastFailureReason

    fun consoleLog(message: String) = println(message)

    fun logWithPrefix(message: String, prefix: String) = println("$prefix$message")

    /**
     * Indents by three spaces, so logText prints each line of a multi-line text as an indented
     * block.
     */
    fun logMessage(message: String) = println("   $message")

    fun logText(text: String) = text.lines().forEach(::logMessage)

    fun endTestLog() = println()
}
