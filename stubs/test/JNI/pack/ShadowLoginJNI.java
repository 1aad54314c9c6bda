// Stands in for the login natives of libproto-jni (JNI.pack.LoginJNI): to ProtoServer.
package JNI.pack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LoginJNI.class, isInAndroidSdk = false)
public class ShadowLoginJNI {

    @Implementation
    protected static void __staticInitializer__() {
        // the library is ProtoInterface's
    }

    @Implementation
    protected static void login(int loginType, String loginId, String userName, String password, String source,
                                int timeOut, String pushOn, String imei) {
        ProtoServer.login(loginType, loginId, userName, password, source, imei);
    }

    @Implementation
    protected static void logout() {
        ProtoServer.logout();
    }

    @Implementation
    protected static String getPersonInfo() {
        return ProtoServer.personInfo();
    }

    /** Nothing to report. */
    @Implementation
    protected static String getReportData() {
        return "";
    }

    @Implementation
    protected static void setDeviceToken(String deviceToken) {
        ProtoServer.setDeviceToken(deviceToken);
    }
}
