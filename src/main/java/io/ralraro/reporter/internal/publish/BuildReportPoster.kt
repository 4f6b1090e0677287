/*
 * Sends a BuildReport as JSON in an HTTP POST and turns the answer into true or false; with debug
 * on, it logs the body and the server's reply.
 */
package io.ralraro.reporter.internal.publish

import io.ralraro.reporter.client.OBJECT_MAPPER
import io.ralraro.reporter.internal.dto.build.BuildReport
import io.ralraro.reporter.internal.support.ReporterLogger
import java.net.URI
import java.net.URL
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID

object BuildReportPoster {
    /**
     * POSTs the report to <url>/api/build-report; true on a 2xx answer.
     */
    fun post(url: URL, report: BuildReport, uuid: UUID?, overwrite: Boolean, debug: Boolean): Boolean {
        val body = OBJECT_MAPPER.writeValueAsString(report)
        if (debug) ReporterLogger.log("Sending build report: $body")
        // Trailing slashes on the base are trimmed, so no double slash appears before api;
        // overwrite travels as a query parameter.
        val request = HttpRequest.newBuilder(URI("${url.toString().trimEnd('/')}/api/build-report?overwrite=$overwrite"))
            .header("Content-Type", "application/json")
            .apply { uuid?.let { header("X-License-Key", it.toString()) } }
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        // send blocks until the answer arrives, and a network failure throws IOException instead
        // of returning false.
        val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
        if (debug) ReporterLogger.log("Insights server answered ${response.statusCode()}: ${response.body()}")
        // Any status from 200 to 299 counts as success, so a redirect or an error status gives
        // false.
        return response.statusCode() in 200..299
    }
}
