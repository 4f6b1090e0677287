/*
 * Entry point for sending build metadata to an insights server: it hands everything to
 * BuildReportUploader and returns that call's success flag.
 */
package io.ralraro.reporter

import io.ralraro.reporter.generated.dto.build.BuildMetaData
import io.ralraro.reporter.internal.BuildReportUploader
import java.net.URL
import java.util.UUID

object BuildReporter {
    /**
     * The license key goes with the report as its uuid; it is null for a license without one.
     */
    fun send(insightsUrl: URL, licenseKey: UUID?, data: BuildMetaData, overwrite: Boolean, debug: Boolean, configPath: String?): Boolean =
        BuildReportUploader.postBuildReport(insightsUrl, data, licenseKey, overwrite, debug, configPath)
}
