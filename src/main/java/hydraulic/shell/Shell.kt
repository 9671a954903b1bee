/*
 * Runs build steps against a working directory: downloads, copies, permission changes, archive
 * extraction and external commands. Relative names resolve against dir, which cd swaps for the
 * length of a block. wget applies wgetOptions and reports the bytes it copies to progressTracker,
 * which trackProgressWith can replace.
 */
package hydraulic.shell

import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.types.progress.Progress
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.compressors.CompressorException
import org.apache.commons.compress.compressors.CompressorStreamFactory
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.HexFormat
import java.util.function.Consumer
import kotlin.io.path.createDirectories
import kotlin.io.path.createParentDirectories
import kotlin.io.path.inputStream

public class Shell(private var dir: Path, public var progressTracker: Consumer<Progress>) {
    public class HttpException(public val status: Int) : Exception("HTTP status $status")

    public class WgetOptions {
        public var userAgent: String? = null
        public val headers: MutableMap<String, String> = mutableMapOf()
    }

    public val wgetOptions: WgetOptions = WgetOptions()

    public fun dir(): Path = dir

    public operator fun Path.div(name: String): Path = resolve(name)

    public fun trackProgressWith(tracker: Consumer<Progress>) {
        progressTracker = tracker
    }

    public fun sha256(file: Path): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)))

    /** GETs [url] into a file in [into] named after its last path segment. */
    public fun wget(url: URI, into: Path): Path {
        val connection = url.toURL().openConnection() as HttpURLConnection
        wgetOptions.userAgent?.let { connection.setRequestProperty("User-Agent", it) }
        wgetOptions.headers.forEach(connection::setRequestProperty)
        // Any final status other than 200 throws HttpException before a file is created.
        if (connection.responseCode != 200) throw HttpException(connection.responseCode)
        // A URL path "/a/hi" saves to into/hi; Files.copy throws if that file already exists.
        val file = into / url.path.substringAfterLast('/')
        // The content length is -1 when the server sends none, which ProgressReport treats as an
        // unknown total.
        connection.inputStream.withProgress(progressTracker, ProgressReport(null, connection.contentLengthLong))
            .use { Files.copy(it, file) }
        return file
    }

    public fun <T> cd(name: String, block: () -> T): T {
        val previous = dir
        // Creates the subdirectory if needed; the finally restores the old dir even when block
        // throws, so nested cd calls unwind in order.
        dir = (dir / name).createDirectories()
        return try { block() } finally { dir = previous }
    }

    public fun ls(glob: String): List<Path> = Files.newDirectoryStream(dir, glob).use { it.toList() }

    public fun cp(file: Path, into: Path): Path = Files.copy(file, into / file.fileName.toString())

    public fun chmod(path: String, glob: String, permissions: String, recursive: Boolean): Unit =
        chmod(dir / path, glob, permissions, recursive)

    /** Sets [permissions] on [path], and below it when [recursive], where the name matches [glob] ("" for any). */
    public fun chmod(path: Path, glob: String, permissions: String, recursive: Boolean) {
        // The matcher sees only the file name, so a glob like "*.sh" matches at any depth, and an
        // empty glob matches every name.
        val matcher = path.fileSystem.getPathMatcher("glob:" + glob.ifEmpty { "*" })
        // Files.walk includes path itself, so the top entry is also changed when its name matches.
        for (file in if (recursive) Files.walk(path).use { it.toList() } else listOf(path)) {
            if (matcher.matches(file.fileName)) Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(permissions))
        }
    }

    /** Extracts a zip, ar or tar archive, plain or compressed, into [into]. */
    public fun unzip(archive: Path, into: String = ".") {
        val target = (dir / into).createDirectories().toRealPath()
        BufferedInputStream(archive.inputStream()).use { raw ->
            val input = try {
                // Detecting compression peeks at the stream, which needs BufferedInputStream's
                // mark support; uncompressed input throws CompressorException and is read raw.
                BufferedInputStream(CompressorStreamFactory().createCompressorInputStream(raw))
            } catch (e: CompressorException) {
                raw
            }
            ArchiveStreamFactory().createArchiveInputStream<ArchiveInputStream<*>>(input).use { entries ->
                while (true) {
                    val entry = entries.nextEntry ?: break
                    val out = (target / entry.name).normalize()
                    // An entry such as "../up" normalizes to a path outside target and fails with
                    // IllegalArgumentException, possibly after earlier entries were already
                    // written.
                    require(out.startsWith(target)) { "${entry.name} is outside $into" }
                    if (entry.isDirectory) out.createDirectories() else Files.copy(entries, out.createParentDirectories())
                    // Binary 001000000 is the owner execute bit of the tar mode; when it is set,
                    // the file becomes executable for all users.
                    if (entry is TarArchiveEntry && entry.mode and 0b001_000_000 != 0) out.toFile().setExecutable(true, false)
                }
            }
        }
    }

    /** Runs [command] (split on spaces); a word `>log:LEVEL` sends its output to the log at that level. */
    public operator fun <T> invoke(command: String): T {
        // For "make all >log:info" the process gets [make, all] and its output goes to the log at
        // INFO; an unknown level name throws.
        val (logWords, words) = command.split(' ').partition { it.startsWith(">log:") }
        val process = ProcessBuilder(words).directory(dir.toFile()).redirectErrorStream(true).start()
        // Merging stderr and reading to the end before waitFor keeps a chatty process from
        // stalling on a full pipe.
        val output = process.inputStream.bufferedReader().readText()
        logWords.firstOrNull()?.let {
            System.getLogger(Shell::class.java.name).log(System.Logger.Level.valueOf(it.substring(5).uppercase()), output)
        } ?: print(output)
        check(process.waitFor() == 0) { "Command failed: $command" }
        @Suppress("UNCHECKED_CAST")
        return Unit as T
    }
}
