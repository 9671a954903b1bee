package hydraulic.kotlin.utils

import java.nio.file.Files
import java.nio.file.Path

/** The one entry of this directory; an error when it holds more or none. */
public fun Path.getSingleEntry(): Path = Files.list(this).use { it.toList() }.single()
