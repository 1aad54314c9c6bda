/*
 * Hosts a TextureView for video output, with a cover image above it, and passes the texture's
 * surface lifecycle to the application's MediaService, which plays into it. The cover shows the MV
 * cover of the service's current item until hideCover is called.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.service.MediaService;

/**
 * 视频播放控件
 */

public class VideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    private TextureView textureView;
    private ImageView coverImage;
    private MediaService mediaService;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Programmatic path: inflates the layout and wires it at once; the AttributeSet constructor
     * leaves wiring to onFinishInflate.
     */
    public VideoView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_video_view, this);
        initViews();
    }

    public void hideCover(){
        coverImage.setVisibility(GONE);
    }

    public void showCover(){
        coverImage.setVisibility(VISIBLE);
        // Clearing the bitmap first keeps the previous cover from showing while the new one loads.
        coverImage.setImageBitmap(null);
        ImageLoader.getInstance().displayImage(mediaService.getCurrentItem().mMVCover, coverImage, null, null);
    }

    public void initViews(){
        textureView = (TextureView) findViewById(R.id.video_texture_view);
        textureView.setSurfaceTextureListener(this);
        // Keeps the screen on while the texture view is shown.
        textureView.setKeepScreenOn(true);
        coverImage = (ImageView) findViewById(R.id.video_cover_iv);
        // Fetched once; if it is null, the surface callbacks do nothing.
        mediaService = HSingApplication.getInstance().getMediaService();
    }

    public void onDetached(){

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mediaService != null) {
            mediaService.onSurfaceTextureAvailable(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true tells the TextureView to release the SurfaceTexture itself; with no
        // service it always does, otherwise the service decides.
        return (mediaService == null || mediaService.onSurfaceTextureDestroyed(surface));
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
