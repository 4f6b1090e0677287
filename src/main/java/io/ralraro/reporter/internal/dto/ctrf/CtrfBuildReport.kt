/*
 * A build report payload that ties a repository, branch and organisation to optional CTRF coverage
 * and stub-usage reports, central-repo spec entries, raw config and string metadata. Jackson
 * builds it through the annotated constructor, and Bean Validation rejects blank identifiers.
 */
package io.ralraro.reporter.internal.dto.ctrf

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import io.ralraro.reporter.ctrf.model.CtrfReport
import io.ralraro.reporter.generated.dto.central_repo.CentralRepoSpecEntry

import jakarta.validation.constraints.NotBlank

import java.time.ZonedDateTime

/**
 * The NotBlank checks run only when a validator is invoked, so deserialization alone accepts blank
 * identifiers. createdAt has no default and is non-null, so JSON without it cannot be constructed,
 * while the six optional properties end up null when absent.
 */
data class CtrfBuildReport @JsonCreator constructor(
    @field:NotBlank(message = "'repo' must not be blank")
    @JsonProperty("repo")
    val repo: String,

    @field:NotBlank(message = "'repoId' must not be blank")
    @JsonProperty("repoId")
    val repoId: String,

    @field:NotBlank(message = "'repoUrl' must not be blank")
    @JsonProperty("repoUrl")
    val repoUrl: String,

    @field:NotBlank(message = "'branchName' must not be blank")
    @JsonProperty("branchName")
    val branchName: String,

    @field:NotBlank(message = "'orgId' must not be blank")
    @JsonProperty("orgId")
    val orgId: String,

    @JsonProperty("createdAt")
    val createdAt: ZonedDateTime,

    @JsonProperty("ralraroConfigPath")
    val ralraroConfigPath: String? = null,

    @JsonProperty("ralraroCoverage")
    val ralraroCoverage: CtrfReport? = null,

    @JsonProperty("ralraroStubUsage")
    val ralraroStubUsage: CtrfReport? = null,

    @JsonProperty("ralraroCentralRepoReport")
    val ralraroCentralRepoReport: List<CentralRepoSpecEntry>? = null,

    @JsonProperty("ralraroConfig")
    val ralraroConfig: Map<String, Any>? = null,

    @JsonProperty("metadata")
    val metadata: Map<String, String>? = null
)
