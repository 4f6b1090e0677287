/*
 * Reads a CTRF report back from disk and prints its test, passed and failed counts from the
 * summary; the shared mapper ignores unknown JSON fields.
 */
package io.ralraro.grpc.internal.report

import io.ralraro.reporter.client.OBJECT_MAPPER
import io.ralraro.reporter.ctrf.model.CtrfReport
import java.io.File

object CtrfReportPublisher {
    fun publish(reportPath: String) {
        val summary = OBJECT_MAPPER.readValue(File(reportPath), CtrfReport::class.java).results.summary
        println("CTRF report $reportPath: ${summary.tests} tests, ${summary.passed} passed, ${summary.failed} failed")
    }
}
