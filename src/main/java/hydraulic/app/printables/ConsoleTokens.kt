package hydraulic.app.printables

/** Thrown where a question needs an answer and no interactive terminal is there to give one. */
class NoTerminalException : RuntimeException("No interactive terminal is available.")

/**
 * Printed to System.out by whatever takes the whole screen for a while, such as the pager, to
 * pause the progress line. Prints as nothing where System.out is not a terminal.
 */
object GrabConsoleToken {
    override fun toString() = ""
}

/** Printed after [GrabConsoleToken] once the screen is free again. */
object ReleaseConsoleToken {
    override fun toString() = ""
}
