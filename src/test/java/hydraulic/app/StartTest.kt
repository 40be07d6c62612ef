/*
 * Checks the example program's command line from the outside: a normal listing, the answers that
 * need no setup, and how each kind of failure maps to an exit code and a message. Exit code 0
 * means success, 2 a usage or user error, and 1 an internal crash. Each test gets a fresh
 * temporary home and runs the program through ExampleRunner.
 */
package hydraulic.app

import java.nio.file.Path
import kotlin.io.path.createFile
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StartTest {
    @TempDir
    lateinit var home: Path
    /**
     * Lazy so the runner is built only once JUnit has set home.
     */
    private val example by lazy { ExampleRunner(home) }

    @Test
    fun `lists a folder and its count, with init and close around the command`() {
        val dir = example.folder()
        // The licence agreement is given as an option here, not through example.agreed.
        val result = example.run("--agree-to-license=1", dir.toString())
        assertEquals(0, result.exitCode, result.err)
        // Without a terminal a listing comes out as one bullet line per entry, with full paths.
        assertTrue("• $dir/a.txt" in result.out && "• $dir/b.txt" in result.out, result.out)
        assertTrue(result.out.trimEnd().endsWith("2 entries in $dir"), result.out)
        assertTrue(example.cache.isDirectory())
        // (?s) lets . cross line ends, so the three messages must appear in this order anywhere in
        // the log.
        assertTrue(Regex("(?s)Example initialised.*2 entries.*Example closed").containsMatchIn(example.latestLog))
    }

    @Test
    fun `help and version answer without setting up the log`() {
        val help = example.run("--help")
        assertEquals(0, help.exitCode)
        assertTrue(help.out.startsWith("Usage: example") && "--show-log[=error|report]" in help.out, help.out)
        val version = example.run("-V")
        assertEquals(0, version.exitCode)
        assertEquals("Example 1.0", version.out.trim())
        // No logs folder at all shows that neither --help nor -V got as far as setting up the log.
        assertFalse(example.logs.exists())
    }

    @Test
    fun `an unknown option or a missing DIR shows the error and the usage`() {
        val unknown = example.run("--nope", "x")
        // Exit code 2 is also used for the user errors in the next test, so the code alone doesn't
        // tell a bad option from a bad DIR.
        assertEquals(2, unknown.exitCode)
        assertTrue("Unknown option: '--nope'" in unknown.err, unknown.err)
        val missing = example.run()
        assertEquals(2, missing.exitCode)
        // With no arguments the error and the usage text both go to err.
        assertTrue("Missing required parameter: 'DIR'" in missing.err && "Usage: example" in missing.err, missing.err)
    }

    @Test
    fun `a missing or wrong DIR is the user's error, and an invalid REGEX is a crash`() {
        val missing = example.run("--agree-to-license=1", "$home/nope")
        assertEquals(2, missing.exitCode)
        assertTrue("Error: File not found: $home/nope (the folder to list)" in missing.errWords, missing.err)
        val file = home.resolve("file").createFile()
        val notFolder = example.run(file.toString())
        assertEquals(2, notFolder.exitCode)
        assertTrue("Error: $file is a file, not a folder." in notFolder.errWords, notFolder.err)
        // home exists and is a folder, so only the unparseable pattern can fail. A
        // PatternSyntaxException counts as a crash, exit code 1, not a user error.
        val crash = example.run("--pattern=[", home.toString())
        assertEquals(1, crash.exitCode)
        // The short crash message points to --show-log, and the exception's name still reaches
        // err.
        assertTrue("Internal error. Use --show-log for details." in crash.err && "PatternSyntaxException" in crash.err, crash.err)
    }
}
