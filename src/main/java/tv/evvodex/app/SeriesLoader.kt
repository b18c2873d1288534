/*
 * Parses a downloaded series file into shows with parseSeries, so it can be passed as a function
 * value.
 */
package tv.evvodex.app

import java.io.File

internal object SeriesLoader : (File) -> List<Show> {
    override fun invoke(f: File) = parseSeries(f)
}
