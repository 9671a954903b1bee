/*
 * An exception carrying a message and an optional cause.
 */
package hydraulic.utils.error

public class UserError(message: String, cause: Throwable? = null) : Exception(message, cause)
