/*
 * Loads the project's Ralraro config from the working directory with a YAML mapper that ignores
 * unknown keys; when no config file exists, the result is a default RalraroConfig().
 */
package io.ralraro.grpc.internal.utils

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.RalraroConfig
import java.io.File

object ConfigLoader {
    // YAML is a superset of JSON, so one mapper reads all three file kinds.
    private val mapper = YAMLMapper().registerKotlinModule().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

    /**
     * Reads the first of ralraro.yaml, ralraro.yml and ralraro.json found in the working directory,
     * or gives an empty config when there is none.
     */
    fun loadRalraroConfig(): RalraroConfig =
        listOf("ralraro.yaml", "ralraro.yml", "ralraro.json").map(::File).firstOrNull { it.exists() }
            ?.let { mapper.readValue(it, RalraroConfig::class.java) } ?: RalraroConfig()
}
