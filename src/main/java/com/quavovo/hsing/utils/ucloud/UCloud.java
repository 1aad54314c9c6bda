/*
 * Tracks which file of an upload is current and its progress percentage, starting at stage 1 and 0
 * percent. Stages 1 to 4 pick the mv, mv audio, mv cover and mv chorus lyric entries of the token
 * bean, and stages 1 to 2 pick the audio and chorus lyric entries; any other stage yields null.
 */
package com.quavovo.hsing.utils.ucloud;

public class UCloud {

    private int stage;//当前上传阶段
    private int percent;  //上传进度
    public UCloudTokenBean bean;

    public UCloud() {
        stage = 1;
        percent = 0;
    }

    /**
     * bean must be set first, or stages 1 to 4 throw a NullPointerException here.
     */
    public UCloudTokenBean.UploadFileInfo currFileInfo() {
        switch(stage) {
            case 1:
                return bean.getUcloud_mv_File();
            case 2:
                return bean.getUcloud_mv_audio_File();
            case 3:
                return bean.getUcloud_mv_cover_File();
            case 4:
                return bean.getUcloud_mv_chorus_lyric_File();
        }
        return null;
    }

    public UCloudTokenBean.UploadFileInfo currSongFileInfo() {
        switch(stage) {
            case 1:
                return bean.getUcloud_audio_File();
            case 2:
                return bean.getUcloud_chorus_lyric_File();
        }
        return null;
    }

    public UCloudTokenBean getBean() {
        return bean;
    }

    public int getPercent() {
        return percent;
    }

    public int getStage() {
        return stage;
    }

    public void setBean(UCloudTokenBean bean) {
        this.bean = bean;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }
}
