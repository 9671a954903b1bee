package hydraulic.factory.builds

import hydraulic.types.progress.Progress
import java.nio.file.Path
import java.util.function.Consumer

/** What a build's tasks share; [buildToolName] is the User-Agent of downloads. */
public class Build(
    public val buildToolName: String,
    public val cacheDir: Path,
    public val progressTracker: Consumer<Progress> = Consumer { it.message?.let(::println) },
)
