/*
 * Finds the first avcC box of an MP4 file with a recursive walk over box headers through a
 * RandomAccessFile, descending only into the containers on the path to the video sample entry and
 * skipping every other box by its size. parse runs the walk and leaves the result for
 * getAvcConfig; the walk stops at the first avcC read. close releases the file, so parse must come
 * before it.
 */
package app.codec;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the H.264 parameter sets of an MP4 file: walks moov/trak/mdia/minf/stbl/stsd down to the
 * avc1 sample entry and its avcC box.
 */
public class Mp4HeaderReader {
    private final RandomAccessFile file;
    private AvcConfigRecord avcConfig;

    public Mp4HeaderReader(String path) throws IOException {
        file = new RandomAccessFile(path, "r");
    }

    /**
     * Throws IOException when the file has no avcC box with an SPS and a PPS.
     */
    public void parse() throws IOException {
        // Cleared so a repeated parse reports only what this walk finds.
        avcConfig = null;
        readBoxes(0, file.length());
        if (avcConfig == null) {
            throw new IOException("no avcC box");
        }
    }

    public AvcConfigRecord getAvcConfig() {
        return avcConfig;
    }

    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void readBoxes(long start, long end) throws IOException {
        long pos = start;
        // avcConfig is shared by every level of the recursion, so finding one avcC stops all of
        // them.
        while (avcConfig == null && pos + 8 <= end) {
            file.seek(pos);
            // The 32-bit size is read unsigned, so sizes up to 4 GiB stay positive.
            long size = file.readInt() & 0xffffffffL;
            String type = readType();
            long header = 8;
            // Size 1 means a 64-bit size follows the type, making the header 16 bytes; size 0
            // means the box runs to the end of the enclosing range.
            if (size == 1) {
                size = file.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            // A size below the header length would leave pos stuck or moving back, so the walk
            // fails instead.
            if (size < header) {
                throw new IOException("bad box size " + size + " for " + type);
            }
            long body = pos + header;
            // Clamped so a child walk never reads past its parent.
            long boxEnd = Math.min(pos + size, end);
            if (type.equals("moov") || type.equals("trak") || type.equals("mdia")
                    || type.equals("minf") || type.equals("stbl")) {
                readBoxes(body, boxEnd);
            } else if (type.equals("stsd")) {
                // version and flags (4 bytes), then the entry count (4 bytes)
                readBoxes(body + 8, boxEnd);
            } else if (type.equals("avc1") || type.equals("avc3")) {
                // the visual sample entry takes 78 bytes before its child boxes
                readBoxes(body + 78, boxEnd);
            } else if (type.equals("avcC")) {
                readAvcC(body);
            }
            pos += size;
        }
    }

    private String readType() throws IOException {
        byte[] t = new byte[4];
        file.readFully(t);
        // ISO-8859-1 maps each byte to one char, so the four-byte type compares as written.
        return new String(t, "ISO-8859-1");
    }

    private void readAvcC(long body) throws IOException {
        // Skips configurationVersion, profile, compatibility, level and the NAL length-size byte.
        file.seek(body + 5);
        // Only the low 5 bits count SPS entries; the top 3 are reserved.
        int spsCount = file.readUnsignedByte() & 0x1f;
        byte[] sps = null;
        for (int i = 0; i < spsCount; i++) {
            // Each parameter set has a 16-bit length prefix; all are read to reach the next field,
            // but only the first is kept.
            byte[] unit = new byte[file.readUnsignedShort()];
            file.readFully(unit);
            if (sps == null) {
                sps = unit;
            }
        }
        int ppsCount = file.readUnsignedByte();
        byte[] pps = null;
        for (int i = 0; i < ppsCount; i++) {
            byte[] unit = new byte[file.readUnsignedShort()];
            file.readFully(unit);
            if (pps == null) {
                pps = unit;
            }
        }
        if (sps == null || pps == null) {
            throw new IOException("avcC without SPS or PPS");
        }
        avcConfig = new AvcConfigRecord(sps, pps);
    }
}
