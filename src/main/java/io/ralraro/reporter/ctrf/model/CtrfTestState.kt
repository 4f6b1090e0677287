/*
 * Lists the CTRF test outcomes, serialized by lowercase name, for example PASSED as passed.
 */
package io.ralraro.reporter.ctrf.model

import com.fasterxml.jackson.annotation.JsonProperty

enum class CtrfTestState {
    @JsonProperty("passed") PASSED,
    @JsonProperty("failed") FAILED,
    @JsonProperty("skipped") SKIPPED,
    @JsonProperty("pending") PENDING,
    @JsonProperty("other") OTHER,
}
