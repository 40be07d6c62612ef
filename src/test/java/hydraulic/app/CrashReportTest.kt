/*
 * Checks crash reporting end to end by running the example app in a child JVM through
 * ExampleRunner, with a local CrashReportReceiver acting as the report server. Each crash comes
 * from the pattern [, which fails to compile and so exits with 1, and example.agreed skips the
 * license prompt. The receiver's env points EXAMPLE_CRASH_REPORT_URL at it; leaving that env out
 * leaves the app with no URL.
 */
package hydraulic.app

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CrashReportTest {
    @TempDir
    lateinit var home: Path
    private val example by lazy { ExampleRunner(home) }

    @Test
    fun `a crash in a terminal asks, and y sends the log`() = CrashReportReceiver().use { receiver ->
        val dir = example.folder().toString()
        val sent = example.inTerminal("--pattern=[", dir, env = example.agreed + receiver.env) {
            expect("To submit a crash report, please type 'y' and press enter.")
            type("y\n")
        }
        assertEquals(1, sent.exitCode)
        assertTrue("Crash report sent successfully." in sent.out, sent.out)
        assertEquals(example.latestLog, receiver.reports.single())
        assertTrue(receiver.reports.single().trimEnd().endsWith("Exited with code 1"))
        // The asserted User-Agent matches Example's vendor, display name and version, joined by
        // spaces.
        assertEquals("Hydraulic Example 1.0", receiver.userAgents.single())
        val declined = example.inTerminal("--pattern=[", dir, env = example.agreed + receiver.env) {
            expect("To submit a crash report")
            type("n\n")
        }
        assertTrue("Crash report not sent. You can use --show-log=report to submit it later." in declined.out, declined.out)
        // Answering n sends nothing, so the count stays at the one report from the first run.
        assertEquals(1, receiver.reports.size)
    }

    @Test
    fun `a crash without a terminal, or without a URL, says how to report it`() = CrashReportReceiver().use { receiver ->
        val dir = example.folder().toString()
        val noTerminal = example.run("--pattern=[", dir, env = example.agreed + receiver.env)
        assertTrue("To submit a crash report, use --show-log=report." in noTerminal.out, noTerminal.out)
        // Without the URL variable, the app points to the log file under example.logs instead of
        // posting.
        val noURL = example.run("--pattern=[", dir, env = example.agreed)
        assertTrue("Please submit a bug report with the log file below:\n${example.logs}/log.latest.txt" in noURL.out, noURL.out)
        assertTrue(receiver.reports.isEmpty())
    }

    @Test
    fun `show-log=report sends the last log, and reports an error status or a missing URL`() {
        // A successful run comes first, so that there is a log to send.
        example.run(example.folder().toString(), env = example.agreed)
        CrashReportReceiver().use { receiver ->
            assertTrue("Crash report sent successfully." in example.run("--show-log=report", env = receiver.env).out)
            assertEquals(example.latestLog, receiver.reports.single())
        }
        // A receiver that answers 503 makes the send fail; the advice is checked in errWords
        // because the text wraps.
        CrashReportReceiver(503).use { receiver ->
            val failed = example.run("--show-log=report", env = receiver.env)
            assertTrue("Error: Failure sending crash report: HTTP code 503" in failed.err, failed.err)
            assertTrue("Please try again in a few minutes using --show-log=report." in failed.errWords, failed.err)
        }
        assertTrue("Please submit a bug report with the log file below:" in example.run("--show-log=report").out)
    }

    @Test
    fun `show-log=error shows the log after a failed run only`() {
        val dir = example.folder().toString()
        val failed = example.run("--show-log=error", "--pattern=[", dir, env = example.agreed)
        // After a failed run, the output starts with the text of the log file.
        assertTrue(failed.out.startsWith(example.latestLog.trimEnd()), failed.out)
        val succeeded = example.run("--show-log=error", dir, env = example.agreed)
        assertEquals(0, succeeded.exitCode)
        assertFalse("started up" in succeeded.out, succeeded.out)
    }
}
