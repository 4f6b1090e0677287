// Stand-in for the maker's core library, which no registry serves: one contract path from the config.
package io.ralraro.core.utilities

data class ContractPathData(val path: String)
