/*
 * Returns a directory's only entry; single() throws when there are none or several.
 */
package hydraulic.kotlin.utils

import java.nio.file.Files
import java.nio.file.Path

public fun Path.getSingleEntry(): Path = Files.list(this).use { it.toList() }.single()
