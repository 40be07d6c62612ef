/*
 * Holds the settings for one question to the user and leaves handling of the answer to subclasses.
 */
package hydraulic.app.printables

abstract class Prompt constructor(
        val question: Any?,
        val hideInput: Boolean = false,
        val promptPrefix: String = "",
        val promptSuffix: String = "❯ ",
        val default: String? = null,
        val validateResponse: (String) -> Result<String> = { Result.success(it) }
) {
    abstract fun handleResponse(response: String?)

    fun noTerminal() {
        throw NoTerminalException()
    }

    // noTerminal always throws NoTerminalException, so the empty string is never returned.
    override fun toString(): String = noTerminal().run { "" }
}
