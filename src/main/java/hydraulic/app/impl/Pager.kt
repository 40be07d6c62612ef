package hydraulic.app.impl

import hydraulic.app.printables.GrabConsoleToken
import hydraulic.app.printables.ReleaseConsoleToken
import java.io.BufferedWriter
import java.io.IOException
import java.io.StringWriter

/**
 * Shows what [block] writes in `less`, with the real terminal as its screen and [title] in its
 * prompt, starting at the end when [startAtEnd], and quitting at once if it fits one screen when
 * [quitIfOneScreen]. Progress drawing pauses meanwhile. Where less can't start, the text goes to the
 * terminal as it is.
 */
fun pager(title: String, startAtEnd: Boolean = false, quitIfOneScreen: Boolean = false, block: (BufferedWriter) -> Unit) {
    print(GrabConsoleToken)
    try {
        val command = listOfNotNull("less", "-R", "+G".takeIf { startAtEnd }, "-F".takeIf { quitIfOneScreen }, "-Ps$title")
        val process = try {
            ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .apply { environment()["LESSCHARSET"] = "utf-8" }
                .start()
        } catch (_: IOException) {
            val text = StringWriter().also { writer -> BufferedWriter(writer).use(block) }.toString()
            // Bytes written to System.out skip its terminal rendering.
            System.out.write(text.toByteArray())
            System.out.flush()
            return
        }
        try {
            process.outputStream.bufferedWriter().use(block)
        } catch (_: IOException) {
            // The user quit less before all was written.
        }
        process.waitFor()
    } finally {
        print(ReleaseConsoleToken)
    }
}
