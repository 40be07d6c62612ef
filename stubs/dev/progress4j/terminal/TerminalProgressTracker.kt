// Stand-in for progress4j's terminal tracker, which no registry serves: draws with mordant's animations.
package dev.progress4j.terminal

import com.github.ajalt.mordant.animation.textAnimation
import com.github.ajalt.mordant.terminal.Terminal
import dev.progress4j.api.ProgressReport

/** Draws the latest report as one live line at the bottom of the terminal. */
class TerminalProgressTracker(terminal: Terminal) : ProgressReport.Tracker, AutoCloseable {
    private val animation = terminal.textAnimation<ProgressReport> { progress ->
        val filled = (BAR_WIDTH * progress.completed / progress.expected.coerceAtLeast(1)).toInt().coerceIn(0, BAR_WIDTH)
        "${progress.message ?: ""} [${"#".repeat(filled)}${" ".repeat(BAR_WIDTH - filled)}] ${progress.completed}/${progress.expected}"
    }
    private var latest: ProgressReport? = null
    private var animating = true

    @Synchronized
    override fun report(progress: ProgressReport) {
        latest = progress
        if (animating) animation.update(progress)
    }

    /** Clears the line and draws nothing until [resumeAnimation]. */
    @Synchronized
    fun stopAnimation() {
        animating = false
        animation.clear()
    }

    @Synchronized
    fun resumeAnimation() {
        animating = true
        latest?.let(animation::update)
    }

    /** Leaves the last line drawn as it is. */
    @Synchronized
    override fun close() {
        animating = false
        animation.stop()
    }

    private companion object {
        const val BAR_WIDTH = 30
    }
}
