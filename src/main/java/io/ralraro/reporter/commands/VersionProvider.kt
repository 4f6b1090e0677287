/*
 * Supplies picocli's --version text; without a manifest version, for example outside a jar, it
 * reads unknown.
 */
package io.ralraro.reporter.commands

import picocli.CommandLine

/**
 * Gives the Implementation-Version of the jar's manifest.
 */
class VersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> = arrayOf(javaClass.`package`?.implementationVersion ?: "unknown")
}
