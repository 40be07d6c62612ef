/*
 * Turns a Throwable into user-facing error text for a Mordant terminal: styled when the terminal
 * is fancy, plain otherwise, and plain for toString. Both paths first try printNonCrashingError
 * for user, file and I/O errors, and treat anything else as an internal error. They then list the
 * cause chain, dropping repeated messages, as lines built by betterExceptionMessage from class
 * names and messages.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.rendering.Whitespace
import com.github.ajalt.mordant.terminal.Terminal

import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.fancy
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.types.printables.Notice
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.PrintStream

import org.tinylog.kotlin.Logger

/**
 * A class that receives an exception and produces messages for reporting
 * it via a terminal, pretty ones when the terminal supports it.
 */
class RenderableException(val exception: Throwable) : PrettyPrintable {

    override fun print(terminal: Terminal, stream: PrintStream) {
        if (terminal.fancy) {
            prettyError(exception, terminal, stream)
        } else {
            uglyError(exception, stream)
        }
    }

    override fun toString(): String {
        val stream = ByteArrayOutputStream()
        uglyError(exception, PrintStream(stream))
        return stream.toString()
    }

    companion object {

        /**
         * Returns false for the file-not-found types, so their cause chains are not listed after
         * the notice.
         */
        private fun shouldDisplayCauses(ex: Throwable): Boolean {
            return when (ex) {
                is ExtendedNoSuchFileException,
                is FileNotFoundException,
                is NoSuchFileException,
                is java.nio.file.NoSuchFileException -> false

                else -> true
            }
        }

        /**
         * Prints a notice and returns true for user, file and I/O errors; for anything else it
         * prints nothing and returns false, which callers treat as a crash. Branches are tried in
         * order, so FileNotFoundException and kotlin.io NoSuchFileException get their own message
         * before the general IOException branch.
         */
        private fun printNonCrashingError(ex: Throwable, err: PrintStream): Boolean {
            when (ex) {
                is UserError -> err.println(Notice.Error(ex.prettyMessage))
                is ExtendedNoSuchFileException -> {
                    err.println(Notice.Error("File not found: ${ex.messagePlusJustification}"))
                    // The directory listing and suggestion are best effort: if computing them
                    // throws, the failure is only logged and the notice above stays as the whole
                    // message.
                    try {
                        val fileReference = ex.descriptionOfRelativePath
                        val parentContents = ex.contentsOfNearestParent
                        val didYouMean = ex.mostSimilarFileName

                        err.println()
                        err.println("Contents of $fileReference:")
                        err.println(parentContents)
                        if (didYouMean != null) {
                            err.println()
                            err.println(MimeTypedString.markdown("Did you mean **$didYouMean**?"))
                        }
                    } catch (e: Exception) {
                        Logger.error(e, "Failed to compute helpful file not found message")
                    }
                }
                is FileNotFoundException, is java.nio.file.NoSuchFileException ->
                    err.println(Notice.Error("File not found: ${ex.message}"))

                is NoSuchFileException ->
                    err.println(Notice.Error("File not found: ${ex.message ?: ex.file}"))

                is IOException ->
                    err.println(Notice.Error("I/O Error: ${ex.message}"))

                else -> return false
            }
            return true
        }

        /**
         * Pre-wrap rendering at the terminal's current width keeps the message's own line breaks
         * and wraps long lines to fit.
         */
        private fun prettyPrint(
            msg: String,
            t: Terminal,
            style: TextStyle,
            stream: PrintStream,
        ) {
            stream.println(
                t.render(
                    style(msg),
                    whitespace = Whitespace.PRE_WRAP,
                    width = t.size.width,
                )
            )
        }

        private fun printExceptionCauses(ex: Throwable, render: (String) -> Unit) {
            // Causes repeating the previous message are skipped; with more than one
            // cause in the chain, each line is bulleted.
            val bullet = ex.cause?.cause != null
            // Comparison uses raw messages, starting from the top exception's. Example: A("x")
            // caused by B("x") caused by C("y") turns bullets on, skips B and renders only C.
            var prev: String? = ex.message
            var cause = ex.cause
            while (cause != null) {
                if (cause.message != prev) {
                    val msg = betterExceptionMessage(cause)
                    render(if (bullet) " \u2022 $msg" else msg)
                    prev = cause.message
                }
                cause = cause.cause
            }
        }

        /**
         * Example: a plain Exception loses its whole name to the suffix removal, so with message
         * "boom" the result is just "boom", and with no message it is "An unknown error occurred".
         * A named exception without a message gives "Error: " plus its converted name.
         */
        private fun betterExceptionMessage(ex: Throwable): String {
            var name = ex.javaClass.simpleName
                .removeSuffix("Exception")
                .removeSuffix("Error")

            try {
                name = name.toCasingStyle(CasingStyle.NATURAL_TITLE_CASE)
            } catch (_: IllegalArgumentException) {
                // keep the unconverted name
            }

            var msg = ex.localizedMessage ?: ex.message ?: ""

            return if (name.isBlank() && msg.isNotBlank()) {
                msg
            } else if (name.isBlank() && msg.isBlank()) {
                "An unknown error occurred"
            } else {
                if (msg.startsWith("Assertion failed")) {
                    msg = msg.substringAfter("Assertion failed")
                    "$name: $msg"
                } else if (msg.isNotBlank()) {
                    "$name: $msg"
                } else {
                    "Error: $name"
                }
            }
        }
    }

    /**
     * Refreshes the size first so prettyPrint wraps at the current width. Expected errors list
     * causes in the info style; a crash gets a bold internal-error notice, causes in the danger
     * style and a closing hint printed without a line break.
     */
    private fun prettyError(ex: Throwable, t: Terminal, stream: PrintStream) {
        t.updateSize()
        if (printNonCrashingError(ex, stream)) {
            if (shouldDisplayCauses(ex)) {
                printExceptionCauses(ex) {
                    prettyPrint(it, t, t.theme.info, stream)
                }
            }
        } else {
            stream.println(
                Notice.Error(
                    "Internal error: ${TextStyles.bold(betterExceptionMessage(ex))}"
                )
            )
            printExceptionCauses(ex) {
                prettyPrint(it, t, t.theme.danger, stream)
            }
            stream.print(
                t.render(t.theme.info("The application has crashed. Use --show-log for details."))
            )
        }
    }


    /**
     * Plain counterpart used for non-fancy terminals and toString: expected errors print the same
     * notices and causes unstyled, while a crash prints a short hint and the full stack trace.
     */
    private fun uglyError(ex: Throwable, stream: PrintStream) {

        if (printNonCrashingError(ex, stream)) {
            if (shouldDisplayCauses(ex)) {
                printExceptionCauses(ex) {
                    stream.println(it)
                }
            }
        } else {
            stream.println("Internal error. Use --show-log for details.")
            stream.print(ex.stackTraceToString())
        }
    }
}
