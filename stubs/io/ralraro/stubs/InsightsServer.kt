// Stand-in for the Insights server, which can't be had here: a small HTTP server that takes
// POST /api/build-report, answers 400 when orgId, repoName, repoId, repoUrl or branchName is blank,
// else stores the body as a JSON file in the folder and answers 201.
// Start: java -cp target/ralraro-grpc.jar io.ralraro.stubs.InsightsServerKt <port> <folder>
package io.ralraro.stubs

import com.sun.net.httpserver.HttpServer
import io.ralraro.reporter.client.OBJECT_MAPPER
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID

fun startInsightsServer(port: Int, folder: File): HttpServer = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
    createContext("/api/build-report") { exchange ->
        val body = exchange.requestBody.readBytes()
        val report = OBJECT_MAPPER.readTree(body)
        val blank = listOf("orgId", "repoName", "repoId", "repoUrl", "branchName").filter { report.path(it).asText().isBlank() }
        val code = if (blank.isNotEmpty()) 400 else 201.also { File(folder, "build-report-${UUID.randomUUID()}.json").writeBytes(body) }
        println("$code ${report.path("repoName").asText()} ${report.path("branchName").asText()}${if (blank.isEmpty()) "" else " blank: $blank"}")
        exchange.sendResponseHeaders(code, -1)
        exchange.close()
    }
    start()
}

fun main(args: Array<String>) {
    val server = startInsightsServer(args[0].toInt(), File(args[1]).apply { mkdirs() })
    println("Insights stand-in listening on port ${server.address.port}")
}
