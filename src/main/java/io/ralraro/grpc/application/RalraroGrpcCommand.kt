/*
 * Command-line entry point: picocli parses the arguments and runs the contract-test or
 * report-sending subcommand, and the JVM then exits with that command's exit code.
 */
package io.ralraro.grpc.application

import io.ralraro.grpc.test.ContractTestCommand
import io.ralraro.reporter.commands.SendReportCommand
import io.ralraro.reporter.commands.VersionProvider
import kotlin.system.exitProcess
import picocli.CommandLine

@CommandLine.Command(
    name = "ralraro-grpc",
    mixinStandardHelpOptions = true,
    versionProvider = VersionProvider::class,
    description = ["Contract tests for gRPC servers from their .proto files"],
    subcommands = [ContractTestCommand::class, SendReportCommand::class],
)
class RalraroGrpcCommand

fun main(args: Array<String>) {
    // exitProcess halts the JVM, so any caller that must keep running has to start main in a child
    // process, as runCli does.
    exitProcess(CommandLine(RalraroGrpcCommand()).execute(*args))
}
