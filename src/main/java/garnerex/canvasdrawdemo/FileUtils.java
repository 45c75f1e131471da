package garnerex.canvasdrawdemo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    // Copies the whole tree: files and subfolders of fromDir into toDir
    public void copyDirectory(File fromDir, File toDir) throws IOException {
        if (fromDir.isDirectory()) {
            if (!toDir.exists() && !toDir.mkdirs()) {
                throw new IOException("Cannot create folder " + toDir);
            }
            String[] children = fromDir.list();
            if (children == null) {
                throw new IOException("Cannot list folder " + fromDir);
            }
            for (String child : children) {
                copyDirectory(new File(fromDir, child), new File(toDir, child));
            }
        } else {
            InputStream in = new FileInputStream(fromDir);
            try {
                OutputStream out = new FileOutputStream(toDir);
                try {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }
}
