/*
 * A fixed-size circular byte buffer shared between a producer and a consumer thread, with every
 * position change made under one ReentrantLock. Writes succeed only when free space strictly
 * exceeds the length, so writePos never catches up with readPos from behind and equal positions
 * mean empty; at most size - 1 bytes are held. Reads are all-or-nothing, and dumpToFiles consumes
 * bytes by writing them to two files instead of copying them out.
 */
package app.audio;

import android.util.Log;

import com.quavovo.hsing.utils.AppLogger;

import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

public class RingBuffer {
    private byte[] data = null;
    private int readPos = 0;
    private int writePos = 0;
    private int capacity = 0;
    /**
     * Reentrant, so freeSpace and dumpToFiles can call availableBytes while already holding it.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * A size of zero or less leaves the buffer without storage.
     */
    public RingBuffer(int size) {
        if (size <= 0)
            return;
        data = new byte[size];
        capacity = size;
    }

    public int freeSpace() {
        lock.lock();
        int space = capacity - availableBytes();
        lock.unlock();
        return space;
    }

    /**
     * Wrapped positions are folded back: with capacity 100, readPos 90 and writePos 10, the
     * difference -80 becomes 20.
     */
    public int availableBytes() {
        lock.lock();
        int avail = 0;
        avail = writePos - readPos;
        if (avail < 0)
            avail = (avail + capacity) % capacity;
        lock.unlock();
        return avail;
    }

    /**
     * Returns false when the range does not fit or len is not positive; a range that runs past the
     * end is split, so with capacity 100, writePos 90 and len 20, ten bytes go to 90-99, ten to
     * 0-9, and writePos becomes 10.
     */
    public boolean writeRange(byte[] buf, int start, int len) {
        if (freeSpace() <= len || len <= 0)
            return false;
        lock.lock();
        if (writePos + len < capacity) {
            System.arraycopy(buf, start, data, writePos, len);
        } else {
            System.arraycopy(buf, start, data, writePos, capacity - writePos);
            System.arraycopy(buf, start + capacity - writePos, data, 0,
                    len - (capacity - writePos));
        }
        writePos = (writePos + len) % capacity;
        lock.unlock();
        return true;
    }

    /**
     * Same copy as writeRange for a whole array, but a lack of space throws instead of returning
     * false, so callers check freeSpace first.
     */
    public boolean pushData(byte[] buf) {
        if (freeSpace() <= buf.length) {
            AppLogger.error("DataBuffer",
                    "push data error , left data is " + freeSpace()
                            + ", push data is" + buf.length);
            throw new RuntimeException("pushData failt");
        }
        lock.lock();
        if (writePos + buf.length <= capacity) {
            System.arraycopy(buf, 0, data, writePos, buf.length);
        } else {
            System.arraycopy(buf, 0, data, writePos, capacity - writePos);
            System.arraycopy(buf, capacity - writePos, data, 0,
                    buf.length - (capacity - writePos));
        }
        writePos = (writePos + buf.length) % capacity;
        lock.unlock();
        return true;
    }

    /**
     * Discards len bytes by moving readPos without copying; fails if fewer are available.
     */
    public boolean skip(int len) {
        if (availableBytes() < len || len <= 0)
            return false;
        lock.lock();
        readPos = (readPos + len + capacity) % capacity;
        lock.unlock();
        return true;
    }

    /**
     * Fills buf completely or returns false and consumes nothing.
     */
    public boolean readInto(byte[] buf) {
        if (buf == null || availableBytes() < buf.length)
            return false;
        lock.lock();
        if (readPos + buf.length <= capacity)
            System.arraycopy(data, readPos, buf, 0, buf.length);
        else {
            System.arraycopy(data, readPos, buf, 0, capacity - readPos);
            System.arraycopy(data, 0, buf, capacity - readPos, buf.length
                    - (capacity - readPos));
        }
        readPos = (readPos + buf.length) % capacity;
        lock.unlock();
        return true;
    }

    /**
     * Consumes len bytes by writing them as-is to dryStream and, after applyGain scales them in
     * place, to wetStream. With needMpc set, each 4-byte stereo frame's first sample is copied
     * over its second, so both channels carry the first. Returns false only when fewer than len
     * bytes are available; write errors are printed and the bytes are still consumed.
     */
    public boolean dumpToFiles(int len, RandomAccessFile wetStream,
                               RandomAccessFile dryStream, float fac, boolean needMpc) {
        int avail = availableBytes();
        if (avail < len)
            return false;

        lock.lock();
        if ((readPos + len) <= capacity) {
            try {
                if (needMpc) {
                    for (int i = 0; i < len; i += 4) {
                        data[readPos + i + 2] = data[readPos + i];
                        data[readPos + i + 3] = data[readPos + i + 1];
                    }
                }
                dryStream.write(data, readPos, len);

                long t = System.currentTimeMillis();
                applyGain(data, readPos, len, fac);
                Log.d("DataBuffer",
                        " fac use time : " + (System.currentTimeMillis() - t));
                wetStream.write(data, readPos, len);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (needMpc) {
                    // The wrapped case splits the copy and the writes at the end of the array;
                    // this bound keeps the frame loop inside the tail segment.
                    for (int i = 0; i + 3 < capacity - readPos; i += 4) {
                        data[readPos + i + 2] = data[readPos + i];
                        data[readPos + i + 3] = data[readPos + i + 1];
                    }
                }

                dryStream.write(data, readPos, capacity - readPos);
                applyGain(data, readPos, capacity - readPos, fac);
                wetStream.write(data, readPos, capacity - readPos);

                if (needMpc) {
                    for (int i = 0; i < len - (capacity - readPos); i += 4) {
                        data[i + 2] = data[i];
                        data[i + 3] = data[i + 1];
                    }
                }
                dryStream.write(data, 0, len - (capacity - readPos));
                applyGain(data, 0, len - (capacity - readPos), fac);
                wetStream.write(data, 0, len - (capacity - readPos));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        readPos = (readPos + len) % capacity;
        Log.e("xxxx", "lookfor1 = " + data[readPos] + ", " + data[(readPos + 1) % capacity]
                + ", len = " + availableBytes());
        lock.unlock();
        return true;
    }

    /**
     * Reads each sample as little-endian signed 16-bit, scales it by fac and writes it back in
     * place.
     */
    private void applyGain(byte[] input, int offset, int length, float fac) {
        short s = 0;
        int r = 0;
        for (int i = 0; i < length / 2; i++) {
            s = (short) ((((int) input[offset + i * 2 + 1] & 0xff) << 8) | input[offset
                    + i * 2] & 0xff);
            // Results are clipped to the 16-bit range rather than wrapped: 20000 * 2.0 =
            // 40000 becomes 32767.
            r = (int) (s * fac);
            if (r > Short.MAX_VALUE)
                r = Short.MAX_VALUE;
            else if (r < Short.MIN_VALUE)
                r = Short.MIN_VALUE;
            s = (short) r;
            input[offset + i * 2] = (byte) (s & 0xff);
            input[offset + i * 2 + 1] = (byte) ((s >> 8) & 0xff);
        }
    }

}
