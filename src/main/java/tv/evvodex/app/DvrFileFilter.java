/*
 * FileFilter that accepts a file exactly when Dvr.isTsFile returns true for it.
 */
package tv.evvodex.app;

import java.io.File;
import java.io.FileFilter;

public final class DvrFileFilter implements FileFilter {
    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        return Dvr.isTsFile(file);
    }
}
