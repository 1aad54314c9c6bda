// Stands in for the native part of JNI.pack.ProtoInterface: the class loads without its library and
// brings up the backend stand-in for R.string.real_domain; keep-alive calls go to ProtoServer.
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
}
