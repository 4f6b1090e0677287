/*
 * Extensions, without the leading dot, that mark a file as a candidate specification.
 */
package io.ralraro.reporter.internal

val specExtensions = listOf(
        "yaml",
        "yml",
        "json"
)
