package hydraulic.app.printables

import com.github.ajalt.mordant.terminal.Terminal
import java.io.PrintStream

/**
 * Something that prints itself to the terminal in its own way. Where there is no terminal, its
 * plain [toString] is printed instead.
 */
interface PrettyPrintable {
    fun print(terminal: Terminal, stream: PrintStream)

    fun println(terminal: Terminal, stream: PrintStream) {
        print(terminal, stream)
        stream.println()
    }

    override fun toString(): String
}
