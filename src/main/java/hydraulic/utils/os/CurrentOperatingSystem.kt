/*
 * Tells Windows apart by the prefix of the os.name system property.
 */
package hydraulic.utils.os

object CurrentOperatingSystem {
    @JvmStatic
    fun isRunningOnWindows() = System.getProperty("os.name").startsWith("Windows")
}
