package app.codec;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A temp file written from the start; the writing counterpart of RawFileReader. Every write is
 * ignored, with the failure printed, when the file could not be opened.
 */
public class TempFile {
    private File file;
    private BufferedOutputStream stream;

    public TempFile(File dir, String name) {
        file = new File(dir, name);
    }

    /**
     * Creates the file, or empties it when it exists.
     */
    public void open() {
        try {
            stream = new BufferedOutputStream(new FileOutputStream(file, false));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void write(byte[] buffer) {
        write(buffer, 0, buffer.length);
    }

    public void write(byte[] buffer, int offset, int length) {
        try {
            stream.write(buffer, offset, length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        stream = null;
    }
}
