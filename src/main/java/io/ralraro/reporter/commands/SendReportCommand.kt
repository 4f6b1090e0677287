/*
 * Defines the send-report command-line subcommand. Picocli fills the annotated fields from the
 * arguments and then calls run, which passes every parsed value unchanged to
 * BuildReportSender.sendBuildReport. The fields are read only in run, so run should only be called
 * on an instance that picocli has already populated.
 */
package io.ralraro.reporter.commands

import io.ralraro.license.core.cli.Category
import io.ralraro.reporter.internal.BuildReportSender
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.net.URL

@Command(
    name = "send-report",
    versionProvider = VersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Send Ralraro build report to Ralraro Insights Server"],
)
@Category("Build Reporting")
class SendReportCommand : Runnable {
    @Option(names = ["-n", "--no-verify"], description = ["Skip SSL certificate verification"])
    private var noVerify: Boolean = false

    @Option(names = ["-v", "--verbose"], description = ["Enable verbose output"])
    private var verbose: Boolean = false

    /**
     * When the option is absent, picocli applies defaultValue and converts the string to a URL.
     * The field initializer only matters outside picocli parsing, so keep the two strings
     * identical.
     */
    @Option(
        names = ["--insights-server-url"],
        description = ["URL of the Ralraro Insights Server"],
        paramLabel = "URL",
        defaultValue = "https://insights.ralraro.io",
    )
    private var insightsServerUrl: URL = URL("https://insights.ralraro.io")

    /**
     * The four required options are lateinit. Picocli rejects a command line that is missing any
     * of them, so after a normal parse run never reads an uninitialized field.
     */
    @Option(names = ["--branch-name"], description = ["Name of the branch for the build report."], paramLabel = "BRANCH-NAME", required = true)
    private lateinit var branchName: String

    @Option(names = ["--repo-name"], description = ["Name of the repository for the build report"], paramLabel = "REPO-NAME", required = true)
    private lateinit var repoName: String

    @Option(names = ["--repo-id"], description = ["Repository ID for the build report"], paramLabel = "REPO-ID", required = true)
    private lateinit var repoId: String

    @Option(names = ["--repo-url"], description = ["Repository URL for the build report"], paramLabel = "REPO-URL", required = true)
    private lateinit var repoUrl: String

    /**
     * Each --metadata key=value occurrence adds one map entry. With no occurrences the map stays
     * empty.
     */
    @Option(names = ["--metadata"], description = ["Additional metadata for the build report in key=value format. Can be specified multiple times."])
    private var metadata: Map<String, String> = mutableMapOf()

    @Option(names = ["--ralraro-config-path"], description = ["Ralraro config file path"])
    private var ralraroConfigPath: String? = null

    override fun run() {
        BuildReportSender.sendBuildReport(
            insightsServerUrl,
            noVerify,
            verbose,
            branchName,
            repoName,
            repoId,
            repoUrl,
            metadata,
            ralraroConfigPath,
        )
    }
}
