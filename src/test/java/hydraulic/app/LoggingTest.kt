/*
 * Runs the example program end to end through ExampleRunner against a temporary home folder, then
 * checks the log files it leaves behind. Each test first drives one or more runs with example.run
 * or example.inTerminal, then reads example.latestLog, example.logs or the captured streams. Most
 * runs pass example.agreed as their environment. The show-log tests depend on an earlier run in
 * the same test having written a log.
 */
package hydraulic.app

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LoggingTest {
    @TempDir
    lateinit var home: Path
    /**
     * lazy defers building the runner until a test first touches it, which is after JUnit has
     * filled home; an eager initialiser would read the lateinit field before injection and throw.
     */
    private val example by lazy { ExampleRunner(home) }

    @Test
    fun `each run writes a new log with the home as ~, ending with the exit code, and keeps 20 old ones`() {
        example.logs.createDirectories()
        // Thirty old logs, log.0.txt to log.29.txt, are seeded so the pruning check below has more
        // than the 20 kept ones to drop.
        repeat(30) { example.logs.resolve("log.$it.txt").writeText("old\n") }
        // DIR names a folder that doesn't exist, so the run ends with exit code 2, yet a full log
        // is still written.
        assertEquals(2, example.run("$home/nope", env = example.agreed).exitCode)
        val log = example.latestLog
        // The timestamp varies, so the expected tail is rebuilt from whatever follows " up at " on
        // the first line; this pins the text before it and the "|  " separator.
        assertTrue(log.lines().first().endsWith("|  Example 1.0 started up at " + log.lines().first().substringAfter(" up at ")))
        assertTrue("Cache path:        ~/.cache/example" in log && "NoSuchFileException: ~/nope" in log, log)
        // No copy of the absolute temporary path may be left anywhere in the log, which shows the
        // home is written as ~ throughout.
        assertFalse(home.toString() in log, log)
        assertEquals("Exited with code 2", log.trimEnd().lines().last())
        // 30 seeded plus 1 new make 31, so 21 means the new log and 20 old ones remain. The glob
        // counts only names with a digit right after "log.".
        assertEquals(21, example.logs.listDirectoryEntries("log.[0-9]*.txt").size)
    }

    @Test
    fun `LOGGING sets the file's level, and logging txt in the log folder overrides it`() {
        val dir = example.folder()
        // At info the file gets the initialised message but not the "started up" line, which the
        // console test below shows at debug.
        example.run(dir.toString(), env = example.agreed + ("LOGGING" to "info"))
        assertTrue("Example initialised" in example.latestLog && "started up" !in example.latestLog, example.latestLog)
        // The file is written between the two runs so only the second reads it; its trace level
        // then wins over LOGGING=info in the same environment.
        example.logs.resolve("logging.txt").writeText("writer1.level = trace\n")
        example.run(dir.toString(), env = example.agreed + ("LOGGING" to "info"))
        assertTrue("Reached app startup" in example.latestLog, example.latestLog)
    }

    @Test
    fun `verbose flags log to the console at info, debug and trace`() {
        val dir = example.folder().toString()
        val info = example.run("-v", dir, env = example.agreed).err
        assertTrue("INFO: Example initialised" in info && "DEBUG:" !in info, info)
        val debug = example.run("-vv", dir, env = example.agreed).err
        assertTrue("DEBUG: Example 1.0 started up" in debug && "TRACE:" !in debug, debug)
        assertTrue("TRACE: Reached app startup" in example.run("-vvv", dir, env = example.agreed).err)
    }

    @Test
    fun `show-log prints the last log without a terminal, needing no DIR and running no command`() {
        example.run(example.folder().toString(), env = example.agreed)
        // Listed before --show-log so the last assertion can prove show-log neither wrote a new
        // log nor pruned an old one.
        val logs = example.logs.listDirectoryEntries()
        val shown = example.run("--show-log")
        assertEquals(0, shown.exitCode)
        // Without a terminal the log is printed as it is, with no pager; trailing whitespace is
        // trimmed on both sides.
        assertEquals(example.latestLog.trimEnd(), shown.out.trimEnd())
        assertEquals(logs, example.logs.listDirectoryEntries())
    }

    @Test
    fun `show-log in a terminal opens the log in the pager, coloured, at the top`() {
        // An invalid pattern makes this run crash with exit code 1, so the log ends with that exit
        // line.
        example.run("--pattern=[", example.folder().toString(), env = example.agreed)
        // The block waits for the pager's hint and the first log text before q quits it.
        val shown = example.inTerminal("--show-log") {
            expect("to toggle wrapping")
            expect("started up")
            type("q")
        }
        assertEquals(0, shown.exitCode)
        // Two distinct foreground and background styles must appear on the drawn screen.
        assertTrue("\u001B[97;44m" in shown.out && "\u001B[97;41m" in shown.out, shown.out)
        // The pager opens at the top, so the log's last line, the exit line of the crashed run,
        // must not be on screen.
        assertFalse("Exited with code 1" in shown.out, shown.out)
    }
}
