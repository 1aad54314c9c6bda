/*
 * Stand-in for the MagicCamera GPU filter engine's OpenGL helpers (renamed
 * d.magicfilter.engine.gles in the app). Must run on a thread with a current GL context. The host
 * has no GPU memory: what a texture holds (a camera frame, 480x480 I420) is kept here by its id.
 */
package d.magicfilter.engine.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public final class GlTextureHelper {

    private static final java.util.Map<Integer, byte[]> contents = new java.util.HashMap<>();

    private GlTextureHelper() {
    }

    /** Puts a 480x480 I420 picture into a texture, as the camera does into its preview texture. */
    public static synchronized void upload(int textureId, byte[] i420) {
        contents.put(textureId, i420);
    }

    /** The picture a texture holds, or null. */
    public static synchronized byte[] read(int textureId) {
        return contents.get(textureId);
    }

    /** Creates an external (camera) texture; returns its id, or -1 when none was created. */
    public static int createOesTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        if (textures[0] == 0) {
            return -1;
        }
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }
}
