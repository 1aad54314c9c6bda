// Stands in for the nearby-users natives of libproto-jni (JNI.pack.LocateInterface): to ProtoServer.
package JNI.pack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocateInterface.class, isInAndroidSdk = false)
public class ShadowLocateInterface {

    @Implementation
    protected static void __staticInitializer__() {
        // the library is ProtoInterface's
    }

    /** The third argument is the user's sex + 1 (LocateQueryEventDispatcher.onLocation). */
    @Implementation
    protected static void SetLocateInfo(double latitude, double longitude, int radius) {
        ProtoServer.setLocation(latitude, longitude, radius);
    }

    @Implementation
    protected static void PosLocateSetSex(int sex) {
        ProtoServer.setLocateSex(sex);
    }

    /** callback_id is the page offset (NearbyFriendsActivity passes queryOffset). */
    @Implementation
    protected static void executePosQuery(int callback_id) {
        ProtoServer.executeQuery(callback_id);
    }

    @Implementation
    protected static void setPosQueryOpt(double latitude, double longitude, int min_distance, int max_distance,
                                         int contact_sex, int limit) {
        ProtoServer.setQueryOptions(latitude, longitude, min_distance, max_distance, contact_sex, limit);
    }
}
