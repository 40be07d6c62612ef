package hydraulic.app.impl

import dev.progress4j.api.ProgressReport

/**
 * A progress tracker whose terminal output can be paused and resumed around
 * other output written to System.out/System.err.
 */
interface UIProgressTracker : ProgressReport.Tracker, AutoCloseable {
    /**
     * Stops this tracker from writing progress to the terminal.
     */
    fun suppressProgressTerminalIO()

    /**
     * Resumes terminal output after [suppressProgressTerminalIO] has been called.
     */
    fun resumeProgressTerminalIO()
}
