package hydraulic.progress

import hydraulic.types.progress.Progress
import java.io.FilterInputStream
import java.io.InputStream
import java.util.function.Consumer

/** Reports [message] with no total, then runs [block]. */
public inline fun <T> indeterminate(tracker: Consumer<Progress>, message: String, block: () -> T): T {
    tracker.accept(ProgressReport(message))
    return block()
}

/** This stream, reporting the bytes read so far as the `done` of [report]. */
public fun InputStream.withProgress(tracker: Consumer<Progress>, report: ProgressReport): InputStream =
    object : FilterInputStream(this) {
        private var done = 0L

        override fun read(): Int = super.read().also { if (it >= 0) advance(1) }

        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) advance(it) }

        private fun advance(count: Int) {
            done += count
            tracker.accept(report.copy(done = done))
        }
    }
