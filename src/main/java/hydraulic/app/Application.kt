package hydraulic.app

import hydraulic.app.impl.AppFrameworkInstance
import hydraulic.app.impl.BaseFlags
import hydraulic.app.impl.ExceptionHandler
import hydraulic.app.impl.InternalAccess
import hydraulic.app.impl.mainReachedAtNanos
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.os.CurrentOperatingSystem
import java.net.URI
import java.net.http.HttpRequest.BodyPublisher
import java.nio.file.Path
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.Model.OptionSpec

/**
 * The class an app extends. The subclass is a picocli [Command] that is Runnable or Callable, and
 * its `main` calls [start]. The command's name names the app's folders and environment variables.
 */
abstract class Application : InternalAccess {
    data class Metadata(
        val vendor: String,
        val displayName: String,
        val version: String,
        val stdOutIsForHumans: Boolean = true,
        val crashReportURL: URI? = null,
        val bugSubmissionURL: URI? = null,
    )

    override val baseFlags = BaseFlags()
    override val crashReportEnabled: Boolean get() = true

    override fun preprocessArgs() {}
    override fun init() {}
    override fun close() {}

    private val name: String get() = javaClass.getAnnotation(Command::class.java).name

    override fun appVarName(name: String) = "${this.name.uppercase().replace(Regex("[^A-Z0-9]"), "_")}_$name"

    override val pathToCache: Path get() = userFolder("XDG_CACHE_HOME", ".cache", "LOCALAPPDATA", "Cache")
    override val pathToLogging: Path get() = userFolder("XDG_STATE_HOME", ".local/state", "LOCALAPPDATA", "Logs")
    override val pathToConfiguration: Path get() = userFolder("XDG_CONFIG_HOME", ".config", "APPDATA", "")

    /** The folder that the `app.dir` system property names, else the one holding the app's jar or classes. */
    override val pathToAppFiles: Path
        get() = System.getProperty("app.dir")?.let(Path::of)
            ?: Path.of(javaClass.protectionDomain.codeSource.location.toURI()).parent

    /** The XDG base folder on Linux and macOS, the folder in the given variable on Windows. */
    private fun userFolder(xdgVariable: String, xdgDefault: String, windowsVariable: String, windowsSubfolder: String): Path =
        if (CurrentOperatingSystem.isRunningOnWindows()) {
            Path.of(System.getenv(windowsVariable), name, windowsSubfolder)
        } else {
            Path.of(System.getenv(xdgVariable) ?: "${System.getProperty("user.home")}/$xdgDefault", name)
        }

    override fun postToCrashHandlerURL(body: BodyPublisher): Int = HTTP.post(applicationMetadata.crashReportURL!!, body)

    /** Runs the app with the arguments of `main`, and exits with its exit code. */
    fun start(args: Array<String>) {
        mainReachedAtNanos = System.nanoTime()
        val instance = AppFrameworkInstance(this, applicationMetadata)
        val commandLine = CommandLine(this)
            .addMixin("baseFlags", baseFlags)
            .setExecutionStrategy(instance)
            .setExecutionExceptionHandler(ExceptionHandler(instance))
        commandLine.commandSpec.parser().collectErrors(true)
        commandLine.commandSpec.version("${applicationMetadata.displayName} ${applicationMetadata.version}")
        if (instance.hasEULA) {
            commandLine.commandSpec.addOption(
                OptionSpec.builder("--agree-to-license").type(Int::class.java).paramLabel("<version>")
                    .description("Agrees to this version of the license agreement.").build()
            )
        }
        instance.finish(commandLine.execute(*instance.previewArgs(args)))
    }
}
