// Stand-in for the maker's core library, which no registry serves: the ralraro.yaml model that
// ConfigLoader reads, with only the members that this project calls.
package io.ralraro.core

import com.fasterxml.jackson.annotation.JsonAlias

enum class ReportFormatterType { CTRF }

enum class SourceProvider { filesystem }

data class Source(
    val provider: SourceProvider = SourceProvider.filesystem,
    val repository: String? = null,
    val branch: String? = null,
    @JsonAlias("provides") val test: List<String>? = null,
)

data class ReportFormatter(val type: ReportFormatterType? = null)

data class ReportConfiguration(val formatters: List<ReportFormatter> = emptyList()) {
    fun getFormatterWithType(type: ReportFormatterType): ReportFormatter? = formatters.firstOrNull { it.type == type }
}

data class RalraroConfig(val sources: List<Source> = emptyList(), val report: ReportConfiguration? = null) {
    companion object {
        fun getSources(config: RalraroConfig): List<Source> = config.sources
    }
}
