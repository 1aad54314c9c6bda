// Stands in for SignKeyUtil.getSignKey, a native of the app's native library: the key that signs
// HTTP requests (the backend stand-in ignores the signature) and DES-encrypts the signed tag of a
// saved song. The stand-in's own key.
package JNI.pack;

import com.quavovo.hsing.utils.SignKeyUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SignKeyUtil.class, isInAndroidSdk = false)
public class ShadowSignKeyUtil {

    @Implementation
    protected static String getSignKey() {
        return "standin-sign-key";
    }
}
