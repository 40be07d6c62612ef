/*
 * Console helpers that print info, warning and error notices and also log them. They also show a
 * warning only once and pass it to hooks, ask the user a question through a Prompt, and decide
 * whether a terminal can show rich output.
 */
@file:JvmName("PrintUtils")

package hydraulic.app.printables

import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.types.printables.Notice
import hydraulic.utils.os.CurrentOperatingSystem
import java.util.Collections
import java.util.HashSet
import org.tinylog.kotlin.Logger

/**
 * Hooks run after the warning is printed, and only for warnings that warnOnce has not seen before.
 */
val globalWarningHooks = mutableListOf<(CharSequence) -> Unit>()
/**
 * Keyed on the message string, so equal text from different CharSequence types counts as a repeat;
 * synchronized so concurrent adds stay atomic.
 */
private val warnedAlready = Collections.synchronizedSet(HashSet<String>())
private val oldWindowsTerminal = // Windows console outside of Windows Terminal
        CurrentOperatingSystem.isRunningOnWindows() && System.getenv("WT_SESSION") == null

fun printInfo(message: CharSequence) {
    println(Notice.Info(message))
    Logger.info(message)
}

fun printWarning(message: CharSequence) {
    println(Notice.Warning(message))
    Logger.warn(message)
}

@JvmOverloads
fun printError(message: CharSequence, throwable: Throwable? = null) {
    // Errors go to stderr, while info and warnings go to stdout.
    System.err.println(Notice.Error(message))
    if (throwable != null) {
        Logger.error(throwable, message.toString())
    } else {
        Logger.error(message)
    }
}

fun warnOnce(message: CharSequence) {
    if (warnedAlready.add(message.toString())) {
        printWarning(message)
        globalWarningHooks.forEach { it(message) }
    }
}

fun prompt(
    question: Any? = null,
    hideInput: Boolean = false,
    promptPrefix: String = "",
    promptSuffix: String = "❯ ",
    default: String? = null,
    validateResponse: (String) -> Result<String> = { Result.success(it) }
): String? {
    // Only handleResponse sets this; if it is not called while the prompt prints, null is
    // returned.
    var result: String? = null
    val prompt = object : Prompt(question, hideInput, promptPrefix, promptSuffix, default, validateResponse) {
        override fun handleResponse(response: String?) {
            result = response
        }
    }
    print(prompt)
    return result
}

val Terminal.fancy: Boolean
    get() = !oldWindowsTerminal && terminalInfo.outputInteractive
