/*
 * Contract for a runnable test command: call setup first so that onShutdown is hooked to JVM exit
 * before runTests starts.
 */
package io.ralraro.grpc.application

interface GrpcTemplateCommand {
    /**
     * Registers a JVM shutdown hook, so onShutdown runs however the command ends.
     */
    fun setup() {
        Runtime.getRuntime().addShutdownHook(Thread { onShutdown() })
    }

    fun runTests()

    fun onShutdown()
}
