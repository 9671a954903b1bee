/*
 * Exercises DownloadTask through getResult against a local HTTP server, data URLs and zip URLs.
 * Each fetch returns the result file's name and text, sending User-Agent "tool/1" from Build and
 * an X-Key header.
 */
package hydraulic.factory.tasks.std

import com.sun.net.httpserver.HttpServer
import hydraulic.factory.builds.Build
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Path
import java.util.zip.*
import kotlin.io.path.*
import kotlin.test.*

class DownloadTaskTest {
    @TempDir
    lateinit var dir: Path

    private fun fetch(url: String, vararg mirrors: String) =
        DownloadTask(Build("tool/1", dir), URI(url), mirrors.map(::URI), true, mapOf("X-Key" to "k"))
            .getResult().let { "${it.name}:${it.readText()}" }

    @Test
    fun httpWithHashMirrorsAndCache() {
        val requests = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            requests += "${it.requestURI} ${it.requestHeaders["User-Agent"]} ${it.requestHeaders["X-Key"]}"
            // Paths under /missing/ get a 404, which lets a later mirror answer instead.
            val found = !it.requestURI.path.startsWith("/missing/")
            it.sendResponseHeaders(if (found) 200 else 404, if (found) 2 else -1)
            it.responseBody.use { body -> if (found) body.write("hi".toByteArray()) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val hi = "$base/a/hi#8f434346648f6b96df89dda901c5176b10a6d83961dd3c1ac88b59b2dc327aa4"
        // Fetching twice yields only one recorded request, so the second result comes from the
        // cache; a mismatched fragment such as "#00" fails with UserError.
        assertEquals(listOf("hi:hi", "hi:hi"), listOf(fetch(hi), fetch(hi)))
        assertEquals(listOf("/a/hi [tool/1] [k]"), requests)
        assertFailsWith<UserError> { fetch("$base/b/hi#00") }
        assertEquals("x:hi", fetch("$base/missing/x", "$base/c/x"))
        // An unreachable mirror on port 1 leaves no working source, which gives UserError.
        assertFailsWith<UserError> { fetch("$base/missing/y", "http://127.0.0.1:1/y") }
        server.stop(0)
    }

    @Test
    fun dataAndZipUrls() {
        // A data URL's result is named "data" and holds the decoded payload; invalid base64 raises
        // UserError.
        assertEquals("data:hello", fetch("data:aGVsbG8"))
        assertFailsWith<UserError> { fetch("data:!!") }
        val zip = dir / "x.zip"
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("d/e")); it.write("e".toByteArray()) }
        // A zip URL picks entry d/e from the archive, and the result takes the entry's name.
        assertEquals("e:e", fetch("zip:${zip.toUri()}!/d/e"))
    }
}
