package hydraulic.app.impl

import dev.progress4j.api.ProgressReport

/**
 * Wraps a progress report, delegating everything to it except [toString],
 * which renders as an empty string.
 */
class UIProgress(
    progress: ProgressReport
) : ProgressReport by progress {
    /**
     * An empty string keeps the report out of any text that prints or interpolates it.
     */
    override fun toString(): String {
        return ""
    }
}
