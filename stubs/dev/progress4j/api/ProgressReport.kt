// Stand-in for the progress4j API, which no registry serves: only what this project calls.
package dev.progress4j.api

/** How far a task has got: [completed] of [expected] units, described by [message]. */
interface ProgressReport {
    val message: CharSequence?
    val completed: Long
    val expected: Long

    /** Receives the reports of running tasks. */
    fun interface Tracker {
        fun report(progress: ProgressReport)
    }

    companion object {
        fun create(message: CharSequence?, expected: Long, completed: Long): ProgressReport =
            SimpleProgressReport(message, completed, expected)
    }
}

private data class SimpleProgressReport(
    override val message: CharSequence?,
    override val completed: Long,
    override val expected: Long
) : ProgressReport
