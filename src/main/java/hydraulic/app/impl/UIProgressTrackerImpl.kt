/*
 * Forwards progress reports to one of three trackers picked at construction: an animated terminal
 * tracker when the terminal is fancy, a plain parallel-task tracker when stdout is for humans, or
 * one that ignores everything. Callers can nest suppress and resume calls to pause terminal
 * output, and a counter guarded by the lock tracks the nesting depth.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.terminal.Terminal
import dev.progress4j.api.ProgressReport
import dev.progress4j.terminal.TerminalProgressTracker
import dev.progress4j.utils.IgnoreProgress
import dev.progress4j.utils.PlainParallelTaskTracker
import dev.progress4j.utils.ProgressTrackerInvoker
import dev.progress4j.utils.ProgressTrackerResetter
import hydraulic.app.printables.fancy
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class UIProgressTrackerImpl(terminal: Terminal, stdOutIsForHumans: Boolean) : UIProgressTracker {
    private val lock = ReentrantLock()
    /**
     * Counts open suppressions; for example two suppress calls raise it to 2, only the first stops
     * the animation, and only the resume that brings it back to 0 restarts it.
     */
    private val suppressCounter = AtomicInteger()
    private var terminalTracker: TerminalProgressTracker? = null
    private val tracker: ProgressReport.Tracker

    override fun suppressProgressTerminalIO() {
        lock.withLock {
            if (suppressCounter.getAndIncrement() == 0) {
                terminalTracker?.stopAnimation()
            }
        }
    }

    override fun resumeProgressTerminalIO() {
        lock.withLock {
            val newCounter = suppressCounter.decrementAndGet()
            // Throws IllegalStateException when resume is called more times than suppress.
            check(newCounter >= 0)

            if (newCounter == 0) {
                terminalTracker?.resumeAnimation()
            }
        }
    }

    init {
        tracker = when {
            // The lock keeps a new tracker in step with a suppress or resume on another thread.
            terminal.fancy -> ProgressTrackerInvoker.wrap(ProgressTrackerResetter { lock.withLock {
                terminalTracker = TerminalProgressTracker(terminal)
                if (suppressCounter.get() > 0) {
                    terminalTracker!!.stopAnimation()
                }
                terminalTracker!!
            } })
            stdOutIsForHumans -> PlainParallelTaskTracker()
            else -> IgnoreProgress
        }
    }

    override fun report(progress: ProgressReport) {
        // Reports that arrive while suppressed are dropped, not queued for later.
        if (suppressCounter.get() == 0) {
            tracker.report(progress)
        }
    }

    /**
     * Only trackers that implement AutoCloseable are closed; the others need no cleanup here.
     */
    override fun close() {
        (tracker as? AutoCloseable)?.close()
    }
}
