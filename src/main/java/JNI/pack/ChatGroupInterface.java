package JNI.pack;

/**
 * Group chat over the protocol link of proto-jni (loaded by ProtoInterface). The result of a send
 * id comes back through ProtoInterface.callbackProto (callback_type 8).
 */
public class ChatGroupInterface {

	/**
	 * Speaks in group groupId with a message of the given type. Returns the send id, -1 on
	 * failure.
	 */
	public static native int speekInGroup(int groupId, int type, String body, String info);
}
