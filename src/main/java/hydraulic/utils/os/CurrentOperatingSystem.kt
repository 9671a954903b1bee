/*
 * Detects Windows by checking whether the os.name property starts with "Windows".
 */
package hydraulic.utils.os

public object CurrentOperatingSystem {
    public fun isRunningOnWindows(): Boolean = System.getProperty("os.name").startsWith("Windows")
}
