package JNI.pack;

/**
 * Instant messages over the protocol link of proto-jni (loaded by ProtoInterface). All methods
 * are static natives; replies and incoming messages come back through ProtoInterface.callbackProto
 * (callback_type 3 for messages, 8 for the result of a send id).
 */
public class IMInterface {

	/**
	 * Tells the link the current user's name, as JSON {"name": nick}.
	 */
	public static native void setMyName(String nameJson);

	/**
	 * Sends a private message of the given type to uid. Returns the send id, > 0 when queued.
	 */
	public static native int sendMessage(int uid, int type, String body, String info);

	/**
	 * Sends a generic request. Returns the send id, > 0 when queued.
	 */
	public static native int sendRequest(int method, int subType, String body, String info);
}
