/*
 * Checks the license flow of the example app in child JVMs started by ExampleRunner, without
 * example.agreed unless a test sets it. The agreement is remembered as the agreed version number
 * in the license-agreement file under the cache folder, and a run without a valid agreement exits
 * with 2. In a terminal, the agreement opens in the pager and q leaves it for the typed answer;
 * without a terminal, it is printed along with how to agree.
 */
package hydraulic.app

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LicenseTest {
    @TempDir
    lateinit var home: Path
    private val example by lazy { ExampleRunner(home) }
    /**
     * With user.home set to home and the XDG variables removed, this is
     * home/.cache/example/license-agreement on systems other than Windows.
     */
    private val agreement get() = example.cache.resolve("license-agreement")

    @Test
    fun `the first run in a terminal shows the agreement in the pager, and agree is remembered`() {
        val result = example.inTerminal(example.folder().toString()) {
            expect("Example License Agreement, Version 1")
            type("q")
            expect("To indicate agreement, please type 'agree'")
            type("agree\n")
        }
        assertEquals(0, result.exitCode, result.out)
        assertTrue("You won't be asked again" in result.out && "2 entries in" in result.out, result.out)
        assertEquals("1", agreement.readText())
    }

    @Test
    fun `anything but agree ends the run, and the next run asks again`() {
        val dir = example.folder().toString()
        val result = example.inTerminal(dir) {
            expect("Example License Agreement, Version 1")
            type("q")
            expect("To indicate agreement")
            type("no\n")
        }
        assertEquals(2, result.exitCode)
        assertTrue("You must agree to the license before using this software." in result.out, result.out)
        assertFalse(agreement.exists())
        // No file was written, so a plain run still refuses.
        assertEquals(2, example.run(dir).exitCode)
    }

    @Test
    fun `without a terminal the agreement is printed with how to agree`() {
        val result = example.run(example.folder().toString())
        assertEquals(2, result.exitCode)
        assertTrue(result.out.startsWith("# Example License Agreement, Version 1"), result.out)
        assertTrue("Use the --agree-to-license=1 flag or set EXAMPLE_AGREE_TO_LICENSE=1 to indicate agreement" in result.out)
        assertFalse(agreement.exists())
    }

    @Test
    fun `the flag or the variable agrees and is remembered, but an older version asks again`() {
        val dir = example.folder().toString()
        assertEquals(0, example.run(dir, env = mapOf("EXAMPLE_AGREE_TO_LICENSE" to "1")).exitCode)
        assertEquals("1", agreement.readText())
        // Storing version 0 makes the stored agreement older than version 1, so the next run asks
        // again.
        agreement.writeText("0")
        val stored = example.run(dir)
        assertEquals(2, stored.exitCode)
        assertTrue(stored.out.startsWith("Please review this updated license agreement."), stored.out)
        // A flag for an older version is refused with its own message; =1 agrees and rewrites the
        // file.
        val flag = example.run("--agree-to-license=0", dir)
        assertTrue("The --agree-to-license=0 flag is agreeing to a previous version." in flag.out, flag.out)
        assertEquals(0, example.run("--agree-to-license=1", dir).exitCode)
        assertEquals("1", agreement.readText())
    }

    @Test
    fun `show-legal shows the notices, or says there are none`() {
        val dir = example.folder().toString()
        // app.dir is set to home, so pathToAppFiles is home and the notices live in its legal
        // folder.
        home.resolve("legal").createDirectories().resolve("NOTICES").writeText("Third-party notice\n")
        // --show-legal exits with 0 here without any agreement.
        val notices = example.run("--show-legal", dir)
        assertEquals(0, notices.exitCode)
        assertEquals("Third-party notice", notices.out.trim())
        home.resolve("legal/NOTICES").toFile().delete()
        val none = example.run("--show-legal", dir, env = example.agreed)
        assertTrue(none.out.startsWith("There are no obligatory legal notices for this app."), none.out)
    }
}
