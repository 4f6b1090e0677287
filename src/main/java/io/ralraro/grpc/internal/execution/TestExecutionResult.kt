/*
 * Carries what one scenario run produced: pass or fail, the method and its service, the gRPC
 * status code name, and the request and response JSON as CTRF metadata.
 */
package io.ralraro.grpc.internal.execution

import io.ralraro.core.Result
import io.ralraro.reporter.ctrf.model.CtrfTestMetadata

data class TestExecutionResult(
    val outcome: Result,
    val methodName: String,
    val specification: String,
    val serviceName: String,
    val status: String,
    val metadata: CtrfTestMetadata,
) {
    fun result() = outcome

    fun specificationPath() = specification

    fun scenarioResult() = status

    fun requestResponse() = metadata
}
