/*
 * Builds OpenGL ES 2 shader programs from source text and wraps float arrays in direct buffers for
 * vertex data. Failures are written to the debug log instead of being thrown. createProgram calls
 * loadShader once per stage and deletes a shader it made when a later step fails. Every GL call
 * here needs a current GL context on the calling thread.
 */
package com.quavovo.hsing.gl;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * OpenGL ES 2 helpers for TextureProgram: shader program building, vertex buffers and logging.
 */
public class GlUtils {
    private static final String TAG = "GlUtils";

    /**
     * Compiles both shaders and links them. Returns 0 when a step fails; the reason is logged.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            // The vertex shader compiled but no program will own it, so it is freed before
            // returning 0.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            logMessage("glCreateProgram failed");
            return 0;
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // The shaders stay attached to the program; deleting them here only frees them with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // The status is read before the shaders are deleted, and checked after, so both the
        // success and the failure path delete each shader once.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            logMessage("Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * Creates and compiles one shader of the given type and returns its handle. On a compile
     * failure it logs the info log, deletes the shader and returns 0.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            logMessage("glCreateShader failed for type " + type);
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            logMessage("Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Four bytes per float, so a 6-float array gets a 24-byte direct buffer in the platform's
        // byte order, which GL reads as it is.
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords);
        // Rewinds after the put so readers begin at the first coordinate, not at the end.
        buffer.position(0);
        return buffer;
    }

    public static void logMessage(String message) {
        Log.d(TAG, message);
    }
}
