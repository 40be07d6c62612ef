/*
 * Wraps text together with regex-to-style rules. Read as a CharSequence or through toString it
 * gives the plain text. call() returns a copy in which the chosen capture group of each match is
 * wrapped in its TextStyle.
 */
package hydraulic.app.printables

import com.github.ajalt.mordant.rendering.TextStyle
import hydraulic.kotlin.utils.text.replaceGroupMatch
import java.util.concurrent.Callable
import java.util.regex.Pattern

class PatternStyledTerminalText @JvmOverloads constructor(private val  text: CharSequence, styles: Map<Pattern, Set<MatchStyling>> = emptyMap())
    : CharSequence by text, Callable<String> {
    /**
     * Copies the caller's map, so later changes to that map do not alter this text's styling.
     */
    val styles: Map<Pattern, Set<MatchStyling>> = styles.toMutableMap()

    constructor(text: CharSequence, pattern: Pattern, style: MatchStyling) : this(text, mapOf(pattern to setOf(style)))
    constructor(text: CharSequence, pattern: Pattern, styles: Set<MatchStyling>) : this(text, mapOf(pattern to styles))

    data class MatchStyling(val groupIndex: Int, val style: TextStyle)

    override fun call(): String {
        // Each style runs on the output of the one before, so later patterns match against text
        // that earlier passes have already styled.
        var text: CharSequence = this
        styles.forEach { (pattern, styles) ->
            val matchRegex = pattern.toRegex()
            styles.forEach {
                text = matchRegex.replaceGroupMatch(text, it.groupIndex) { str -> it.style.invoke(str) }
            }
        }
        return text.toString()
    }

    override fun toString(): String = text.toString()
}
