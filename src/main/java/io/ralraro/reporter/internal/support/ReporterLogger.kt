/*
 * Single place where reporter messages go to standard output.
 */
package io.ralraro.reporter.internal.support

object ReporterLogger {
    fun log(message: String) = println(message)
}
