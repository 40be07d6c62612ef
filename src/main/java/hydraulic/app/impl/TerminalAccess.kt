/*
 * Sets up process-wide terminal output once. It builds a Mordant terminal with custom markdown
 * code styles, whose print requests go to the original System.out and System.err. It then replaces
 * both standard streams with TerminalPrintStream wrappers bound to that terminal: stdout gets a
 * progress tracker and stderr gets IgnoreUIProgress.
 */
package hydraulic.app.impl

import com.github.ajalt.colormath.model.RGB
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.Theme
import com.github.ajalt.mordant.terminal.Terminal

import hydraulic.app.printables.fancy

import java.util.concurrent.atomic.AtomicBoolean

private val initialized = AtomicBoolean()

fun initializeTerminalAccess(
    stdOutIsForHumans: Boolean,
) {
    // Only the first call does anything; later calls return at once, so the streams are never
    // wrapped twice.
    if (initialized.getAndSet(true)) {
        return
    }
    val terminal = Terminal(
        theme = Theme {
            styles["markdown.code.span"] = TextStyle(color = RGB("#002080"), bold = true)
            styles["markdown.code.block"] = TextStyle(color = RGB("#002080"))
        },
        terminalInterface = RedirectingTerminalInterface(
            System.out,
            System.err,
            Terminal().terminalInterface
        )
    )

    // Query the real terminal size up front when output is fancy.
    if (terminal.fancy) {
        terminal.updateSize()
    }

    val progressTracker = UIProgressTrackerImpl(terminal, stdOutIsForHumans)
    System.setOut(
        TerminalPrintStream(
            System.out,
            terminal,
            progressTracker
        )
    )

    System.setErr(
        TerminalPrintStream(
            System.err,
            terminal,
            IgnoreUIProgress,
            stderr = true
        )
    )
}
