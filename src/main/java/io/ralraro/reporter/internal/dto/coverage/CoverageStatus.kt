/*
 * Coverage verdict per specification, returned by the function the caller passes to
 * CtrfReportConverter.
 */
package io.ralraro.reporter.internal.dto.coverage

enum class CoverageStatus { COVERED, NOT_COVERED }
