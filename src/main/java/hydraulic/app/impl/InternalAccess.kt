package hydraulic.app.impl

import hydraulic.app.Application
import java.net.http.HttpRequest.BodyPublisher
import java.nio.file.Path
import picocli.CommandLine.Option

/** What the framework needs of the app. [close] runs after the command, whether it returns or throws. */
interface InternalAccess : AutoCloseable {
    val baseFlags: BaseFlags
    val applicationMetadata: Application.Metadata

    /** Per-user folder for the app's cached data. An app without one throws UnsupportedOperationException. */
    val pathToCache: Path
    val pathToLogging: Path
    val pathToConfiguration: Path

    /** The app's own install folder. */
    val pathToAppFiles: Path
    val crashReportEnabled: Boolean

    /** Runs before logging is set up. */
    fun preprocessArgs()

    /** Runs after startup, before the command. */
    fun init()

    /** POSTs [body] to the crash-report URL and returns the HTTP status. */
    fun postToCrashHandlerURL(body: BodyPublisher): Int

    /** The app's environment variable for [name], e.g. `EXAMPLE_AGREE_TO_LICENSE`. */
    fun appVarName(name: String): String
}

/** The options that every app has. */
class BaseFlags {
    @Option(
        names = ["--show-log"], arity = "0..1", fallbackValue = "<default>", paramLabel = "error|report",
        description = ["Shows the last log. With =error, shows it after a failed run; with =report, sends it as a crash report."]
    )
    var showLog: String? = null

    @Option(names = ["-v", "--verbose"], description = ["Logs to the console too. Repeat for more detail."])
    var verbosity = BooleanArray(0)

    @Option(names = ["--show-legal"], description = ["Shows the legal notices of the third-party software in this app."])
    var showLegal = false

    @Option(names = ["-h", "--help"], usageHelp = true, description = ["Shows this help and exits."])
    var help = false

    @Option(names = ["-V", "--version"], versionHelp = true, description = ["Shows the version and exits."])
    var version = false
}
