package hydraulic.utils.error

/** An error caused by the user's input or environment, reported to them as it is. */
public class UserError(message: String, cause: Throwable? = null) : Exception(message, cause)
