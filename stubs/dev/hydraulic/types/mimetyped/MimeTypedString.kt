// Stand-in for the hydraulic types library, which no registry serves: only what this project calls.
package dev.hydraulic.types.mimetyped

/** Text together with the MIME type that says how to read it. */
class MimeTypedString(private val mimeType: String, private val content: CharSequence) : CharSequence by content {
    fun mimeType() = mimeType
    fun content() = content
    override fun toString() = content.toString()

    companion object {
        @JvmStatic
        fun markdown(text: CharSequence) = MimeTypedString("text/markdown", text)
    }
}
