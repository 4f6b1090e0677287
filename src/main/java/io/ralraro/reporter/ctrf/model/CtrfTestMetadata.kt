/*
 * Holds one CTRF test's input and optional output with their timestamps, plus validity and
 * work-in-progress flags.
 */
package io.ralraro.reporter.ctrf.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Null output fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class CtrfTestMetadata(
    @JsonProperty("valid") val valid: Boolean = true,
    @JsonProperty("isWip") val isWip: Boolean = false,
    @JsonProperty("input") val input: String,
    @JsonProperty("output") val output: String? = null,
    @JsonProperty("inputTime") val inputTime: Long,
    @JsonProperty("outputTime") val outputTime: Long? = null,
)
