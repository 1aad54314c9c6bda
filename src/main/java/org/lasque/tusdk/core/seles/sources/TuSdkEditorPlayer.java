/*
 * Declares a video editing preview player without implementing it. Setters supply the data source,
 * drawing adapter, preview container, effector, time effect and audio renders. loadVideo,
 * startPreview, pausePreview, seekTimeUs and destroy drive playback, and registered listeners
 * receive progress.
 */
package org.lasque.tusdk.core.seles.sources;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import org.lasque.tusdk.core.api.extend.TuSdkAudioRender;
import org.lasque.tusdk.core.api.extend.TuSdkSurfaceDraw;
import org.lasque.tusdk.core.media.codec.extend.TuSdkMediaTimeline;
import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;
import org.lasque.tusdk.video.editor.TuSDKMediaTimeEffect;

/**
 * 视频编辑播放器
 */
public interface TuSdkEditorPlayer
{
    /** 初始化 */
    void initInGLThread();

    /** 设置渲染视频数据适配器 */
    void setSurfaceDraw(TuSdkSurfaceDraw draw);

    /** 设置预览容器 */
    void setPreViewContent(ViewGroup viewGroup) ;

    /** 仅首帧预览 */
    void enableFirstFramePause(boolean enableFirstFramePause);

    /** 新帧通过开启该方法回调 */
    void newFrameReadyInGLThread();

    /** 设置视频 */
    void setDataSource(TuSdkMediaDataSource dataSource);

    /** 设置设置时间特效 */
    void setTimeEffect(TuSDKMediaTimeEffect timeEffect);

    /** 清除时间特效 */
    void clearTimeEffect();

    /** 获取时间线 */
    TuSdkMediaTimeline getTimeLine();

    /** 加载视频 */
    boolean loadVideo();

    /** 开始预览播放 */
    void startPreview();


    long getCurrentSampleTimeUs();

    long getTotalTimeUS();

    /**
     * Reports the paused state that startPreview and pausePreview toggle.
     */
    boolean isPause();

    void setAudioRender(TuSdkAudioRender mAudioRender);

    /**
     * Takes the same render type as setAudioRender but fills a separate slot.
     */
    void setAudioMixerRender(TuSdkAudioRender render);


    /** 暂停预览 */
    void pausePreview();

    /** 销毁Player */
    void destroy();

    void setRender(GLSurfaceView.Renderer renderer);

    void addProgressListener(TuSdkProgressListener listener);


    /**
     * Removes one listener, while clearAllProgressListener below drops every registered one.
     */
    void removeProgressListener(TuSdkProgressListener listener);

    void clearAllProgressListener();

    /** 设置特效 */
    void setEffector(TuSdkEditorEffector effector);

    void seekTimeUs(long timeUs);

    void setVideoSoundVolume(float volume);

    void setAudioMixer(TuSdkEditorAudioMixer tuSdkEditorAudioMixer);

    /**
     * Carries progress as elapsed time, total time and a float ratio, and reports state changes as
     * a bare int code.
     */
    interface TuSdkProgressListener{
        //进度监听
        void onProgress(long progressTimeUs, long totalTimeUs, float progress);
        //状态回调
        void onStateChanged(int state);
    }
}
