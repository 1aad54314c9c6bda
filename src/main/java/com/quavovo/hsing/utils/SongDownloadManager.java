/*
 * Runs song downloads in two steps, lyric first and accompaniment second, through DownloadManager,
 * and receives each task's progress and end as its DownloadListener. A lyric task is tracked in
 * lyricDownloads under the id songId*100, and an accompaniment task in songDownloads under songId,
 * so onProgress and onFinished tell the two apart by which map holds the id. pendingSongs holds
 * each song from lyric start until its accompaniment finishes or either step fails. Download state
 * 2 (downloading), 1 (done) or 0 (reset) is written to the Song, saved or deleted through SongDao,
 * and broadcast to the registered SongListeners. The call order is startDownload, then
 * downloadLyric, onFinished for the lyric id, downloadAccompany, and finally onProgress and
 * onFinished for the song id.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.SongDao;
import com.quavovo.hsing.event.SongListener;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.utils.http.DownloadManager;
import com.quavovo.hsing.utils.http.FileDownloader;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SongDownloadManager implements FileDownloader.DownloadListener {
    private static volatile SongDownloadManager instance;
    /**
     * Notified in registration order on every state or progress change.
     */
    private ArrayList<SongListener> listeners = null;
    /**
     * Accompaniment downloads keyed by songId, in the order they started.
     */
    private LinkedHashMap<Long, Song> songDownloads = null;
    /**
     * Lyric downloads keyed by songId*100, so a lyric id never looks up an accompaniment entry.
     */
    private LinkedHashMap<Long, Song> lyricDownloads = null;
    /**
     * Songs whose two-step download is still under way, keyed by songId.
     */
    private LinkedHashMap<Long, Song> pendingSongs = null;

    //用于注册对歌曲下载情况的监听
    public void addListener(SongListener listener)
    {
        listeners.add(listener);
    }

    //用于移除对歌曲下载情况的监听
    public void removeListener(SongListener listener)
    {
        listeners.remove(listener);
    }

    private SongDownloadManager()
    {
        listeners = new ArrayList<>();
        songDownloads = new LinkedHashMap<>();
        lyricDownloads = new LinkedHashMap<>();
        pendingSongs = new LinkedHashMap<>();
    }

    /**
     * 采用双重检查方式创建单例，既实现了延迟加载，也处理了多线程创建的问题。
     */
    public static SongDownloadManager getInstance() {
        if (instance == null) {
            synchronized (SongDownloadManager.class) {   //保证多线程安全
                if (instance == null) {
                    instance = new SongDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * 同步地开始下载歌词，并将歌曲登记到下载队列中。
     */
    private synchronized void downloadLyric(Song song) {
        String lyricUrl = song.getLyricUrl();
        // Example: song 123 gets lyric task id 12300 while its accompaniment uses 123, keeping
        // both tasks distinct in DownloadManager.
        long lyricId = song.getSongId() * 100;
        String saveName = String.valueOf(song.getSongId());
        String saveDir = ApiConfig.rootPath;

        // Uses Song equality to skip a song already in either stage, so a repeated start does not
        // queue it twice.
        if(!songDownloads.containsValue(song) && !lyricDownloads.containsValue(song))
        {
            lyricDownloads.put(lyricId, song);
            if (pendingSongs != null) {
                if (!pendingSongs.containsValue(song))
                    pendingSongs.put((long)song.getSongId(), song);
            }

            // For song id 52794 or a song with isBgm set, no lyric is fetched; calling onFinished
            // with result 0 runs the lyric-success path at once, so the accompaniment download
            // starts inside this call.
            if (song.getSongId() != 52794 && !song.isBgm) {
                //开始下载歌词
                DownloadManager.getInstance().downloadFile(lyricUrl, lyricId, saveName, saveDir, this, false, false, null, false);
            } else {
                //无需歌词时直接按歌词下载成功处理，继续下载伴奏
                onFinished(lyricId, 0, 0L, null);
            }
        }
    }


    /**
     * 用于下载伴奏(accompaniment)的方法
     */
    private synchronized void downloadAccompany(Song song) {
        // Uses pathBackup only when Analytics.isBackup() is true and a backup path exists;
        // otherwise uses the normal song URL.
        String sourceUrl = Analytics.isBackup() && song.pathBackup != null ? song.pathBackup : song.getSongUrl();
        long downloadId = (long)song.getSongId();
        String saveName = getAccompanyFileName(song);
        String saveDir = ApiConfig.rootPath;

        // Registering before the download starts makes progress and finish callbacks for this id
        // find the song; a second call for the same id returns early and leaves the running
        // download alone.
        if (!songDownloads.containsKey(downloadId)) {
            songDownloads.put(downloadId, song);
        } else {
            return;
        }

        //下载伴奏文件，结果回调到本类
        DownloadManager.getInstance().downloadFile(sourceUrl, downloadId, saveName, saveDir, this, false, false, "accompany", true);
    }

    /**
     * 将下载状态设为2，同时将本次下载的Song保存到本地数据库，方便重新打开app后对各歌曲的下载状态进行还原。
     */
    private void markDownloading(Song entity){
        entity.setDownloadState(2);
        SongDao.getInstance(HSingApplication.getInstance()).saveSong(entity);
        for (SongListener listener : listeners) {
            listener.onSongChanged(entity, false);
        }
    }

    /**
     * 从onProgress2调用，将下载状态设为2并通知监听器，不保存到数据库。
     */
    private void notifyDownloading(Song newSong){
        newSong.setDownloadState(2);
        for (SongListener listener : listeners) {
            listener.onSongChanged(newSong, false);
        }
    }

    /**
     * 伴奏下载成功时调用，将下载状态设为1并保存到数据库。
     */
    private void markDownloaded(Song newSong) {
        newSong.setDownloadState(1);
        SongDao.getInstance(HSingApplication.getInstance()).saveSong(newSong);
        for (SongListener listener : listeners) {
            listener.onSongChanged(newSong, false);
        }
    }

    public ArrayList<Song> getPendingSongs() {
        // Returns a copy, so changes the caller makes to the list do not touch the internal map.
        ArrayList<Song> songs = new ArrayList<>();
        songs.addAll(pendingSongs.values());
        return songs;
    }

    public ArrayList<Song> getDownloadingSongs() {
        ArrayList<Song> songs = new ArrayList<>();
        songs.addAll(songDownloads.values());
        return songs;
    }

    /**
     * 下载失败或被取消时在onFinished中调用，重置下载状态并删除本地记录。
     */
    private void resetSong(Song song, boolean isCanceled) {
        song.setDownloadState(0);
        // The record is deleted by song id and the current user's uid, undoing the save made when
        // the download started.
        SongDao.getInstance(HSingApplication.getInstance()).deleteSong(song.SongId, HSingApplication.getInstance().getUid());
        for (SongListener listener : listeners) {
            listener.onSongChanged(song, isCanceled);
        }
    }

    /**
     * 启动下载歌曲的操作。需要先下载歌词，再下载伴奏
     */
    public void startDownload(Song song){
        // The downloading state is saved and broadcast before the lyric is queued, so the UI
        // updates at once; if downloadLyric skips an already queued song, this state update still
        // happens.
        markDownloading(song);
        downloadLyric(song);
    }

    /**
     * 获取伴奏的文件名，有原唱时加上orig_前缀
     */
    public String getAccompanyFileName(Song song) {
        // Example: song 42 with an original vocal saves as "orig_42.hsing", otherwise as
        // "42.hsing".
        if (song.hasOrig()) {
            return "orig_" + song.getSongId() + ".hsing";
        }
        return song.getSongId() + ".hsing";
    }

    /**
     * 取消歌曲伴奏和歌词的下载，并清除下载进度和状态。
     */
    public synchronized void cancelDownload(Song song){
        int songId = song.getSongId();
        long lyricId = songId * 100;
        long downloadId = (long) songId;

        // Both task ids are cancelled because the song may be in either stage.
        DownloadManager.getInstance().cancelDownload(downloadId);

        DownloadManager.getInstance().cancelDownload(lyricId);

        // With the entries removed, any later onProgress or onFinished for these ids finds no song
        // and is ignored; this method neither changes the database nor notifies listeners.
        pendingSongs.remove(downloadId);
        lyricDownloads.remove(lyricId);
        songDownloads.remove(downloadId);
        song.setDownloadProgress(0);
        song.setDownloadState(0);
    }

    /**
     * 如果下载的是歌词，只通知监听器状态变化，不更新进度。
     * 如果下载的是伴奏，会更新目标song的进度百分比，并通知监听当前歌曲的各View更新进度。
     */
    @Override
    public void onProgress(long downloadId, long totalRead, long totalSize, String path) {
        //获取到目标Song实例
        Song song = songDownloads.get(downloadId);

        //计算当前的下载进度，用于更新当前song的downloadProgress。
        int progress = (int)(100 * totalRead * 1.0f / totalSize);
        // progress is 100*totalRead/totalSize, truncated; for example, 512 of 2048 bytes gives 25.
        if (song != null) {
            //正在下载伴奏，更新歌曲大小
            song.setSongSize(totalSize);
            int preProgress = song.getDownloadProgress();
            // Stored progress changes only at 100 or after a gain of more than 10 points: from 20,
            // a value of 31 is stored but 30 is not, which limits state broadcasts.
            if (progress == 100 || progress - preProgress > 10) {
                song.setDownloadProgress(progress);
                //更新song的状态并通知各监听器
                notifyDownloading(song);
            }

            //给监听当前进度的UI更新最新的下载进度
            for (SongListener listener : listeners) {
                // Progress listeners get every computed value, not only the throttled ones stored
                // above.
                listener.onSongProgress(song.getSongId(), progress);
            }
        } else {
            // Lyric progress only re-sends the downloading state; lyric size and percent are not
            // tracked.
            Song detailSong = lyricDownloads.get(downloadId);
            if (detailSong != null) {
                notifyDownloading(detailSong);
            }
        }
    }

    /**
     * 下载任务结束的回调。
     * 伴奏下载成功时标记歌曲下载完成，歌词下载成功时继续下载伴奏；
     * 下载失败时重置歌曲状态，并将歌曲从对应的下载列表中移除。
     */
    @Override
    public void onFinished(long downloadId, int resultCode, long fileSize, String path) {
        // Result 0 means success; result 3 marks the failure as a cancellation for listeners, and
        // any other code is a plain failure.
        boolean success = resultCode == 0;
        Song song = songDownloads.get(downloadId);
        if (song != null) {
            //给当前正在下载的song赋值大小
            song.setSongSize(fileSize);
            if (success) {
                markDownloaded(song);
            } else {
                resetSong(song, resultCode == 3);

            }
            // Removed after listeners are told, so callbacks can still see the song as in progress
            // through getDownloadingSongs.
            songDownloads.remove(downloadId);
            pendingSongs.remove(downloadId);
        } else {
            Song detailSong = lyricDownloads.get(downloadId);
            if (detailSong != null) {
                // On success the song is registered under its accompaniment id before its lyric
                // entry is removed below, so it is never absent from both maps during the handoff
                // and the duplicate check in downloadLyric still holds.
                if (success){
                    //歌词下载完成，继续下载伴奏
                    downloadAccompany(detailSong);
                }
                else {
                    resetSong(detailSong, resultCode == 3);
                    // pendingSongs is keyed by songId, not by the lyric id in downloadId, so the
                    // song id is used here.
                    pendingSongs.remove((long) detailSong.getSongId());
                }
                lyricDownloads.remove(downloadId);
            }
        }
    }

}
