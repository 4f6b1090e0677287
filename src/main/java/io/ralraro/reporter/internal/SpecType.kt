/*
 * Spec kinds; their names are compared with CentralRepoSpecEntry.specType when counting.
 */
package io.ralraro.reporter.internal

enum class SpecType { OPENAPI, ASYNCAPI }
