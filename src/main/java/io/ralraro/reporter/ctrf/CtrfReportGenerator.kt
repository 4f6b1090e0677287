/*
 * Turns a run's CTRF test records into a report through CtrfReportConverter and writes it to a
 * file as JSON. convertAndSave builds the report first, then creates any missing parent
 * directories and serializes it with the shared OBJECT_MAPPER. The coverage callback is passed
 * through to the converter untouched.
 */
package io.ralraro.reporter.ctrf

import io.ralraro.reporter.client.OBJECT_MAPPER
import io.ralraro.reporter.ctrf.model.CtrfReport
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.converter.CtrfReportConverter
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import java.io.File

object CtrfReportGenerator {
    fun convertAndSave(
        testResultRecords: List<CtrfTestResultRecord>,
        specConfig: List<CtrfSpecConfig>,
        outputPath: String,
        startTime: Long,
        endTime: Long,
        extra: Map<String, Any>,
        getCoverageStatus: (List<CtrfTestResultRecord>) -> CoverageStatus,
    ) {
        val report = buildReport(testResultRecords, specConfig, startTime, endTime, extra, getCoverageStatus)
        // parentFile is null for a bare file name such as report.json, so mkdirs is skipped and
        // the file is written to the working directory. writeText replaces any existing content.
        File(outputPath).also { file ->
            file.parentFile?.mkdirs()
            file.writeText(OBJECT_MAPPER.writeValueAsString(report))
        }

    }

    private fun buildReport(
        testResultRecords: List<CtrfTestResultRecord>,
        specConfig: List<CtrfSpecConfig>,
        startTime: Long,
        endTime: Long,
        extra: Map<String, Any>,
        getCoverageStatus: (List<CtrfTestResultRecord>) -> CoverageStatus
    ): CtrfReport {
        // The remaining converter parameters keep their default values
        return CtrfReportConverter.convert(
            testResultRecords = testResultRecords,
            specConfig = specConfig,
            startTime = startTime,
            endTime = endTime,
            extra = extra,
            getCoverageStatus = getCoverageStatus,
        )
    }
}
