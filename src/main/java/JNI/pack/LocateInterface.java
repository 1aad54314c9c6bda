/*
 * Declares native hooks for a position query: own location and radius, a sex filter, query
 * options, and running the query tagged with a callback id. The constructor only logs.
 */
package JNI.pack;

import com.quavovo.hsing.utils.AppLogger;

public class LocateInterface {
	public LocateInterface() {
		AppLogger.info("location=======", "LocateInterface 構造方法");
	}

	public static native void SetLocateInfo(double latitude, double longitude,
			int radius);
	public static native void PosLocateSetSex(int sex);
	public static native void executePosQuery(int callback_id);
	public static native void setPosQueryOpt(double latitude, double longitude,
			int min_distance, int max_distance, int contact_sex, int limit);
}
