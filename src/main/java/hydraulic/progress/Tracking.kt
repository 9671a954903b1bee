/*
 * Reports progress to a tracker, either once up front for work of unknown size or as bytes stream
 * through a wrapped input.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress
import java.io.FilterInputStream
import java.io.InputStream
import java.util.function.Consumer

public inline fun <T> indeterminate(tracker: Consumer<Progress>, message: String, block: () -> T): T {
    tracker.accept(ProgressReport(message))
    return block()
}

public fun InputStream.withProgress(tracker: Consumer<Progress>, report: ProgressReport): InputStream =
    object : FilterInputStream(this) {
        private var done = 0L

        // Only reads that return bytes advance done, and each such read sends a copy of report
        // with the running total.
        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) advance(it) }

        private fun advance(count: Int) {
            done += count
            tracker.accept(report.copy(done = done))
        }
    }
