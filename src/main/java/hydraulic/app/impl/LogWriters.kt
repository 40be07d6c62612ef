package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyles
import org.tinylog.Level
import org.tinylog.core.LogEntry
import org.tinylog.writers.AbstractFormatPatternWriter
import org.tinylog.writers.RollingFileWriter
import org.tinylog.writers.Writer

/**
 * tinylog's `rolling file` writer, writing the user's home directory as `~` so that a log sent as a
 * crash report does not carry the user's name. An exception is written as part of its message, so
 * that it is redacted too.
 */
class RedactingRollingFileWriter private constructor(private val file: RollingFileWriter) : Writer by file {
    constructor(properties: Map<String, String>) : this(RollingFileWriter(properties))

    private val home = System.getProperty("user.home")

    override fun write(logEntry: LogEntry) = with(logEntry) {
        val text = listOfNotNull(message, exception?.stackTraceToString()?.trimEnd()).joinToString("\n")
        file.write(LogEntry(timestamp, thread, context, className, methodName, fileName, lineNumber, tag, level, text.replace(home, "~"), null))
    }
}

/** Writes each entry to System.err, coloured by its level. */
class ColoredConsoleWriter(properties: Map<String, String>) : AbstractFormatPatternWriter(properties) {
    override fun write(logEntry: LogEntry) {
        val style = when (logEntry.level) {
            Level.ERROR -> TextColors.red
            Level.WARN -> TextColors.yellow
            Level.INFO -> TextColors.brightBlue
            Level.DEBUG -> TextColors.gray
            else -> TextColors.gray + TextStyles.dim
        }
        System.err.println(style(render(logEntry).trimEnd()))
    }

    override fun flush() = System.err.flush()

    override fun close() {}
}
