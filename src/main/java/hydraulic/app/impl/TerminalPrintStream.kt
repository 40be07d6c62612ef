/*
 * Routes text and objects to a mordant terminal in place of a plain PrintStream, choosing stdout
 * or stderr by a constructor flag. The print and println overloads that take objects first pass
 * them through convert, which turns markdown strings, iterables, styled text and notices into
 * mordant widgets or plain text. The result is then dispatched by type. Console tokens and
 * progress objects go to the shared UIProgressTracker, prompts are asked interactively, and
 * everything else is printed. Each primitive overload writes straight through the terminal, so
 * that output also honours the stderr flag.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.markdown.Markdown
import com.github.ajalt.mordant.rendering.BorderType
import com.github.ajalt.mordant.rendering.OverflowWrap
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.rendering.Whitespace
import com.github.ajalt.mordant.rendering.Widget
import com.github.ajalt.mordant.table.Borders
import com.github.ajalt.mordant.table.grid
import com.github.ajalt.mordant.table.table
import com.github.ajalt.mordant.terminal.ConversionResult
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.widgets.Text

import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.GrabConsoleToken
import hydraulic.app.printables.PatternStyledTerminalText
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.fancy
import hydraulic.app.printables.Prompt
import hydraulic.app.printables.ReleaseConsoleToken
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.types.printables.Notice

import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import kotlin.io.path.isDirectory
import kotlin.io.path.isHidden

class TerminalPrintStream(
    target: PrintStream,
    private val terminal: Terminal,
    private val progressTracker: UIProgressTracker,
    /** Marks what this stream prints for the terminal's stderr. */
    private val stderr: Boolean = false
) : PrintStream(target) {

    /**
     * Returns null and any unrecognised object unchanged, so callers can still dispatch on the
     * original type.
     */
    private fun convert(obj: Any?): Any? {
        return when {
            obj == null -> obj
            obj is MimeTypedString && obj.mimeType() == "text/markdown" -> Markdown(obj.content().trim().toString())
            // Path is excluded because a Path is itself Iterable over its name parts and would
            // otherwise print as a list of segments.
            obj is Iterable<*> && obj !is Path -> if (terminal.fancy) {
                renderIterable(terminal, obj)
            } else obj.bulletedList()
            obj is PatternStyledTerminalText -> obj.call()
            obj is Notice -> {
                // A null colour, as Info has, leaves the text only bolded.
                fun TextColors?.colorAndBold(string: String): String {
                    return TextStyles.bold(this?.invoke(string) ?: string)
                }

                fun emojiOr(emoji: String, or: String) =
                    if (terminal.fancy) emoji else or

                val (icon, color) = when (obj) {
                    is Notice.Error -> emojiOr("❌", "Error: ") to TextColors.red
                    is Notice.Warning -> emojiOr("🔔", "Warning: ") to TextColors.yellow
                    is Notice.Info -> emojiOr("💬", "") to null
                }

                // Multi-line notices keep their line breaks, while single-line ones are allowed to
                // reflow.
                val usePre: Whitespace =
                    if (obj.contains('\n')) Whitespace.PRE_WRAP else Whitespace.NORMAL

                when {
                    terminal.fancy -> {
                        // A borderless table with no padding puts the icon in its own column, so
                        // wrapped message lines stay aligned after it.
                        table {
                            borderType = BorderType.BLANK
                            tableBorders = Borders.NONE
                            padding(0)
                            body {
                                row(
                                    Text(icon),
                                    when {
                                        obj.string is MimeTypedString -> Markdown(obj.toString().trim().toString())
                                        else -> {
                                            val string = obj.toString()
                                            val shortString = string.substringBefore('\n')
                                            // Finds where the headline ends. It looks first for ".
                                            // " in the first line, then for ": " before that
                                            // line's first period; -1 from both means there is no
                                            // headline.
                                            val prefix = shortString.indexOf(". ").let {
                                                if (it == -1)
                                                    shortString.substringBefore(".").indexOf(": ")
                                                else it
                                            }.takeIf { it != -1 }

                                            // Splits after the matched separator. For "Build
                                            // failed. See log", ". " is at 12, so short is "Build
                                            // failed. " (0..13) and long is "See log". Without a
                                            // separator the split falls at the first newline, and
                                            // failing that the whole text becomes the styled part.
                                            val (short, long) = prefix?.let {
                                                string.substring(0..it + 1) to string.substring(it + 2)
                                            } ?: string.indexOf('\n').takeIf { it != -1 }?.let {
                                                string.substringBefore('\n') + "\n" to string.substringAfter(
                                                    '\n',
                                                    ""
                                                )
                                            } ?: string to ""

                                            // Only the headline is coloured and bolded. Carriage
                                            // returns are stripped so CRLF text does not upset the
                                            // layout.
                                            Text((TextStyles.bold(color.colorAndBold(short)) + long).replace("\r", ""), whitespace = usePre)
                                        }
                                    }
                                )
                            }
                        }
                    }

                    else -> Text(icon + obj, whitespace = usePre)
                }
            }
            else -> obj
        }
    }

    /**
     * Builds a multi-column grid of the entries, styling file system paths like a directory
     * listing, or a grey placeholder when the iterable is empty.
     */
    private fun renderIterable(terminal: Terminal, list: Iterable<*>): Widget {
        data class Renderable(
            val text: String,
            val style: TextStyle? = null
        )

        val things = list.map {
            when (it) {
                is Path -> {
                    // Both file checks fall back to false when the file system query throws, for
                    // example when it does not support POSIX permissions.
                    val hidden = runCatching { it.isHidden() }.getOrDefault(false)
                    val executable =
                        runCatching {
                            Files.getPosixFilePermissions(
                                it,
                                LinkOption.NOFOLLOW_LINKS
                            ).contains(PosixFilePermission.OWNER_EXECUTE)
                        }.getOrDefault(
                            false
                        )
                    val directory = it.isDirectory()
                    val fileName = it.fileName.toString()
                    Renderable(
                        fileName,
                        TextStyle(
                            color = when {
                                // Directory wins over executable, so an executable directory is
                                // shown in blue.
                                directory -> TextColors.brightBlue
                                executable -> TextColors.brightGreen
                                else -> null
                            },
                            bold = directory,
                            dim = hidden
                        )
                    )
                }
                else -> Renderable(it.toString())
            }
        }
        if (things.isEmpty()) return Text(
            TextColors.gray("<empty>")
        )
        // Names starting with '.' come first (-2), then '-' (-1), then code points up to the high
        // surrogates by value. Anything higher gets Int.MAX_VALUE minus the code point, so it
        // sorts last, with larger code points ahead of smaller ones. Ties keep their input order
        // because sortedBy is stable.
        return things.sortedBy {
            // An empty name sorts as code point 0.
            when (val first = if (it.text.isEmpty()) 0 else it.text.codePointAt(0)) {
                '.'.code -> -2
                '-'.code -> -1
                in Character.MIN_CODE_POINT..Character.MAX_HIGH_SURROGATE.code -> first
                else -> Int.MAX_VALUE - first
            }
        }.map {
            // Entries too wide for the terminal are truncated with an ellipsis instead of
            // wrapping.
            Text(it.style?.invoke(it.text) ?: it.text, overflowWrap = OverflowWrap.ELLIPSES)
        }.let { widgets ->
            val maxWidth = widgets.maxOfOrNull { it.measure(terminal).min } ?: 0
            val actualMaxWidth =
                if (maxWidth > terminal.size.width) terminal.size.width else maxWidth
            // Packs the entries into rows, as many per row as fit the terminal width.
            grid {
                val iterator = widgets.iterator()
                while (iterator.hasNext()) {
                    var sofar = 0
                    row {
                        // The first cell of a row is always added, even when it is wider than the
                        // terminal. With width 80 and entries 10 wide, sofar steps 0, 12, … 72,
                        // and 72 + 10 is not below 80, so six entries fit per row.
                        while ((sofar == 0 || sofar + actualMaxWidth < terminal.size.width) && iterator.hasNext()) {
                            cell(iterator.next()) {
                                padding {
                                    right = 2
                                }
                            }
                            // Each cell takes its width plus its right padding.
                            sofar += actualMaxWidth + 2
                        }
                    }
                    sofar = 0
                }
            }
        }
    }

    /**
     * Control objects are checked before widgets and printables, so they act on the progress
     * tracker and print nothing themselves.
     */
    override fun print(obj: Any?) {
        when (val obj = convert(obj)) {
            is GrabConsoleToken -> progressTracker.suppressProgressTerminalIO()
            is ReleaseConsoleToken -> progressTracker.resumeProgressTerminalIO()
            is CloseUIProgress -> progressTracker.close()
            is UIProgress -> progressTracker.report(obj)
            is Prompt -> handlePrompt(obj)
            is Widget -> terminal.print(obj, stderr = stderr)
            is PrettyPrintable -> obj.print(terminal, this)
            is String -> print(obj)
            else -> terminal.print(obj, stderr = stderr)
        }
    }

    override fun print(s: String?) {
        // A string that ends with a newline goes through terminal.println, and any other string
        // through terminal.print.
        if (s?.endsWith('\n') == true) {
            terminal.println(s, stderr = stderr)
        } else {
            terminal.print(s, stderr = stderr)
        }
    }

    override fun print(b: Boolean) {
        terminal.print(b, stderr = stderr)
    }

    override fun print(c: Char) {
        terminal.print(c, stderr = stderr)
    }

    override fun print(i: Int) {
        terminal.print(i, stderr = stderr)
    }

    override fun print(l: Long) {
        terminal.print(l, stderr = stderr)
    }

    override fun print(f: Float) {
        terminal.print(f, stderr = stderr)
    }

    override fun print(d: Double) {
        terminal.print(d, stderr = stderr)
    }

    /**
     * Turned into a String first so the terminal prints the characters rather than the array
     * object.
     */
    override fun print(s: CharArray) {
        terminal.print(String(s), stderr = stderr)
    }

    override fun println() {
        terminal.println(stderr = stderr)
    }

    override fun println(x: Boolean) {
        terminal.println(x, stderr = stderr)
    }

    override fun println(x: Char) {
        terminal.println(x, stderr = stderr)
    }

    override fun println(x: Int) {
        terminal.println(x, stderr = stderr)
    }

    override fun println(x: Long) {
        terminal.println(x, stderr = stderr)
    }

    override fun println(x: Float) {
        terminal.println(x, stderr = stderr)
    }

    override fun println(x: Double) {
        terminal.println(x, stderr = stderr)
    }

    override fun println(x: CharArray) {
        terminal.println(String(x), stderr = stderr)
    }

    override fun println(x: String?) {
        terminal.println(x, stderr = stderr)
    }

    private fun handlePrompt(prompt: Prompt) {
        // Without interactive input the prompt is handed to its noTerminal path and no question is
        // asked.
        if (!terminal.terminalInfo.inputInteractive) {
            prompt.noTerminal()
            return
        }
        prompt.question?.let { println(it) }
        val got = object : com.github.ajalt.mordant.terminal.Prompt<String>(
            prompt.promptPrefix, terminal, prompt.default,
            hideInput = prompt.hideInput,
            promptSuffix = prompt.promptSuffix
        ) {
            // Maps the prompt's own validation Result to mordant's result type; a failure's
            // message, or a fixed text when it has none, becomes the Invalid reason.
            override fun convert(input: String): ConversionResult<String> {
                val result = prompt.validateResponse(input)
                return result.exceptionOrNull()?.let {
                    ConversionResult.Invalid(
                        it.message ?: "Failed to validate result"
                    )
                } ?: ConversionResult.Valid(result.getOrThrow())
            }
        }.ask()

        // Receives whatever ask() returned, which is the validated answer.
        prompt.handleResponse(got)
    }

    /**
     * Mirrors print(Any?) but has no String branch, so strings reach terminal.println directly and
     * always end the line.
     */
    override fun println(obj: Any?) {
        when (val obj = convert(obj)) {
            is GrabConsoleToken -> progressTracker.suppressProgressTerminalIO()
            is ReleaseConsoleToken -> progressTracker.resumeProgressTerminalIO()
            is CloseUIProgress -> progressTracker.close()
            is UIProgress -> progressTracker.report(obj)
            is Prompt -> handlePrompt(obj)
            is Widget -> terminal.println(obj, stderr = stderr)
            is PrettyPrintable -> obj.println(terminal, this)
            else -> terminal.println(obj, stderr = stderr)
        }
    }
}
