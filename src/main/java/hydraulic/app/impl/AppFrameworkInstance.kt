/*
 * Runs one invocation of the command-line app as a picocli execution strategy. execute answers
 * --help and --version directly and serves the --show-log modes. For any other invocation it
 * configures tinylog, logs a startup summary, handles legal notices and the license agreement,
 * initializes the app, and runs the last parsed command inside app.use. finish is the exit path:
 * it closes progress tracking, shuts logging down once, and appends the exit code to
 * log.latest.txt. On failure it can also show the log or offer a crash report before ending the
 * process. The log viewer colors log.latest.txt by parsing the line format that setupTinyLog
 * configures, and loggingInitialized tells finish whether that configuration ever happened.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.markdown.Markdown
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.Application
import hydraulic.app.printables.NoTerminalException
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.fancy
import hydraulic.app.printables.prompt
import hydraulic.types.printables.Notice
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.hashing.hashToHSLColor
import hydraulic.utils.os.CurrentOperatingSystem
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.io.PrintStream
import java.lang.management.ManagementFactory
import java.net.http.HttpRequest.BodyPublishers
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.bufferedReader
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.isReadable
import kotlin.io.path.notExists
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.math.max
import kotlin.system.exitProcess
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry
import picocli.CommandLine.IExecutionStrategy
import picocli.CommandLine.MissingParameterException
import picocli.CommandLine.ParseResult
import picocli.CommandLine.RunLast

/**
 * Temporary per-run class that handles the main lifecycle tasks.
 */
internal class AppFrameworkInstance(
    internal val app: InternalAccess,
    private val metadata: Application.Metadata
) : IExecutionStrategy {
    /**
     * Returns the exit code picocli reports for this run. Logging is configured before
     * logStartupMessage, so the debug summary reaches the log file. maybeShowEULA runs before
     * app.init, so a refusal stops the run before the app is initialized.
     */
    override fun execute(parseResult: ParseResult): Int {
        // The thread name shows up in log lines and in the uncaught-exception message that finish
        // installs.
        Thread.currentThread().name = "${metadata.displayName} main thread"

        // Help and version output skip terminal setup, logging and the license check; RunLast
        // prints the usage or version text for the matched command.
        if (parseResult.isUsageHelpRequested || parseResult.isVersionHelpRequested) {
            // Bypass all the custom stuff for --help or --version
            return RunLast().execute(parseResult)
        }

        // Terminal access is set up before the --show-log branches because they print through
        // PrettyPrintable objects and the pager.
        initializeTerminalAccess(metadata.stdOutIsForHumans)
        // "<default>" is the value when --show-log is given without a label. Missing required
        // options are ignored here so the log can be viewed without supplying them, and the run
        // ends with 0 without initializing the app.
        if (app.baseFlags.showLog == "<default>") {
            checkParseErrors(parseResult.errors().filterNot { it is MissingParameterException })
            displayLastLogFile(false)
            return 0
        } else if (app.baseFlags.showLog == "report") {
            checkParseErrors(parseResult.errors().filterNot { it is MissingParameterException })
            sendCrashReport()
            return 0
        }

        // Outside of --show-log, all parse errors are fatal, including missing required options.
        checkParseErrors(parseResult.errors())

        // An exception at any startup step is reported through ExceptionHandler, and its exit code
        // is returned. In that case app.init is skipped and app.use is never entered.
        try {
            HTTP.setDefaultUserAgent("${metadata.vendor} ${metadata.displayName} ${metadata.version}")
            app.preprocessArgs()
            setupTinyLog()
            logStartupMessage(parseResult)
            maybeCreateCacheDirectory()
            Logger.trace { "Reached app startup in " + secondsSinceMainWasReached() + " seconds." }
            // With the legal flag set, this prints the notices and ends the process, so the
            // license prompt and app.init are not reached.
            maybeDisplayThirdPartyLegalNotices()
            maybeShowEULA(parseResult)
            app.init()
        } catch (exception: Exception) {
            ExceptionHandler(this).handleExecutionException(exception, null, parseResult)
            return ExceptionHandler.exitCode(exception)
        }
        // app.use closes the app after the command returns or throws, and the command's return
        // value becomes the exit code.
        return app.use { RunLast().execute(parseResult) }
    }

    /**
     * pathToCache can throw UnsupportedOperationException, and the catch ignores it so startup
     * continues without a cache directory; logStartupMessage falls back to "<unused>" for the same
     * reason.
     */
    private fun maybeCreateCacheDirectory() {
        try {
            if (app.pathToCache.notExists()) {
                app.pathToCache.createDirectories()
            }
        } catch (_: UnsupportedOperationException) {
        }
    }

    /**
     * Final step of a run; it never returns because it always ends in exitProcess with the given
     * code.
     */
    fun finish(exitCode: Int) {
        closeGlobalProgressTracker()

        // Installed before logging is shut down, so from here an uncaught exception on any thread
        // is printed straight to stderr and the process exits with -99.
        Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
            System.err.println("Uncaught exception in ${thread.name} (TID ${thread.id})")
            exception.printStackTrace(System.err)
            exitProcess(-99)
        }

        // Logging is only shut down if setupTinyLog completed; help, version and --show-log runs
        // never configure it.
        if (loggingInitialized) {
            shutdownLogging(exitCode)
        }

        // Code 0 is success and 2 is picocli's usage-error code, so neither one shows the log or
        // offers a crash report.
        if (exitCode != 0 && exitCode != 2) {
            // "error" opens the log scrolled to its end, where the failure was written.
            if (app.baseFlags.showLog == "error") {
                displayLastLogFile(true)
            }
            if (app.crashReportEnabled) {
                if (app.applicationMetadata.crashReportURL != null) {
                    try {
                        // The answer is normalized before comparison, so y, Y and 'y' all count as
                        // yes; a null answer counts as no.
                        if (prompt("To submit a crash report, please type 'y' and press enter.")
                                ?.trim()
                                ?.removeSurrounding("'")
                                ?.lowercase()
                            == "y"
                        ) {
                            sendCrashReport()
                        } else {
                            println("Crash report not sent. You can use --show-log=report to submit it later.")
                        }
                    } catch (_: NoTerminalException) {
                        println("To submit a crash report, use --show-log=report.")
                    }
                } else {
                    println("\nPlease $bugReportMessage")
                }
            }
        }
        exitProcess(exitCode)
    }

    /**
     * Uploads the whole latest log file as the request body. Any HTTP status below 300 counts as
     * success, for example 200 or 204, while 403 or 500 prints the failure notice to stderr.
     */
    private fun sendCrashReport() {
        if (app.applicationMetadata.crashReportURL == null) {
            println("Please $bugReportMessage")
            return
        }
        println("Sending crash report...")
        val code = app.postToCrashHandlerURL(BodyPublishers.ofFile(app.pathToLogging.resolve("log.latest.txt")))
        if (code < 300) {
            println("Crash report sent successfully.")
        } else {
            // print renders the styled notice on a terminal; toString supplies the same text
            // plainly where no styled output is used.
            System.err.println(object : PrettyPrintable {
                override fun print(terminal: Terminal, stream: PrintStream) {
                    stream.println(Notice.Error("Failure sending crash report: HTTP code $code"))
                    stream.println("This can happen sometimes. Please try again in a few minutes using --show-log=report.")
                    stream.print("\nAlternatively, you can $bugReportMessage")
                }

                override fun toString() = """
                    ** Failure sending crash report: HTTP code $code **
                    This can happen sometimes. Please try again in a few minutes using --show-log=report.
                    
                    Alternatively, you can $bugReportMessage                    
                """.trimIndent()
            })
        }
    }

    private val bugReportMessage by lazy {
        val log = app.pathToLogging.resolve("log.latest.txt")
        val details = app.applicationMetadata.bugSubmissionURL?.let { uri ->
            "to ${TextStyles.hyperlink(uri.toString())(uri.toString().removePrefix("mailto:"))} "
        }.orEmpty()
        "submit a bug report ${details}with the log file below:\n$log"
    }

    /**
     * Throws the first parse error and attaches the rest as suppressed exceptions, so a single
     * throw carries every problem; an empty list does nothing.
     */
    private fun checkParseErrors(errors: List<Exception>) {
        if (errors.isNotEmpty()) {
            val exception = errors[0].also { first ->
                errors.drop(1).forEach { first.addSuppressed(it) }
            }
            throw exception
        }
    }

    /**
     * This placeholder is only replaced when tinylog evaluates the debug lambda in
     * logStartupMessage, which depends on the configured level.
     */
    internal var startupMessage = "WARNING: startup message not initialized!"

    /**
     * {count} is left for the rolling writer to fill in; the startup message swaps it for "latest"
     * to name the file users should open.
     */
    private fun getLogFile() = app.pathToLogging.resolve("log.{count}.txt")

    /**
     * The lambda assigns startupMessage as a side effect and returns it, so the same text is
     * stored and logged.
     */
    private fun logStartupMessage(parseResult: ParseResult) {
        Logger.debug {
            val time = ZonedDateTime.now(ZoneId.systemDefault()).format(DateTimeFormatter.RFC_1123_DATE_TIME)
            val name = metadata.displayName
            val version = metadata.version
            // The indentLines separator starts with '|', which trimMargin below strips, leaving
            // each further argument on its own line under the value column.
            val commandLine = parseResult.expandedArgs().indentLines()
            val workingDirectory = Path.of(".").toAbsolutePath().normalize()
            val vmOptions = ManagementFactory.getRuntimeMXBean().inputArguments.indentLines()
            val vmVendor = System.getProperty("java.vm.vendor")
            val javaVersion = System.getProperty("java.version")
            val vendorVersion = System.getProperty("java.vendor.version")
            val operatingSystem = System.getProperty("os.name")
            val operatingSystemVersion = System.getProperty("os.version")
            val operatingSystemArchitecture = System.getProperty("os.arch")
            val configurationPath = app.pathToConfiguration
            // pathToCache may throw, as in maybeCreateCacheDirectory, so the summary shows
            // "<unused>" instead of failing.
            val applicationCachePath = runCatching { app.pathToCache.toString() }.getOrDefault("<unused>")

            startupMessage = """
                |$name $version started up at $time
                |• Command line:      $commandLine 
                |• Working directory: $workingDirectory
                |• JVM arguments:     $vmOptions
                |• JVM info:          $vmVendor $javaVersion ($vendorVersion)
                |• Running on:        $operatingSystem $operatingSystemVersion $operatingSystemArchitecture
                |• Config path:       $configurationPath
                |• Cache path:        $applicationCachePath
                |• Logging to:        ${getLogFile().toString().replace("{count}", "latest")}
                |You may specify TinyLog logging configuration in $tinyLogOverrideFile (see https://tinylog.org/v2/configuration/).
                |
            """.trimMargin()
            startupMessage
        }
    }

    /**
     * Read last in setupTinyLog; because Properties.load keeps the last value loaded for a
     * repeated key, settings here override the built-in and classpath ones.
     */
    private val tinyLogOverrideFile = app.pathToLogging.resolve("logging.txt")

    private fun setupTinyLog() {
        // Backslashes are doubled because Properties.load treats a backslash as an escape, so a
        // path like C:\logs\log.{count}.txt must reach it as C:\\logs\\log.{count}.txt.
        val logFile = "${getLogFile()}".replace("\\", "\\\\")
        val latestLogFile = "${app.pathToLogging.resolve("log.latest.txt")}".replace("\\", "\\\\")
        // The LOGGING environment variable sets the file writer's level; without it the file
        // records debug and above.
        val loggingLevel = System.getenv("LOGGING") ?: "debug"
        // If any current stack frame lacks a source file name, the format falls back to class
        // names because {file}:{line} would be empty.
        val hasFileNames = Throwable().stackTrace.all { it.fileName != null }
        // The configuration is built as text in a fixed order: this base block, then the optional
        // console writer, then the classpath tinylog.properties files, then the user override
        // file, with later duplicate keys winning.
        var joinedLoggingConfig = """
            # Normal logging to a file, viewable with --show-log. 20 logs are kept and old logs are deleted.
            writer1 = redacting rolling file
            writer1.level = $loggingLevel
            writer1.format = {L{level-code} {T{thread-id}|min-size=4} {uptime: HH:mm:ss.SS} [{context: scope-name}] ${if (hasFileNames) "{file}:{line}" else "{class-name}"}|min-size=48}{pipe}  {message|indent=2}  
            writer1.file = $logFile
            writer1.latest = $latestLogFile
            writer1.policies = startup
            writer1.locale = en_US
            writer1.charset = UTF-8
            writer1.backups = 20

            # We'll handle shutdown ourselves thanks.
            autoshutdown = false
            
            # Cleaner error messages.
            exception = strip: jdk.internal
        """
        // The number of verbosity flags picks the console level: one gives info, two give debug,
        // and three or more give trace.
        val verbosityValue = app.baseFlags.verbosity.size
        if (verbosityValue > 0) {
            val verboseLevel = when (verbosityValue) {
                1 -> "info"
                2 -> "debug"
                else -> "trace"
            }
            joinedLoggingConfig += """
            # Enabled by the --verbose flag.
            writer2 = colored console
            writer2.level = $verboseLevel
            """
        }

        // Every tinylog.properties file visible to the app's class loader is included, separated
        // by blank lines, in the order the loader returns them.
        val resourceList = app::class.java.classLoader.getResources("tinylog.properties").toList()
        joinedLoggingConfig += resourceList.joinToString("\n\n") { url ->
            url.openStream().use { stream -> stream.bufferedReader().readText() }
        }

        if (tinyLogOverrideFile.exists()) {
            joinedLoggingConfig += tinyLogOverrideFile.readText()
        }

        val config = Properties()
        // trimIndent removes the shared indentation of the text blocks before the properties are
        // parsed.
        config.load(joinedLoggingConfig.trimIndent().reader())
        @Suppress("UNCHECKED_CAST")
        try {
            Configuration.replace(config as Map<String, String>)
        } catch (e: UnsupportedOperationException) {
            // This will happen if you access the logging system from your application class's constructor,
            // because those are supposed to be instantiated before the logging system is initialized.
            // But this distracting if we're handling non-logger exceptions in the constructor, so let's
            // throw an exception that is easier to diagnose.
            throw IllegalStateException("You accessed the logging system from the constructor of your application class. This prevents logging from being properly configured.")
        }
        // Set only after Configuration.replace succeeds, so finish skips the logging shutdown if
        // configuration failed.
        loggingInitialized = true
    }

    /**
     * Drops every `--show-log` argument except the last one. Returns [args]
     * unmodified if no `show-log` arguments were passed.
     */
    fun previewArgs(args: Array<String>): Array<String> {
        // For ["--show-log", "run", "--show-log=error"], the last match is at index 2, so the
        // result is ["run", "--show-log=error"].
        val lastShowLog = args.indexOfLast { it.isShowLogArg() }
        if (lastShowLog < 0) return args
        return args.filterIndexed { index, arg -> !arg.isShowLogArg() || index == lastShowLog }.toTypedArray()
    }

    /**
     * close() yields Unit when the resource exists and is never reached when it is missing, so
     * this is true exactly when the EULA resource is present.
     */
    val hasEULA: Boolean get() = getEulaStream()?.close() != null
    private fun getEulaStream() = app::class.java.getResourceAsStream("/$EULA_FILE_NAME")

    /**
     * Agreement is checked in order: the stored version in the cache, then the environment
     * variable, then the flag, and finally an interactive prompt. The first source whose number is
     * at least the EULA version ends the check.
     */
    private fun maybeShowEULA(parseResult: ParseResult) {
        val eulaStream = getEulaStream() ?: return
        // The version comes from the first line, matched case-insensitively; "# License, Version
        // 3" gives 3.
        val firstLine = eulaStream.bufferedReader().use { it.lineSequence().first() }.lowercase()
        val eulaVersion = Regex("version ([0-9]+)").find(firstLine)?.groupValues?.get(1)?.toInt()
            ?: error("Could not locate 'version X' string in first line of $EULA_FILE_NAME, where X must be an integer")
        var announcement: String? = null
        // The directory must exist before license-agreement can be read or written.
        maybeCreateCacheDirectory()
        val agreementFilePath = app.pathToCache.resolve("license-agreement")
        if (agreementFilePath.isReadable()) {
            val agreedVersion = agreementFilePath.readText().toInt()
            // A stored 2 against a EULA at version 3 falls through and shows the agreement again
            // with an update notice; a stored 3 or higher returns here.
            if (agreedVersion < eulaVersion) {
                announcement = "Please review this updated license agreement."
            } else {
                return // Everything is fine and we've already agreed; we can just keep going
            }
        }

        val agreeEnvVar = app.appVarName("AGREE_TO_LICENSE")
        // Values that are not integers are ignored by toIntOrNull, and the check moves on to the
        // flag.
        System.getenv(agreeEnvVar)?.toIntOrNull()?.let { agreedOnVersion ->
            if (agreedOnVersion < eulaVersion) {
                announcement = "The `$agreeEnvVar=$agreedOnVersion` environment variable is agreeing to a previous version.\n" +
                        "Please review this updated license agreement."
            } else {
                Logger.info("Automatically agreeing to license agreement via the $agreeEnvVar environment variable ($agreedOnVersion >= $eulaVersion)")
                // Storing the accepted version lets later runs stop at the stored-file check.
                agreementFilePath.writeText(agreedOnVersion.toString())
                return
            }
        }

        // Checked after the environment variable, so a current flag value still accepts even if
        // the variable named an older version.
        if (parseResult.hasMatchedOption("--agree-to-license")) {
            val agreedOnVersion = parseResult.matchedOption("--agree-to-license").getValue<Int>()
            if (agreedOnVersion >= eulaVersion) {
                Logger.info("Automatically agreeing to license agreement version $eulaVersion via flag ($agreedOnVersion >= $eulaVersion)")
                agreementFilePath.writeText(agreedOnVersion.toString())
                return
            } else {
                announcement = "The --agree-to-license=$agreedOnVersion flag is agreeing to a previous version. " +
                        "Please review this updated license agreement."
            }
        }

        Logger.info("Showing license agreement.")
        // A fresh stream is opened because the first one was consumed and closed while reading the
        // version line.
        val eulaText = getEulaStream()!!.bufferedReader().use { it.readText() }
        println(object : PrettyPrintable {
            override fun print(terminal: Terminal, stream: PrintStream) {
                // Fancy terminals page the text; otherwise the plain toString form is written to
                // the stream.
                if (terminal.fancy) {
                    pager("LEGAL") {
                        if (announcement != null) {
                            it.write(terminal.render(Markdown("**$announcement**\n")))
                        }
                        it.write("After reviewing the agreement press 'q' to exit the pager.\n")
                        it.write("\n")
                        it.write(terminal.render(Markdown(eulaText)))
                    }
                } else {
                    stream.print(toString())
                }
            }

            override fun toString() = buildString {
                if (announcement != null) {
                    append("$announcement\n\n")
                    appendLine()
                }
                appendLine(eulaText)
                appendLine()
                appendLine("--------")
            }
        })
        // The reply is trimmed, unquoted and lowercased, so only agree, AGREE or 'agree' pass; a
        // null reply counts as refusal.
        val confirmation = try {
            prompt("To indicate agreement, please type 'agree' and press enter, or anything else to disagree and quit.")
                ?.trim()
                ?.removeSurrounding("'")
                ?.lowercase()

        } catch (_: NoTerminalException) {
            // If the terminal is not supported, print a message allowing the
            // user to set the environment variable, and then exit with code 2.
            println("No supported terminal is available with which to interactively obtain agreement.")
            println("Use the --agree-to-license=$eulaVersion flag or set $agreeEnvVar=$eulaVersion" +
                    " to indicate agreement non-interactively after reviewing the above agreement.")

            if (CurrentOperatingSystem.isRunningOnWindows()) {
                println()
                println("Tip: use Windows Terminal to benefit from full functionality: https://docs.microsoft.com/en-us/windows/terminal/")
            }
            // Exits with 2 directly instead of returning through finish.
            exitProcess(2)
        }

        if (confirmation != "agree") {
            // A refusal becomes a UserError that execute's catch hands to ExceptionHandler.
            throw UserError("You must agree to the license before using this software.")
        }

        println()
        println(Notice.Info("Nice. You won't be asked again, and can use the " +
                "--agree-to-license=$eulaVersion " +
                "flag or set $agreeEnvVar=$eulaVersion " +
                "to bypass this prompt on other machines.")
        )
        println()
        // Stores the current EULA version so the next run returns at the stored-file check.
        agreementFilePath.writeText(eulaVersion.toString())
    }

    /**
     * Only acts when the legal flag is set, and it always ends the process with 0 once the flag is
     * present.
     */
    private fun maybeDisplayThirdPartyLegalNotices() {
        if (!app.baseFlags.showLegal) return
        val legalFilesDirectory = app.pathToAppFiles.resolve("legal")
        val legalNoticesFile = legalFilesDirectory.resolve("NOTICES")

        if (legalNoticesFile.notExists()) {
            println("There are no obligatory legal notices for this app.")
            return
        }

        println(object : PrettyPrintable {
            override fun print(terminal: Terminal, stream: PrintStream) {
                if (terminal.fancy) {
                    // quitIfOneScreen lets short notice text print without holding the pager open.
                    pager("NOTICES", quitIfOneScreen = true) {
                        legalNoticesFile.bufferedReader().use { reader -> reader.copyTo(it) }
                    }
                } else {
                    legalNoticesFile.bufferedReader().useLines { lines -> lines.forEach(stream::println) }
                }
            }

            override fun toString(): String {
                return legalNoticesFile.readText()
            }
        })
        exitProcess(0)
    }

    /**
     * startAtEnd is false for --show-log, so paging starts at the top, and true from finish so the
     * latest lines show first.
     */
    private fun displayLastLogFile(startAtEnd: Boolean) {
        val logFile = app.pathToLogging.resolve("log.latest.txt")
        println(object : PrettyPrintable {
            override fun print(terminal: Terminal, stream: PrintStream) {
                if (terminal.fancy) {
                    pager("Log", startAtEnd, false) {
                        logFile.colorLogFileAndWriteTo(terminal, it)
                    }
                } else {
                    logFile.inputStream().bufferedReader().useLines { lines -> lines.forEach(stream::println) }
                }
            }

            override fun toString(): String {
                return logFile.readText()
            }
        })
    }


    /**
     * Writes this log file to [output] with colored level headers and
     * stripes identifying threads and source files.
     */
    private fun Path.colorLogFileAndWriteTo(t: Terminal, output: BufferedWriter) {
        val expectedColWidth = 8 // the header starts after the level code and padded thread ID columns

        var startOfRest = 0
        var headerBackground: TextStyle? = null
        var headerForeground: TextColors? = null
        var messageStyle: TextStyle? = null
        var blocks = "  "

        t.updateSize() // refresh the terminal dimensions used for the hint bar

        val hint = buildString {
            append("\uD83D\uDCA1") // 💡
            append(" Type -S<return> to toggle wrapping. / to search. Arrow keys to move. Stripes indicate threads/source files.")
            append(" ".repeat(max(0, t.size.width - length)))
        }
        output.append(TextColors.brightWhite.on(TextColors.blue).invoke(hint))
        output.appendLine()
        // Lines follow the format from setupTinyLog: 'L', a level digit, a space, then a 'T'
        // thread column, then the header from column 8, padding, '|', two spaces and the message.
        FileChannel.open(this).use {
            val lines = Channels.newInputStream(it).bufferedReader().lineSequence()
            for (line in lines) {
                // Formatted log line
                val tail = line.indexOf('|')
                // Lines without the 'L' prefix or a '|' are either exit markers or continuation
                // lines of the previous entry.
                if (!line.startsWith('L') || tail == -1) {
                    // Exit code markers are written uncolored
                    if (line.startsWith("Exited with code ")) output.appendLine(line)
                    else {
                        // Multi-line exception or stdout/err message, aligned under the previous header
                        output.append(t.render(headerForeground!!.on(headerBackground!!).invoke(" ".repeat(startOfRest)) + blocks + " " + messageStyle!!.invoke(line.drop(2))))
                        output.appendLine()
                    }
                } else {
                    // The header runs from column 8 to just before the character preceding '|', so
                    // it holds the uptime, scope and source name.
                    val header = line.substring(expectedColWidth until (tail - 1))
                    // The text after the first space up to the first colon is hashed for the
                    // second stripe.
                    val fileClassName = header.substringAfter(" ").split(':').firstOrNull()
                    var timeAndThread = header.substringBefore(" ")
                    var threadId = -1
                    // The thread column is read only when position 3 holds 'T'; otherwise threadId
                    // stays -1 and no thread label is added.
                    if (line[3] == 'T') {
                        threadId = line.substring(4..7).trim().toInt()
                        // Padding keeps short IDs the same width as two-digit ones, so " T7"
                        // becomes " T7  ".
                        timeAndThread += " T$threadId".padEnd(5) // keeps short thread IDs aligned
                    }

                    val message = line.substring(tail + 3)
                    // tinylog's level code runs from 1 for error to 5 for trace, and it drives the
                    // colors chosen below.
                    val levelCode = line[1].digitToInt()
                    // Two colored cells: the same thread ID or the same source name always hashes
                    // to the same color, which makes interleaved threads easy to follow.
                    blocks = if (fileClassName != null) {
                        stripe(levelCode, threadId) + stripe(levelCode, fileClassName)
                    } else "  "

                    // Remembered so continuation lines can draw a blank header of exactly this
                    // width.
                    startOfRest = timeAndThread.length
                    headerBackground = when (levelCode) {
                        1 -> TextColors.red
                        2 -> TextColors.brightYellow
                        else -> TextColors.gray(0.2)
                    }
                    headerForeground = when (levelCode) {
                        2 -> TextColors.black
                        4, 5 -> TextColors.white
                        else -> TextColors.brightWhite
                    }
                    messageStyle = when (levelCode) {
                        4 -> TextStyle()
                        5 -> TextStyle(dim = true)
                        else -> TextStyle(bold = true)
                    }
                    output.append(t.render(headerForeground!!.on(headerBackground!!)(timeAndThread) + blocks + " " + messageStyle!!.invoke(message)))
                    output.appendLine()
                }
                // Flushing after each line lets the pager show output while the file is still
                // being read.
                output.flush()
            }
        }
    }

    /**
     * Error entries, with level code 1, get a "!" in the stripe; every other level gets a blank
     * cell.
     */
    private fun stripe(levelCode: Int, value: Any): String {

        val (hue, saturation, lightness) = value.hashToHSLColor()
        return TextColors.white.on(TextColors.hsl(hue, saturation, lightness)).invoke(if (levelCode < 2) "!" else " ")
    }

    /** Set once TinyLog has been configured, so that finish() knows whether to shut it down. */
    private var loggingInitialized: Boolean = false

    /**
     * getAndSet makes the shutdown run at most once, even if finish is reached more than once or
     * from several threads.
     */
    private val loggingShutdownAlready = AtomicBoolean(false)

    private fun shutdownLogging(exitCode: Int) {
        if (loggingShutdownAlready.getAndSet(true)) return
        Logger.debug { "Execution complete in " + secondsSinceMainWasReached() + " seconds" }
        // The provider is shut down first so the file writer has closed the file before the exit
        // line is appended.
        ProviderRegistry.getLoggingProvider().shutdown() // To close up the file
        val logFile = app.pathToLogging.resolve("log.latest.txt")
        // The appended "Exited with code N" line is what the log viewer prints without coloring.
        if (logFile.exists()) {
            OutputStreamWriter(logFile.outputStream(StandardOpenOption.APPEND), Charsets.UTF_8).use { writer ->
                writer.append("Exited with code $exitCode").appendLine()
            }
        }
    }

    internal companion object {
        private const val EULA_FILE_NAME = "EULA.md"
    }

    // --------------------------------------- Utilities ------------------------------------------

    /** Works on both `--show-log` and `--show-log=<label>` */
    private fun String.isShowLogArg() = this == "--show-log" || this.startsWith("--show-log=")

    /** Joins the items one per line, aligned under the startup message's labels. */
    private fun Collection<*>.indentLines(): String =
        joinToString("\n|                     ")
}
