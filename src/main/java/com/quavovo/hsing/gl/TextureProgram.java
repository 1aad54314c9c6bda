/*
 * Draws one texture as a full-screen quad on the default framebuffer, either a regular 2D texture
 * or an external OES texture, cropped by computed texture coordinates. The constructor computes
 * the crop, compiles the matching shader pair, looks up the attribute and uniform slots and builds
 * the vertex and texture-coordinate buffers. draw then binds the given texture on unit 2 and
 * renders the quad, and release deletes the program. Every GLES call here needs a GL context
 * current on the calling thread.
 */
package com.quavovo.hsing.gl;

import android.annotation.TargetApi;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import com.quavovo.hsing.utils.ScreenUtils;

@TargetApi(15)
public class TextureProgram {

    public enum TextureType {
        TEXTURE_2D,
        TEXTURE_EXT,
    }

    /**
     * Four clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left,
     * top-right), which together cover the whole viewport.
     */
    private static final float VERTEX_COORDS[] = new float[] {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Static and reassigned by computeTexCoords, so each new instance replaces the array that
     * later ones see. Its four pairs line up with VERTEX_COORDS.
     */
    private static float TEXTURE_COORDS[] = new float[] {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    private int textureTarget;
    private int programHandle;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private int aPositionLoc;
    private int aTextureCoordLoc;
    private int sTextureLoc;

    public TextureProgram(TextureType type, int width, int split, boolean cropHeigh){
        // Must run before textureBuffer is built from TEXTURE_COORDS further down.
        computeTexCoords(width, split, cropHeigh);
        String vertexShader;
        String fragmentShader;
        switch(type){
            case TEXTURE_EXT:
                textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                vertexShader = "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "    gl_Position =  aPosition;\n" +
                        "    vTextureCoord =  aTextureCoord.xy;\n" +
                        "}\n";
                // External OES textures need this extension directive and a samplerExternalOES; a
                // sampler2D cannot read them.
                fragmentShader = "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform samplerExternalOES sTexture;\n" +
                        "void main() {\n" +
                        "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                        "}\n";
                break;
            case TEXTURE_2D:
                textureTarget = GLES20.GL_TEXTURE_2D;
                vertexShader = "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "    gl_Position =  aPosition;\n" +
                        "    vTextureCoord =  aTextureCoord.xy;\n" +
                        "}\n";
                fragmentShader = "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "void main() {\n" +
                        "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                        "}\n";
                break;
            default:
                throw new RuntimeException("Unhandled type " + type);
        }

        programHandle = GlUtils.createProgram(vertexShader, fragmentShader);
        // A result of 0 from createProgram is treated as failure.
        if (programHandle == 0) {
            throw new RuntimeException("Unable to create program");
        }

        aPositionLoc = GLES20.glGetAttribLocation(programHandle, "aPosition");
        aTextureCoordLoc = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        sTextureLoc = GLES20.glGetUniformLocation(programHandle, "sTexture");

        GLES20.glUseProgram(programHandle);
        // Both attribute arrays are enabled only here; draw relies on them staying enabled.
        GLES20.glEnableVertexAttribArray(aPositionLoc);
        GLES20.glEnableVertexAttribArray(aTextureCoordLoc);
        vertexBuffer = GlUtils.createFloatBuffer(VERTEX_COORDS);
        textureBuffer = GlUtils.createFloatBuffer(TEXTURE_COORDS);
        GlUtils.logMessage("create Progrom");
    }
    public void release(){
        GLES20.glDeleteProgram(programHandle);
        programHandle = -1;
    }

    public void draw(int textureId){
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(programHandle);

        // Texture unit 2 and the uniform value 2 must match, or the sampler reads a different
        // unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glUniform1i(sTextureLoc, 2);
        GLES20.glVertexAttribPointer(aPositionLoc, 2,
                GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(aTextureCoordLoc, 2, GLES20.GL_FLOAT,
                false, 0, textureBuffer);
        // The four strip vertices form two triangles that fill the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    // Crops the texture coordinates so the drawn region matches the requested size relative to the screen
    private void computeTexCoords(int needWidth, int needHeight, boolean isPlaying) {
        // Example: a screen 1080 wide with needWidth 720 gives 1 - 0.667 = 0.333, halved to 0.167.
        // x then runs from 0.167 to 0.833, trimming equal margins from both sides.
        float textureXCoord = 1 - (float)needWidth / ScreenUtils.getScreenWidth();
        float textureRightX = textureXCoord / 2;
        textureXCoord = 0 + textureRightX;
        textureRightX = 1- textureRightX;
        float textureYCoord = 1 -(float)needHeight / (float)ScreenUtils.getScreenHeight();
        // When isPlaying is true, the height margin is split evenly; otherwise all of it is cut
        // from the low-y side. For a screen 1920 high with needHeight 1440, the margin is 0.25:
        // playing gives y from 0.125 to 0.875, and not playing gives y from 0.25 to 1.
        textureYCoord = isPlaying? textureYCoord/2 : textureYCoord;
        float textureTopY = 0 + textureYCoord;
        float textureBottomY = 1 - textureYCoord;
        if(isPlaying)
            TEXTURE_COORDS = new float[]{
                textureXCoord, textureTopY,
                textureRightX, textureTopY,
                textureXCoord, textureBottomY,
                textureRightX, textureBottomY
            };
        else
            TEXTURE_COORDS = new float[]{
                textureXCoord, textureYCoord,
                textureRightX, textureYCoord,
                textureXCoord, 1,
                textureRightX, 1
            };
    }
}
