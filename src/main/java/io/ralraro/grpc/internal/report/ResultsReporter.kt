/*
 * Prints the coverage records as a pipe-separated table followed by a total line, and saves the
 * same records as JSON to a fixed file under build/reports.
 */
package io.ralraro.grpc.internal.report

import io.ralraro.reporter.client.OBJECT_MAPPER
import java.io.File

class ResultsReporter(private val records: List<TestResultRecord>) {
    fun printReport() {
        println("| path | specification | service | scenarios |")
        records.forEach { println("| ${it.path} | ${it.specification.joinToString()} | ${it.service.joinToString()} | ${it.scenarios} |") }
        // With records of 2 and 1 scenarios, this prints "Total: 3 scenarios over 2 paths".
        println("Total: ${records.sumOf { it.scenarios }} scenarios over ${records.size} paths")
    }

    fun saveReport() {
        val file = File("build/reports/ralraro/grpc/coverage_report.json")
        // Creates the report folders, so the first save in a clean build does not fail on a
        // missing directory.
        file.parentFile.mkdirs()
        file.writeText(OBJECT_MAPPER.writeValueAsString(records))
    }
}
