/*
 * Writes warnings to standard error, prefixed with "Warning: ".
 */
package hydraulic.app.printables

public object PrintUtils {
    public fun printWarning(message: String) {
        System.err.println("Warning: $message")
    }
}
