package hydraulic.kotlin.utils.text

/** [text] with the given group of every match replaced by what [replacement] makes of it. */
fun Regex.replaceGroupMatch(text: CharSequence, groupIndex: Int, replacement: (String) -> CharSequence): String =
    buildString {
        var end = 0
        for (match in findAll(text)) {
            val group = match.groups[groupIndex] ?: continue
            append(text, end, group.range.first)
            append(replacement(group.value))
            end = group.range.last + 1
        }
        append(text, end, text.length)
    }

enum class CasingStyle {
    /** Words separated by spaces, each starting upper case: "NoSuchFile" gives "No Such File". */
    NATURAL_TITLE_CASE
}

/** Converts a class-name-like word, such as "NoSuchFile" or "IO", to [style]. */
fun String.toCasingStyle(style: CasingStyle): String {
    require(matches(Regex("[A-Za-z][A-Za-z0-9]*"))) { "'$this' is not a class-name-like word" }
    return when (style) {
        // Splits before an upper case letter that follows a lower case one or a digit, and before
        // the last letter of an acronym that starts a new word, as in "IOError".
        CasingStyle.NATURAL_TITLE_CASE -> split(Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])"))
            .joinToString(" ") { word -> word.replaceFirstChar { it.uppercaseChar() } }
    }
}

/** One "• item" line per element. */
fun Iterable<*>.bulletedList(): String = joinToString("\n") { "• $it" }
