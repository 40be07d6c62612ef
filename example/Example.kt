/*
 * Lists the entries of a folder named on the command line, after checking that the folder exists
 * and is a folder. Application.start parses the arguments into dir and pattern, then calls run,
 * with init before it and close after it; both of those only log. run reads each entry's
 * attributes while reporting progress to the global tracker, and prints the entry list. It then
 * prints, styled, each name that the pattern is found in, and ends with a count.
 */
package example

import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyles
import dev.progress4j.api.ProgressReport
import hydraulic.app.Application
import hydraulic.app.impl.globalProgressTracker
import hydraulic.app.printables.PatternStyledTerminalText
import hydraulic.app.printables.PatternStyledTerminalText.MatchStyling
import hydraulic.app.printables.printInfo
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.regex.Pattern
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.notExists
import kotlin.io.path.readAttributes
import org.tinylog.kotlin.Logger
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

/** A short app on the framework: lists a folder and highlights the names that match a pattern. */
@Command(name = "example", description = ["Lists the entries of DIR, highlighting the names that match REGEX."])
class Example : Application(), Runnable {
    /**
     * The crash-report URL comes from appVarName, so for the command named example it is read from
     * EXAMPLE_CRASH_REPORT_URL; when that is unset, it is null.
     */
    override val applicationMetadata = Metadata(
        vendor = "Hydraulic",
        displayName = "Example",
        version = "1.0",
        crashReportURL = System.getenv(appVarName("CRASH_REPORT_URL"))?.let(::URI),
    )

    @Parameters(paramLabel = "DIR", description = ["The folder to list."])
    lateinit var dir: Path

    @Option(names = ["--pattern"], paramLabel = "REGEX", description = ["Highlights the names that match this."])
    var pattern: String? = null

    override fun init() = Logger.info { "Example initialised" }

    override fun close() = Logger.info { "Example closed" }

    override fun run() {
        // Both failures count as user mistakes: ExtendedNoSuchFileException is an IOException, and
        // UserError is handled as one, so ExceptionHandler exits with 2.
        if (dir.notExists()) throw ExtendedNoSuchFileException(dir, "the folder to list")
        if (!dir.isDirectory()) throw UserError("$dir is a file, not a folder.")
        // An invalid pattern such as [ throws here with an exception that is none of the
        // user-error types, so the app exits with 1 as a crash; the crash-report tests rely on
        // this.
        val regex = pattern?.let(Pattern::compile)
        val entries = dir.listDirectoryEntries()
        entries.forEachIndexed { index, entry ->
            entry.readAttributes<BasicFileAttributes>()
            globalProgressTracker.report(ProgressReport.create("Reading $dir", entries.size.toLong(), index + 1L))
        }
        println(entries)
        if (regex != null) {
            val highlight = MatchStyling(0, TextColors.black.on(TextColors.brightYellow) + TextStyles.bold)
            for (entry in entries) {
                val name = entry.fileName.toString()
                // find matches anywhere in the name, so the pattern a picks out a.txt.
                if (regex.matcher(name).find()) println(PatternStyledTerminalText(name, regex, highlight))
            }
        }
        printInfo("${entries.size} entries in $dir")
    }
}

fun main(args: Array<String>) = Example().start(args)
