/*
 * Parses a downloaded live file into channels with parseLive, so it can be passed as a function
 * value.
 */
package tv.evvodex.app

import java.io.File

internal object LiveLoader : (File) -> List<Chan> {
    override fun invoke(f: File) = parseLive(f)
}
