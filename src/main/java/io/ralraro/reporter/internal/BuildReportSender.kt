/*
 * Resolves the license, builds the build metadata from it and the arguments, and hands them to
 * BuildReporter.send. It prints a success line when the send succeeds; the process ends with
 * status 1 when the license cannot carry Insights data or the send fails.
 */
package io.ralraro.reporter.internal

import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseV2
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.RalraroPublicKey
import io.ralraro.reporter.BuildReporter
import io.ralraro.reporter.generated.dto.build.BuildMetaData
import java.net.URL
import kotlin.system.exitProcess

object BuildReportSender {
    fun sendBuildReport(
        licenseUrl: URL,
        overwrite: Boolean,
        debug: Boolean,
        branchName: String,
        repoName: String,
        repoId: String,
        repoUrl: String,
        metadata: Map<String, String> = emptyMap(),
        configPath: String?
    ) {
        // A LicenseV3 supplies its license id as the key sent along, and a LicenseV2 sends none,
        // so the key is null. Any other license type stops the process here, before anything is
        // built.
        val (orgId, insightsUrl, licenseKey) = when (val license = LicenseResolver.license(RalraroPublicKey.value, licenseUrl)) {
                is LicenseV3 -> Triple(license.organisationId, license.insightsServerURL, license.licenseId)
                is LicenseV2 -> Triple(license.organisationId, license.insightsServerURL, null)
                else -> {
                    println("Ralraro Insights is not supported for this license. Please upgrade to a newer license.")
                    exitProcess(1)
                }
            }

        // The organisation id comes from the license, not from the caller.
        val data = BuildMetaData()
                .withOrgId(orgId)
                .withBranchName(branchName)
                .withRepoName(repoName)
                .withRepoId(repoId)
                .withRepoUrl(repoUrl)
                .withMetadata(metadata)

        val success = BuildReporter.send(insightsUrl, licenseKey, data, overwrite, debug, configPath)
        if (success) println("Build report sent successfully") else {
            println("Failed to send build report")
            exitProcess(1)
        }
    }
}
