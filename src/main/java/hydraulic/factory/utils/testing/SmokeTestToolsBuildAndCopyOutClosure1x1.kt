/*
 * Unpacks or copies one named artifact into the shell's current directory and returns that
 * directory, choosing how by the name's suffix: .zip and .msix are extracted, .deb is split into
 * its data and control trees, and anything else is copied as is.
 */
package hydraulic.factory.utils.testing

import hydraulic.shell.Shell
import hydraulic.utils.os.CurrentOperatingSystem
import java.nio.file.Path

internal class SmokeTestToolsBuildAndCopyOutClosure1x1(
    val name: String,
    val shell: Shell,
    val path: Path,
) : () -> Path {

    override fun invoke (): Path {
        when {
            name.endsWith(".zip") || name.endsWith(".msix") -> {
                // On Windows the archive is extracted through the shell's unzip; elsewhere the
                // unzip command is run instead.
                if (CurrentOperatingSystem.isRunningOnWindows()) {
                    shell.unzip(path, ".")
                }
                else {
                    shell<Unit>("unzip $path >log:debug")
                }
            }
            name.endsWith(".deb") -> {
                // Unpack the .deb and its data and control tarballs into a directory named after the package.
                val debDir = shell.cd(name.removeSuffix(".deb")) {
                    shell.unzip(path)

                    // single() throws unless exactly one data tarball matches.
                    val dataTar = shell.ls("data.tar*").single()

                    shell.unzip(dataTar, "data")
                    shell.chmod("data", "", "rwxr-xr-x", false)

                    val controlTar = shell.ls("control.tar*").single()

                    shell.unzip(controlTar, "control")
                    shell.chmod("control", "", "rwxr-xr-x", false)

                    // The cd block's result, this package directory, becomes debDir.
                    shell.dir()
                }
                shell.chmod(debDir, "", "rwxr-xr-x", false)
            }
            else -> shell.cp(path, shell.dir())
        }

        // Returns the current shell directory.
        return shell.dir()
    }
}
