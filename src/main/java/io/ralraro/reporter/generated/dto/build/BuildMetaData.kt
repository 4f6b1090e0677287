/*
 * Mutable build description with chainable setters: each with method sets one field and returns
 * the same object, so calls can be strung together, and fields never set stay null.
 */
package io.ralraro.reporter.generated.dto.build

class BuildMetaData {
    var orgId: String? = null
    var branchName: String? = null
    var repoName: String? = null
    var repoId: String? = null
    var repoUrl: String? = null
    var metadata: Map<String, String>? = null

    fun withOrgId(orgId: String) = apply { this.orgId = orgId }

    fun withBranchName(branchName: String) = apply { this.branchName = branchName }

    fun withRepoName(repoName: String) = apply { this.repoName = repoName }

    fun withRepoId(repoId: String) = apply { this.repoId = repoId }

    fun withRepoUrl(repoUrl: String) = apply { this.repoUrl = repoUrl }

    fun withMetadata(metadata: Map<String, String>) = apply { this.metadata = metadata }
}
