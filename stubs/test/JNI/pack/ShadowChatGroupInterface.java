// Stands in for the group-chat native of libproto-jni (JNI.pack.ChatGroupInterface): to ProtoServer.
package JNI.pack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ChatGroupInterface.class, isInAndroidSdk = false)
public class ShadowChatGroupInterface {

    @Implementation
    protected static void __staticInitializer__() {
        // the library is ProtoInterface's
    }

    @Implementation
    protected static int speekInGroup(int groupId, int type, String body, String info) {
        return ProtoServer.speakInGroup(groupId, type, body, info);
    }
}
