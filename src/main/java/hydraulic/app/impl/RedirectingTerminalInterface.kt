/*
 * Routes finished Mordant print requests to two given PrintStreams, chosen by each request's
 * stderr flag. All other terminal calls go to the delegate. Hidden input is read through the
 * system console's password prompt when a console exists.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.terminal.PrintRequest
import com.github.ajalt.mordant.terminal.TerminalInterface

import java.io.PrintStream

class RedirectingTerminalInterface(
    private val stdOut: PrintStream,
    private val stdErr: PrintStream,
    private val delegate: TerminalInterface
) : TerminalInterface by delegate {

    override fun completePrintRequest(request: PrintRequest) {
        val stream = if (request.stderr) stdErr else stdOut
        if (request.trailingLinebreak) {
            if (request.text.isEmpty()) {
                stream.println()
            } else {
                stream.println(request.text)
            }
        } else {
            stream.print(request.text)
        }
    }

    override fun readLineOrNull(hideInput: Boolean): String? {
        // With no console, for example when input is piped, hidden input falls back to a plain,
        // visible line read.
        if (hideInput && System.console() != null) {
            return System.console().readPassword("\u001b[m")?.concatToString()
        } else {
            return readlnOrNull()
        }
    }

}
