/*
 * Copies a file, or a folder tree by recursion: each folder is recreated under the target and
 * walked child by child, and each plain file goes to Utils.copyFile.
 */
package garnerex.canvasdrawdemo;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    // Copies the whole tree: files and subfolders of fromDir into toDir
    public void copyDirectory(File fromDir, File toDir) throws IOException {
        if (fromDir.isDirectory()) {
            // An existing target folder is reused, and mkdirs also creates missing parents; if it
            // fails, the error stops the copy here instead of at the first child.
            if (!toDir.exists() && !toDir.mkdirs()) {
                throw new IOException("Cannot create folder " + toDir);
            }
            String[] children = fromDir.list();
            // list() returns null on an I/O error.
            if (children == null) {
                throw new IOException("Cannot list folder " + fromDir);
            }
            for (String child : children) {
                copyDirectory(new File(fromDir, child), new File(toDir, child));
            }
        } else {
            Utils.copyFile(fromDir, toDir);
        }
    }
}
