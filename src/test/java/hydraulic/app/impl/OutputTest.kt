/*
 * Exercises the program's console layer in-process by swapping System.out and System.err for
 * TerminalPrintStreams that draw onto a mordant TerminalRecorder, then reading back what was
 * recorded. Most tests print once with fancy off, giving no colour and non-interactive output, and
 * again with fancy on, allowing styling, emoji and live progress. Notices, rendered objects,
 * explained exceptions, prompts and the global progress tracker all reach the screen through these
 * streams. The real streams are put back in a finally block, so a failing test doesn't leave later
 * tests writing into a recorder.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.terminal.TerminalRecorder
import dev.hydraulic.types.mimetyped.MimeTypedString
import dev.progress4j.api.ProgressReport
import hydraulic.app.printables.GrabConsoleToken
import hydraulic.app.printables.NoTerminalException
import hydraulic.app.printables.PatternStyledTerminalText
import hydraulic.app.printables.PatternStyledTerminalText.MatchStyling
import hydraulic.app.printables.ReleaseConsoleToken
import hydraulic.app.printables.globalWarningHooks
import hydraulic.app.printables.printError
import hydraulic.app.printables.printInfo
import hydraulic.app.printables.printWarning
import hydraulic.app.printables.prompt
import hydraulic.app.printables.warnOnce
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.regex.Pattern

class OutputTest {
    /** Runs [block] with System.out and System.err going to a recorded terminal, as the program sets them up. */
    private fun record(
        fancy: Boolean,
        forHumans: Boolean = true,
        input: List<String> = emptyList(),
        inputInteractive: Boolean = true,
        block: (TerminalRecorder) -> Unit
    ): TerminalRecorder {
        // fancy sets both the colour level and whether output counts as interactive, so this one
        // flag moves a test between plain and full terminal behaviour.
        val level = if (fancy) AnsiLevel.TRUECOLOR else AnsiLevel.NONE
        val recorder = TerminalRecorder(level, 80, 24, hyperlinks = false, outputInteractive = fancy, inputInteractive = inputInteractive)
        // Queued answers for prompts, taken one per line read.
        recorder.inputLines = input.toMutableList()
        // Fixed at 80 by 24, so grid layouts wrap the same way on every machine.
        val terminal = Terminal(ansiLevel = level, width = 80, height = 24, terminalInterface = recorder)
        // The real streams are kept to restore them afterwards and to hand to each
        // TerminalPrintStream.
        val (out, err) = System.out to System.err
        // Only stdout gets a progress tracker, built with forHumans; stderr gets IgnoreUIProgress.
        System.setOut(TerminalPrintStream(out, terminal, UIProgressTrackerImpl(terminal, forHumans)))
        System.setErr(TerminalPrintStream(err, terminal, IgnoreUIProgress, stderr = true))
        try {
            block(recorder)
        } finally {
            System.setOut(out)
            System.setErr(err)
        }
        return recorder
    }

    private fun boldSpans(s: String) = Regex("\u001b\\[(?:\\d+;)*1m([^\u001b]*)").findAll(s).map { it.groupValues[1] }.toList()

    /**
     * None of these may appear in plain output; in fancy output they take the place of the
     * Warning: and Error: prefixes.
     */
    private val emojis = listOf("💬", "🔔", "❌")

    @Test
    fun noticesArePlainWithoutATerminalAndStyledInAFancyOne() {
        val hooked = mutableListOf<CharSequence>()
        val hook: (CharSequence) -> Unit = { hooked += it }
        // The hook list is global, so the hook is removed in finally; otherwise it would keep
        // collecting in later tests.
        globalWarningHooks += hook
        val plain = try {
            record(fancy = false) {
                printInfo("Build started")
                printWarning("Disk is nearly full")
                printError("Upload failed")
                // warnOnce with the same text twice must print only once.
                warnOnce("Cache is stale")
                warnOnce("Cache is stale")
            }
        } finally {
            globalWarningHooks -= hook
        }
        val plainOut = plain.stdout().lines()
        assertTrue("Build started" in plainOut, plain.stdout())
        assertTrue("Warning: Disk is nearly full" in plainOut, plain.stdout())
        assertTrue("Error: Upload failed" in plain.stderr().lines(), plain.stderr())
        assertFalse("Upload failed" in plain.stdout())
        assertEquals(1, plainOut.count { it == "Warning: Cache is stale" })
        // The hook saw warnOnce's message exactly once and printWarning's not at all.
        assertEquals(listOf("Cache is stale"), hooked.map { it.toString() })
        assertTrue(emojis.none { it in plain.output() })

        val fancy = record(fancy = true) {
            printInfo("Build started. Compiling now")
            printWarning("Disk is nearly full. Free some space")
            printError("Upload failed. Try again")
        }
        assertTrue("💬 " in fancy.stdout() && "🔔 " in fancy.stdout() && "❌ " in fancy.stderr(), fancy.output())
        assertFalse("Upload failed" in fancy.stdout() || "Warning: " in fancy.stdout())
        // In fancy mode the first sentence, with its trailing space, is bold: "Build started.
        // Compiling now" gives the span "Build started. ".
        assertTrue(boldSpans(fancy.stdout()).containsAll(listOf("Build started. ", "Disk is nearly full. ")), fancy.stdout())
        // Errors go to stderr alone, and exactly one bold span appears there.
        assertEquals(listOf("Upload failed. "), boldSpans(fancy.stderr()))
    }

    @Test
    fun markdownAndListingsAreRendered(@TempDir dir: Path) {
        val plain = record(fancy = false) {
            println(MimeTypedString.markdown("Some **bold** text"))
            println(listOf("apple", "banana"))
        }.stdout()
        assertTrue("Some bold text" in plain.lines(), plain)
        // Without a terminal a list prints one bullet line per element.
        assertTrue("• apple\n• banana\n" in plain, plain)

        Files.createDirectory(dir.resolve("docs"))
        // run.sh gets execute bits so it can be styled as an executable; creating it this way
        // needs a POSIX file system.
        Files.createFile(dir.resolve("run.sh"), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxr-xr-x")))
        Files.createFile(dir.resolve(".hidden"))
        val fancy = record(fancy = true) {
            // Paths print by file name only, in a grid. The checks below expect the order .hidden,
            // docs, run.sh, with the folder, the executable and the hidden file each styled
            // differently.
            println(listOf("run.sh", "docs", ".hidden").map(dir::resolve))
            // An empty list renders as <empty>.
            println(emptyList<Path>())
            // Sorted so a comes before b; the empty element adds nothing but spaces to that line.
            println(listOf("b", "", "a"))
            // Only capture group 1 is recoloured: 1.2.3 turns red and the text around it stays
            // plain.
            println(PatternStyledTerminalText("version 1.2.3 released", Pattern.compile("version (\\S+)"), MatchStyling(1, TextColors.red)))
        }.stdout()
        val grid = fancy.lines().first { "docs" in it }
        assertTrue(grid.indexOf(".hidden") < grid.indexOf("docs") && grid.indexOf("docs") < grid.indexOf("run.sh"), grid)
        assertTrue("\u001b[94;1mdocs" in grid && "\u001b[92mrun.sh" in grid && "\u001b[2m.hidden" in grid, grid)
        assertFalse("•" in fancy || dir.toString() in fancy, fancy)
        assertTrue("<empty>" in fancy, fancy)
        assertTrue(fancy.lines().any { it.trim().split(Regex(" +")) == listOf("a", "b") }, fancy)
        assertTrue("version \u001b[31m1.2.3\u001b[39m released" in fancy, fancy)
    }

    @Test
    fun errorsAreExplainedAndCrashesReported(@TempDir dir: Path) {
        Files.createFile(dir.resolve("config.yaml"))
        // config.yml is absent while config.yaml exists, so the explanation lists the folder and
        // suggests the near name.
        val missing = ExtendedNoSuchFileException(dir.resolve("config.yml"), "needed for settings")
        val crash = IllegalStateException("boom", RuntimeException("root cause"))
        val plain = record(fancy = false) {
            // One of each kind: a user error, a missing file, a plain I/O failure, and an
            // unexpected exception with a cause.
            for (ex in listOf(UserError("Name is required"), missing, IOException("disk unplugged"), crash))
                System.err.println(RenderableException(ex))
        }
        val err = plain.stderr()
        assertTrue("Error: Name is required" in err.lines(), err)
        assertTrue("Error: File not found: " in err && "config.yml" in err, err)
        assertTrue("Error: I/O Error: disk unplugged" in err.lines(), err)
        // Without a terminal a crash prints its full stack trace, including this test's own
        // frames, and no crash banner.
        assertTrue("Internal error" in err && "java.lang.IllegalStateException: boom" in err && "at hydraulic.app.impl.OutputTest" in err, err)
        assertFalse("The application has crashed" in err)
        // output() takes both streams together, so the folder listing and the suggestion are
        // checked without tying them to one stream.
        val screen = plain.output()
        assertTrue("Contents of " in screen && screen.lines().any { it.startsWith("• ") && it.endsWith("config.yaml") }, screen)
        assertTrue("Did you mean config.yaml?" in screen.lines(), screen)

        val fancy = record(fancy = true) {
            System.err.println(RenderableException(missing))
            System.err.println(RenderableException(crash))
        }
        // In fancy mode the suggested name is bold, ended by SGR 22 rather than a full reset.
        assertTrue("Did you mean \u001b[1mconfig.yaml\u001b[22m?" in fancy.output(), fancy.output())
        val fancyErr = fancy.stderr()
        // A fancy crash shows its cause as "Runtime: root cause" and the crash banner, and hides
        // the stack frames.
        assertTrue("❌" in fancyErr && "Internal error" in fancyErr && "Runtime: root cause" in fancyErr, fancyErr)
        assertTrue("The application has crashed" in fancyErr, fancyErr)
        assertFalse("at hydraulic.app.impl.OutputTest" in fancyErr, fancyErr)
    }

    @Test
    fun promptsAskUntilValidAndNeedAnInteractiveTerminal() {
        val answers = mutableListOf<String?>()
        // Rejects answers shorter than 3 characters; the failure's message is what the prompt
        // shows.
        val minThree = { s: String -> if (s.length < 3) Result.failure(IllegalArgumentException("Too short")) else Result.success(s) }
        // Lines are taken in order: the empty line falls back to the default Bob, "ab" fails once,
        // and "abcd" is accepted.
        val out = record(fancy = false, input = listOf("", "ab", "abcd")) {
            answers += prompt("What is your name?", default = "Bob")
            answers += prompt("Pick a code", validateResponse = minThree)
        }.stdout()
        assertEquals(listOf("Bob", "abcd"), answers)
        assertTrue("What is your name?" in out && "Pick a code" in out, out)
        // Exactly one rejection, for "ab"; the empty answer to the first prompt never reached the
        // validator.
        assertEquals(1, Regex("Too short").findAll(out).count(), out)

        val noInput = record(fancy = false, inputInteractive = false) {
            // With non-interactive input, prompt throws before printing its question.
            assertThrows(NoTerminalException::class.java) { prompt("Continue?") }
        }
        assertFalse("Continue?" in noInput.output())
    }

    @Test
    fun progressIsDrawnAsTheTerminalAllows() {
        // Each call reports "Copying" with 10 expected and done completed.
        fun report(done: Long) = globalProgressTracker.report(ProgressReport.create("Copying", 10, done))

        val live = record(fancy = true) {
            report(3)
            // Between the grab and release tokens nothing is drawn, so 4/10 never appears, while
            // 6/10 is drawn after the release.
            print(GrabConsoleToken)
            report(4)
            print(ReleaseConsoleToken)
            report(6)
        }.stdout()
        assertTrue("Copying" in live && "3/10" in live && "6/10" in live, live)
        assertFalse("4/10" in live, live)

        val closed = record(fancy = true) { recorder ->
            report(6)
            // Closing the tracker and then clearing the record leaves only what comes later, so
            // the check proves nothing more was drawn after close.
            closeGlobalProgressTracker()
            recorder.clearOutput()
            println("after")
        }.stdout()
        assertEquals("after\n", closed)

        // Without a terminal, progress is one start line and one done line, however many reports
        // arrive.
        val plain = record(fancy = false) { listOf(0L, 5L, 10L).forEach(::report) }.stdout()
        assertEquals(listOf("Copying ...", "Copying: done"), plain.lines().filter { it.isNotBlank() })

        // With forHumans off, no progress text is printed at all.
        val machine = record(fancy = false, forHumans = false) { listOf(0L, 5L, 10L).forEach(::report) }.stdout()
        assertEquals("", machine)
    }
}
