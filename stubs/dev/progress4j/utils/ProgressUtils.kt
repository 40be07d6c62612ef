// Stand-ins for progress4j's utilities, which no registry serves: only what this project calls.
package dev.progress4j.utils

import dev.progress4j.api.ProgressReport

private val ProgressReport.isComplete get() = completed >= expected

/** Drops every report. */
object IgnoreProgress : ProgressReport.Tracker {
    override fun report(progress: ProgressReport) {}
}

/** For terminals without cursor control: one plain line as a task starts, and one as it finishes. */
class PlainParallelTaskTracker : ProgressReport.Tracker, AutoCloseable {
    private val running = mutableSetOf<String>()

    @Synchronized
    override fun report(progress: ProgressReport) {
        val task = progress.message?.toString() ?: "Working"
        if (running.add(task)) println("$task ...")
        if (progress.isComplete && running.remove(task)) println("$task: done")
    }

    @Synchronized
    override fun close() = running.clear()
}

/** Makes a tracker from [factory] for each task, and closes it once that task completes. */
class ProgressTrackerResetter(private val factory: () -> ProgressReport.Tracker) : ProgressReport.Tracker, AutoCloseable {
    private var current: ProgressReport.Tracker? = null

    override fun report(progress: ProgressReport) {
        (current ?: factory().also { current = it }).report(progress)
        if (progress.isComplete) close()
    }

    override fun close() {
        (current as? AutoCloseable)?.close()
        current = null
    }
}

object ProgressTrackerInvoker {
    /** Hands reports from any thread on to [tracker] one at a time. Closing the result closes [tracker]. */
    fun wrap(tracker: ProgressReport.Tracker): ProgressReport.Tracker = object : ProgressReport.Tracker, AutoCloseable {
        @Synchronized
        override fun report(progress: ProgressReport) = tracker.report(progress)

        @Synchronized
        override fun close() {
            (tracker as? AutoCloseable)?.close()
        }
    }
}
