/*
 * Common view of progress updates, convertible to an immutable ProgressReport.
 */
package hydraulic.types.progress

import hydraulic.progress.ProgressReport

public interface Progress {
    public val message: String?

    public fun immutableReport(): ProgressReport
}
