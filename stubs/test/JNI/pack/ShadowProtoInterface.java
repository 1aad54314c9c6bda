// Stands in for the Java-facing part of libproto-jni behind JNI.pack.ProtoInterface under
// Robolectric: the class loads without System.loadLibrary("proto-jni"), which also brings up the
// backend stand-in for the app's domain (R.string.real_domain), and the native keep-alive, link and
// voice calls go to the in-JVM protocol stand-in (ProtoServer).
package JNI.pack;

import android.content.Context;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ProtoInterface.class, isInAndroidSdk = false)
public class ShadowProtoInterface {

    @Implementation
    protected static void __staticInitializer__() {
        // skip System.loadLibrary("proto-jni"); the library's servers are the stand-ins
        ProtoServer.ensureBackend(appDomain());
    }

    /** R.string.real_domain of the running app (the application exists before ProtoInterface loads). */
    private static String appDomain() {
        try {
            Context c = HSingApplication.getInstance();
            if (c == null) c = RuntimeEnvironment.getApplication();
            return c == null ? System.getProperty("hsing.domain") : c.getString(R.string.real_domain);
        } catch (RuntimeException e) {
            return System.getProperty("hsing.domain");
        }
    }

    @Implementation
    protected void keeplive() {
        ProtoServer.keepAlive();
    }

    @Implementation
    protected void releaseKeepLive() {
        ProtoServer.releaseKeepAlive();
    }

    /** No caller in the app; the stand-in link has no network switch. */
    @Implementation
    protected void setNetEnable(boolean enable) {
    }

    /** No caller in the app; there is no voice on the protocol link here. */
    @Implementation
    protected void muteVoice(boolean mute) {
    }

    /** No caller in the app; group info is not served on this link (false = not queued). */
    @Implementation
    protected boolean getGroupInfo(int uid) {
        return false;
    }
}
