/*
 * Checks that SmokeTestToolsBuildAndCopyOutClosure1x1 extracts a zip, unpacks a deb into data and
 * control folders named after it, copies other files, and returns the output directory each time.
 */
package hydraulic.factory.utils.testing

import hydraulic.shell.Shell
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.function.Consumer
import java.util.zip.*
import kotlin.io.path.*
import kotlin.test.*

class SmokeTestToolsBuildAndCopyOutClosure1x1Test {
    @TempDir
    lateinit var dir: Path

    @Test
    fun unpacksZipAndDebAndCopiesOthers() {
        val zip = dir / "a.zip"
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("z")); it.write("zip".toByteArray()) }
        (dir / "t/DEBIAN/control").createParentDirectories().writeText("Package: a\nVersion: 1\nArchitecture: all\n")
        (dir / "t/f").apply { writeText("deb") }.toFile().setExecutable(true)
        val deb = dir / "a.deb"
        // Needs dpkg-deb on the PATH; the tree's executable file f tests that its mode survives
        // unpacking.
        assertEquals(0, ProcessBuilder("dpkg-deb", "-b", "${dir / "t"}", "$deb").start().waitFor())
        val out = (dir / "out").createDirectories()
        for (file in listOf(zip, deb, (dir / "b.txt").apply { writeText("txt") })) {
            assertEquals(out, SmokeTestToolsBuildAndCopyOutClosure1x1(file.name, Shell(out, Consumer {}), file)())
        }
        // The first line of each path shows which input it came from.
        val texts = listOf("z", "a/data/f", "b.txt", "a/control/control").map { (out / it).readLines()[0] }
        assertEquals(listOf("zip", "deb", "txt", "Package: a"), texts)
        assertTrue((out / "a/data/f").isExecutable())
        // Rewriting the zip with the entry "../up" checks that unzip rejects paths that escape the
        // target.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("../up")) }
        assertFailsWith<IllegalArgumentException> { Shell(out, Consumer {}).unzip(zip) }
    }
}
