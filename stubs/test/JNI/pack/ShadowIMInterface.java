// Stands in for the instant-message natives of libproto-jni (JNI.pack.IMInterface): to ProtoServer.
package JNI.pack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = IMInterface.class, isInAndroidSdk = false)
public class ShadowIMInterface {

    @Implementation
    protected static void __staticInitializer__() {
        // the library is ProtoInterface's
    }

    @Implementation
    protected static void setMyName(String nameJson) {
        // the stand-in shows no names
    }

    @Implementation
    protected static int sendMessage(int uid, int type, String body, String info) {
        return ProtoServer.sendMessage(uid, type, body, info);
    }

    @Implementation
    protected static int sendRequest(int method, int subType, String body, String info) {
        return ProtoServer.sendRequest(method, subType, body, info);
    }
}
