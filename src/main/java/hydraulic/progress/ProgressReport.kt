package hydraulic.progress

import hydraulic.types.progress.Progress

/** An immutable progress update: [done] of [total], where a [total] of -1 is unknown. */
public data class ProgressReport(
    override val message: String?,
    public val total: Long = -1,
    public val done: Long = 0,
) : Progress {
    /**
     * Already immutable, so it returns itself instead of a copy.
     */
    override fun immutableReport(): ProgressReport = this

    public fun withMessage(message: String?): ProgressReport = copy(message = message)
}
