/*
 * Parses a downloaded Vod file into items with parseVod, so it can be passed as a function value.
 */
package tv.evvodex.app

import java.io.File

internal object VodLoader : (File) -> List<Vod> {
    override fun invoke(f: File) = parseVod(f)
}
