/*
 * Serializes calls into a native RTMP publishing library through one static ReentrantLock, so no
 * two threads run a connect, disconnect, codec-config write or media write at the same time. Each
 * public WithLock method takes the lock, passes its arguments unchanged to the matching private
 * native method, releases the lock and returns the native result. Connect and disconnect also log
 * around the call.
 */
package JNI.pack;

import android.util.Log;

import com.quavovo.hsing.utils.AppLogger;

import java.util.concurrent.locks.ReentrantLock;

public class LibRtmpInterface {

    /**
     * Static and shared by every wrapper, so it guards the single native session across all
     * threads in the process.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    public static int connectWithLock(String url) {
        lock.lock();
        AppLogger.logWithThread("LibRtmpInterface.connect begin");
        // The end log is written after unlock, so it can appear after another thread's begin log.
        int res = connect(url);
        lock.unlock();
        AppLogger.logWithThread("LibRtmpInterface.connect end");
        return res;
    }

    public static String disconnectWithLock() {
        lock.lock();
        AppLogger.logWithThread("LibRtmpInterface.disconnect begin");
        String res = disconnect();
        Log.i("TEST", "disconnect_jni "+res);
        lock.unlock();
        AppLogger.logWithThread("LibRtmpInterface.disconnect end");
        return res;
    }

    public static int writePPSAndSPSWithLock(byte[] pps_sps, byte[] index) {
        lock.lock();
        AppLogger.logWithThread("LibRtmpInterface.writePPSAndSPS");
        int res = writePPSAndSPS(pps_sps, index);
        lock.unlock();
        return res;
    }

    public static int writeRtmpDataWithLock(int flag, boolean Iframe, byte[] data, int pts) {
        lock.lock();
        int res = writeRtmpData(flag, Iframe, data, pts);
        lock.unlock();
        return res;
    }

    public static int writeASCWithLock(byte[] asc, int dts) {
        lock.lock();
        AppLogger.logWithThread("LibRtmpInterface.writeASC");
        int res = writeASC(asc, dts);
        lock.unlock();
        return res;
    }

    private static native int connect(String url);

    private static native String disconnect();

    private static native boolean isConnect();

    private static native int writePPSAndSPS(byte[] pps_sps, byte[] index);

    private static native int writeRtmpData(int flag, boolean Iframe, byte[] data, int pts);

    private static native int writeASC(byte[] asc, int dts);
}
