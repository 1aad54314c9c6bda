/*
 * Wraps a FileInputStream so that I/O failures become printed stack traces and a -1 result;
 * callers check return values instead of catching exceptions. open must run before any read. If
 * the file does not exist, stream stays null, every read and available returns -1 through the
 * catch path, and close only prints.
 */
package app.codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class RawFileReader {
    private File file;
    private FileInputStream stream;

    public RawFileReader(File path) {
        file = path;
    }

    /**
     * Returns the number of bytes read, or -1 at end of stream or on failure, following
     * FileInputStream.read.
     */
    public int readRange(byte[] buffer, int offset, int length) {
        int ret;
        try {
            ret = stream.read(buffer, offset, length);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    public int available() {
        int ret;
        try {
            ret = stream.available();
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    public void open() {
        try {
            if (file.exists()) {
                stream = new FileInputStream(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * May fill only part of the buffer; the return value gives the count read, or -1 at end of
     * stream or on failure.
     */
    public int read(byte[] buffer) {
        int ret;
        try {
            ret = stream.read(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    public  void close() {
        try {
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
