/*
 * Test helper that starts the CLI in a separate JVM, using the current Java and classpath, inside
 * the chosen directory.
 */
package io.ralraro

import java.io.File

/**
 * Runs the program's main in a child JVM, since its commands exit; gives the exit code and output.
 */
fun runCli(dir: File, vararg args: String): Pair<Int, String> {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "io.ralraro.grpc.application.RalraroGrpcCommandKt", *args)
        .directory(dir).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    return process.waitFor() to output
}
