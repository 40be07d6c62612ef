package hydraulic.app.impl

import dev.progress4j.api.ProgressReport

internal var mainReachedAtNanos = System.nanoTime()

fun secondsSinceMainWasReached(): Double = (System.nanoTime() - mainReachedAtNanos) / 1_000_000 / 1000.0

/**
 * The tracker that app code reports progress to. Each report goes to System.out wrapped in
 * [UIProgress], where the terminal hands it to the UI tracker.
 */
val globalProgressTracker = ProgressReport.Tracker { print(UIProgress(it)) }

/** Printed to System.out to close the UI tracker. */
object CloseUIProgress {
    override fun toString() = ""
}

fun closeGlobalProgressTracker() = print(CloseUIProgress)

/** The UI tracker of a stream that shows no progress. */
object IgnoreUIProgress : UIProgressTracker {
    override fun report(progress: ProgressReport) {}
    override fun suppressProgressTerminalIO() {}
    override fun resumeProgressTerminalIO() {}
    override fun close() {}
}
