/*
 * Fetches one file into the shell's working directory and checks it. A data: URL is Base64-decoded
 * into a file named data. A jar: or zip: URL is streamed through a URL connection with progress
 * reporting, and any other URL goes to the shell's wget. The main URL and the mirrors are tried in
 * order, or shuffled unless tryInOrder is set. HTTP or IO failures move on to the next candidate,
 * and only a failure on the last candidate becomes a UserError. After a download, a URL fragment
 * is treated as the expected SHA-256 of the file.
 */
package hydraulic.factory.tasks.std

import hydraulic.app.printables.PrintUtils
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.getSingleEntry
import hydraulic.kotlin.utils.text.truncate
import hydraulic.progress.ProgressReport
import hydraulic.progress.indeterminate
import hydraulic.progress.withProgress
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.io.IOException
import java.net.URI
import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.outputStream
import kotlin.io.path.writeBytes

/**
 * Downloads a single file.
 *
 * The [result] is the downloaded file.
 */
public class DownloadTask(
    build: Build,
    public val url: URI,
    public val mirrors: List<URI> = emptyList(),
    public val tryInOrder: Boolean = false,
    public val httpHeaders: Map<String, String> = emptyMap(),
) : CachedTreeTask(build, currentVersion = 1) {

    private val isDataURL = url.scheme == "data"

    override val usesNetwork: Boolean get() = true

    private val userAgent = build.buildToolName

    private val fileName
        get() = if (url.scheme == "jar" || url.scheme == "zip") {
            // Takes the last path segment of the archive entry without its query, e.g.
            // "file:/a/b.jar!/lib/x.txt?v=1" gives "lib/x.txt?v=1", then "x.txt?v=1", then
            // "x.txt".
            url.schemeSpecificPart.substringAfterLast("!/")
                .split('/').last()
                .substringBeforeLast('?')
        } else {
            // Opaque URIs have a null path, so they are rejected here; data: URLs never reach this
            // because the display strings avoid fileName for them.
            url.path
                ?.substringAfterLast('/')
                ?: throw UserError("Malformed URL $url")
        }

    override val taskDisplayName: String
        get() = if (isDataURL) "Write Base64 to disk" else "Download $fileName"

    /**
     * The whole URL, including any hash fragment, keys the cache, so changing the expected hash
     * gives a new cache entry.
     */
    override val cacheKey: String
        get() = url.toString()

    override val progressReportBase: Progress get() = ProgressReport(if (isDataURL) "Writing Base64 to disk" else "Downloading $fileName")

    override fun build(shell: Shell) {
        if (isDataURL) {
            val data = try {
                // Uses the URL-safe Base64 alphabet, so input written with '+' or '/' fails and is
                // reported with a truncated URL.
                Base64.getUrlDecoder().decode(url.schemeSpecificPart)
            } catch (e: IllegalArgumentException) {
                throw UserError("URL is not valid base64: ${truncate(url.toString(), 20)}", e)
            }
            with(shell) { dir().div("data") }.writeBytes(data)
            return
        }

        val output = download(shell)

        url.fragment?.let { expectedFragment ->
            val actualHash = shell.sha256(output)
            // Text after the first ';' is ignored, e.g. "ABC123;x" is compared as "abc123"; both
            // sides are lowercased, so hex case does not matter.
            val expectedHashPart = expectedFragment.lowercase().substringBefore(';')
            if (expectedHashPart != actualHash.lowercase()) {
                throw UserError("Hash mismatch for $url - expected $expectedHashPart but got $actualHash. The presence of the hash indicates that this file wasn't expected to change, so you should investigate carefully to rule out a compromised server.")
            }
        }
    }

    private fun download(shell: Shell): Path {
        val allUrls = (listOf(url) + mirrors).let {
            if (tryInOrder) it else it.shuffled()
        }

        allUrls.forEach { url: URI ->
            fun returnOrRetryOnFail(body: () -> Path): Path? {
                try {
                    return body()
                } catch (e: Exception) {
                    when (e) {
                        is Shell.HttpException, is IOException -> {
                            // The last candidate's failure is fatal; earlier failures warn and
                            // return null, which lets forEach move to the next candidate.
                            if (url == allUrls.last()) {
                                throw UserError("Download failed for $url", e)
                            }
                            PrintUtils.printWarning("Download failed, retrying with an alternative URL: $url")

                            return null
                        }

                        else -> throw e
                    }
                }
            }

            if (url.scheme == "jar" || url.scheme == "zip") {
                returnOrRetryOnFail {
                    val jarUrl = if (url.scheme == "jar") {
                        url.toURL()
                    } else
                        URI("jar:" + url.toString().removePrefix("zip:")).toURL()

                    val output = with(shell) { dir().div(fileName) }

                    output.outputStream().buffered().use { o ->
                        val connection = jarUrl.openConnection()
                        // Reading the content length opens the connection, so it runs under an
                        // indeterminate progress step; the JDK returns -1 if the size is unknown.
                        val totalSize = indeterminate(shell.progressTracker, "Connecting") {
                            connection.contentLengthLong
                        }

                        connection.getInputStream()
                            .buffered()
                            .withProgress(shell.progressTracker, ProgressReport(null, totalSize))
                            .use { input ->
                                input.transferTo(o)
                            }
                    }

                    output
                }?.let { return it }
            } else {
                // Normal case (not a jar: URL)
                returnOrRetryOnFail {
                    // Forward progress to the current tracker without the message.
                    val currentTracker = shell.progressTracker
                    // Replaces the shell's tracker so wget's reports reach the outer tracker
                    // without their own message, leaving the task's "Downloading" text in place.
                    shell.trackProgressWith { report ->
                        currentTracker.accept(report.immutableReport().withMessage(null))
                    }
                    shell.wgetOptions.userAgent = userAgent
                    for ((k, v) in httpHeaders) {
                        shell.wgetOptions.headers[k] = v
                    }

                    shell.wget(url, shell.dir())
                }?.let { return it }
            }
        }

        // Each candidate either returns a path or, being last, throws, and the list always holds
        // url, so the loop never falls through.
        error("Unreachable")
    }

    /**
     * The task's output directory holds exactly the one written file, which is returned as the
     * result.
     */
    override fun getResult(): Path = super.getResult().getSingleEntry()

    public companion object {
        /** URL schemes this task can fetch. */
        @JvmStatic
        public val supportedProtocols: Set<String> = setOf("http", "https", "data", "jar", "zip")
    }
}
