/*
 * Builds a directory once and reuses it from the build's cache afterwards. getResult names the
 * cache entry from currentVersion and cacheKey. When that entry is missing, it reports
 * progressReportBase and runs the subclass's build in a fresh temporary directory under cacheDir.
 * It then moves that directory into place, so a failed build leaves no entry behind.
 */
package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.Build
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/** A task whose result is a directory that [build] fills once and the build's cache keeps by [cacheKey]. */
public abstract class CachedTreeTask(protected val build: Build, public val currentVersion: Int) {
    public open val usesNetwork: Boolean get() = false
    public abstract val taskDisplayName: String
    public abstract val cacheKey: String
    public abstract val progressReportBase: Progress

    public abstract fun build(shell: Shell)

    public open fun getResult(): Path {
        // A name-based UUID of, for example, "2:k" always gives the same directory name, so
        // raising currentVersion leaves earlier entries unused.
        val result = build.cacheDir.resolve(UUID.nameUUIDFromBytes("$currentVersion:$cacheKey".toByteArray()).toString())
        if (Files.notExists(result)) {
            build.progressTracker.accept(progressReportBase)
            val temp = Files.createTempDirectory(Files.createDirectories(build.cacheDir), "tmp")
            try {
                build(Shell(temp, build.progressTracker))
                Files.move(temp, result)
            } finally {
                temp.toFile().deleteRecursively()
            }
        }
        return result
    }
}
