/*
 * Tests three helpers used in messages: turning class-style names into title-case words, replacing
 * one capture group in each regex match, and describing a missing path with
 * ExtendedNoSuchFileException. Each test calls a helper directly on small inputs and checks the
 * exact result.
 */
package hydraulic.utils

import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.replaceGroupMatch
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.utils.error.ExtendedNoSuchFileException
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class RulesTest {
    @Test
    fun `class names become words, keeping acronyms, and other text is refused`() {
        assertEquals("No Such File", "NoSuchFile".toCasingStyle(CasingStyle.NATURAL_TITLE_CASE))
        // A run of capitals stays together as an acronym except for its last capital, which starts
        // the next word: IOError gives "IO Error".
        assertEquals("IO Error", "IOError".toCasingStyle(CasingStyle.NATURAL_TITLE_CASE))
        assertEquals("IO", "IO".toCasingStyle(CasingStyle.NATURAL_TITLE_CASE))
        // Empty text and a name with $ in it are both refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { "".toCasingStyle(CasingStyle.NATURAL_TITLE_CASE) }
        assertThrows<IllegalArgumentException> { "Outer$1".toCasingStyle(CasingStyle.NATURAL_TITLE_CASE) }
    }

    @Test
    fun `only the given group of each match is replaced`() {
        // Group 2 of each match is wrapped in brackets, while group 1 and the text between matches
        // stay as they were.
        assertEquals("a=[1] b=[22] c", Regex("(\\w)=(\\d+)").replaceGroupMatch("a=1 b=22 c", 2) { "[$it]" })
        // Where group 1 doesn't take part, as in the first "x", the match is left as is; in "xy"
        // only "y" becomes "!".
        assertEquals("xa x!", Regex("x(y)?").replaceGroupMatch("xa xy", 1) { "!" })
    }

    @Test
    fun `a missing file is described from the nearest folder that exists`(@TempDir folder: Path) {
        folder.resolve("sub").createDirectories().resolve("report.txt").createFile()
        // The path runs through a misspelt file name and then one more segment, so it is described
        // from sub, the deepest folder that exists.
        val missing = ExtendedNoSuchFileException(folder.resolve("sub/reprot.txt/more"))
        assertEquals(folder.resolve("sub").toString(), missing.descriptionOfRelativePath)
        // reprot.txt is close enough to report.txt to be suggested; "unrelated" is not, so it
        // gives null.
        assertEquals("report.txt", missing.mostSimilarFileName)
        assertNull(ExtendedNoSuchFileException(folder.resolve("sub/unrelated")).mostSimilarFileName)
        // A relative path whose folder can't be found is described as the current directory.
        assertEquals("the current directory", ExtendedNoSuchFileException(Path.of("no-such-file")).descriptionOfRelativePath)
    }
}
