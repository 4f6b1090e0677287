/*
 * Immutable payload of a build report as sent to the insights server: repository identity, build
 * time, config path, coverage and stub lists, specifications and per-type counts.
 */
package io.ralraro.reporter.internal.dto.build

import io.ralraro.reporter.generated.dto.central_repo.CentralRepoSpecEntry
import io.ralraro.reporter.internal.report.SpecCounts
import java.time.Instant

data class BuildReport(
    val orgId: String?,
    val branchName: String?,
    val repoName: String?,
    val repoId: String?,
    val repoUrl: String?,
    val buildTimeStamp: Instant,
    val ralraroConfigPath: String?,
    val apiCoverage: List<Any>?,
    val stubUsage: List<Any>?,
    val specifications: List<CentralRepoSpecEntry>?,
    val openApiCounts: SpecCounts,
    val kafkaCounts: SpecCounts,
    val metadata: Map<String, String>?,
)
