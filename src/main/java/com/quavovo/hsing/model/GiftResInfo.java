package com.quavovo.hsing.model;

/**
 * A gift or car animation resource: its resource id, the url it downloads from, and the file name
 * and folder it is kept under.
 */
public class GiftResInfo {
    private int resId;
    private String url;
    private String fileName;
    private String path;

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
