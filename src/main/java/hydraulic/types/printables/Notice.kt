package hydraulic.types.printables

/**
 * Text printed as a notice: an error, a warning or information. Its [string] is the text it was
 * made from, so a MimeTypedString stays one.
 */
sealed class Notice(val string: CharSequence) : CharSequence by string {
    class Error(string: CharSequence) : Notice(string)
    class Warning(string: CharSequence) : Notice(string)
    class Info(string: CharSequence) : Notice(string)

    override fun toString() = string.toString()
}
