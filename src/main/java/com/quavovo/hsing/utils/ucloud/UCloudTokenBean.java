/*
 * Holds the token data for an upload as plain getters and setters with no checks: a seqId, an
 * outTime and six UploadFileInfo entries, one per uploadable file. Each UploadFileInfo carries the
 * file's path and size, its key, host and bucket, block and part counts, the part, init and fin
 * strings, upload and server ids, eTag and finETag, and a list of succeeded parts. UCloud reads
 * either the mv entries or the audio and chorus lyric entries stage by stage.
 */
package com.quavovo.hsing.utils.ucloud;

import java.util.List;

public class UCloudTokenBean {

    /**
     * seqId and outTime are stored as given; nothing here compares outTime with the clock.
     */
    private int seqId;
    private long outTime;
    /**
     * Any of these six may be null if never set, and UCloud returns whatever is stored.
     */
    private UploadFileInfo ucloud_mv_chorus_lyric_File;
    private UploadFileInfo ucloud_mv_cover_File;
    private UploadFileInfo ucloud_mv_File;
    private UploadFileInfo ucloud_mv_audio_File;
    private UploadFileInfo ucloud_chorus_lyric_File;
    private UploadFileInfo ucloud_audio_File;
    public int getSeqId() {
        return seqId;
    }

    public void setSeqId(int seqId) {
        this.seqId = seqId;
    }

    public long getOutTime() {
        return outTime;
    }

    public void setOutTime(long outTime) {
        this.outTime = outTime;
    }

    public UploadFileInfo getUcloud_mv_chorus_lyric_File() {
        return ucloud_mv_chorus_lyric_File;
    }

    public void setUcloud_mv_chorus_lyric_File(UploadFileInfo ucloud_mv_chorus_lyric_File) {
        this.ucloud_mv_chorus_lyric_File = ucloud_mv_chorus_lyric_File;
    }

    public UploadFileInfo getUcloud_mv_cover_File() {
        return ucloud_mv_cover_File;
    }

    public void setUcloud_mv_cover_File(UploadFileInfo ucloud_mv_cover_File) {
        this.ucloud_mv_cover_File = ucloud_mv_cover_File;
    }

    public UploadFileInfo getUcloud_mv_File() {
        return ucloud_mv_File;
    }

    public void setUcloud_mv_File(UploadFileInfo ucloud_mv_File) {
        this.ucloud_mv_File = ucloud_mv_File;
    }

    public UploadFileInfo getUcloud_mv_audio_File() {
        return ucloud_mv_audio_File;
    }

    public void setUcloud_mv_audio_File(UploadFileInfo ucloud_mv_audio_File) {
        this.ucloud_mv_audio_File = ucloud_mv_audio_File;
    }

    public UploadFileInfo getUcloud_chorus_lyric_File() {
        return ucloud_chorus_lyric_File;
    }

    public void setUcloud_chorus_lyric_File(UploadFileInfo ucloud_chorus_lyric_File) {
        this.ucloud_chorus_lyric_File = ucloud_chorus_lyric_File;
    }

    public UploadFileInfo getUcloud_audio_File() {
        return ucloud_audio_File;
    }

    public void setUcloud_audio_File(UploadFileInfo ucloud_audio_File) {
        this.ucloud_audio_File = ucloud_audio_File;
    }



    /**
     * A non-static inner class, so each instance is tied to an enclosing bean and must be created
     * through one, as in bean.new UploadFileInfo().
     */
    public class UploadFileInfo {
        private String filePath;   //文件路径
        private String key;
        private String host;
        private int blkSize;   //块大小
        private long fileSize;   //文件大小
        /**
         * Both ETag fields start as empty strings rather than null, unlike the other String
         * fields.
         */
        private String eTag="";
        private String finETag="";
        private int partMaxNum;   //最大片数

        public String getBucket() {
            return bucket;
        }

        public void setBucket(String bucket) {
            this.bucket = bucket;
        }

        public String getServerId() {
            return serverId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }

        public String getUploadId() {
            return uploadId;
        }

        public void setUploadId(String uploadId) {
            this.uploadId = uploadId;
        }

        /**
         * bucket, serverId and uploadId are declared here, between their accessors, and stay null
         * until set.
         */
        private String bucket;
        private String serverId;
        private String uploadId;
        private String part;
        private String init;
        private String fin;
        /**
         * No setter here checks partNum against partMaxNum.
         */
        private int partNum;

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getBlkSize() {
            return blkSize;
        }

        public void setBlkSize(int blkSize) {
            this.blkSize = blkSize;
        }

        public long getFileSize() {
            return fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String geteTag() {
            return eTag;
        }

        public void seteTag(String eTag) {
            this.eTag = eTag;
        }

        public List<Integer> getPartSuccList() {
            return partSuccList;
        }

        /**
         * Stores the caller's list itself, so later changes made through either side are shared.
         */
        public void setPartSuccList(List<Integer> partSuccList) {
            this.partSuccList = partSuccList;
        }

        public int getPartNum() {
            return partNum;
        }

        public void setPartNum(int partNum) {
            this.partNum = partNum;
        }

        public String getPart() {
            return part;
        }

        public void setPart(String part) {
            this.part = part;
        }

        public String getInit() {
            return init;
        }

        public void setInit(String init) {
            this.init = init;
        }

        public String getFin() {
            return fin;
        }

        public void setFin(String fin) {
            this.fin = fin;
        }

        public int getPartMaxNum() {
            return partMaxNum;
        }

        public void setPartMaxNum(int partMaxNum) {
            this.partMaxNum = partMaxNum;
        }

        public String getFinETag() {
            return finETag;
        }

        public void setFinETag(String finETag) {
            this.finETag = finETag;
        }

        /**
         * Starts null, so getPartSuccList returns null until a list is set.
         */
        private List<Integer> partSuccList;
    }
}
