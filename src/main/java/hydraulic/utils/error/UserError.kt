package hydraulic.utils.error

/** A mistake of the user's. Only [prettyMessage] is shown, without a stack trace. */
class UserError(val prettyMessage: CharSequence) : Exception(prettyMessage.toString())
