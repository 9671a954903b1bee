package hydraulic.app.printables

public object PrintUtils {
    /** Prints [message] as a warning on stderr. */
    public fun printWarning(message: String) {
        System.err.println("Warning: $message")
    }
}
