/*
 * Asks whether to keep a finished recording, with a cancel button that counts down from 5 seconds
 * and dismisses the dialog on its own when it reaches 0. setSong shows the dialog, stores the song
 * and starts the countdown. A Handler ticks once a second until 0, and onDismiss stops it. Saving
 * checks free space, then writes a signed copy of the temporary MP3 into the temp directory,
 * records a MySong row and copies the song's lyric mark file next to it. The same millisecond
 * timestamp names the output file, the copied lyric file and the row's timeSpan.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.MySongStore;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.Md5Util;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.SignKeyUtil;
import com.quavovo.hsing.utils.StorageUtils;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

public class SaveSongDialog extends ConfirmDialog implements ItemSelectListener,DialogInterface.OnDismissListener{


    private Song song;
    private Context context;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Seconds left before the dialog closes itself; setSong resets it to 5.
     */
    public int countdown;
    private Handler countdownHandler;
    private long songTime;

    public SaveSongDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
        super(context);

        this.context = context;
        this.dismissListener = dismissListener;

        setContentGravity(Gravity.CENTER);
        setContentText(ResourceManager.getInstance().getString(R.string.save_song));
        setOnDismissListener(this);

        setNegativeButton(String.format(Locale.US,ResourceManager.getInstance().getString(R.string.cancel_d),5), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int which) {
                dialog.dismiss();
                Analytics.reportTypedEvent("kroom_record_artwork", "cancel");
            }
        });
        setPositiveButton(ResourceManager.getInstance().getString(R.string.save), this);


        // Each message lowers countdown by one and relabels the cancel button. It starts at 5 and
        // reaches 0 after five ticks, roughly five seconds, when the dialog dismisses and reports
        // a timeout.
        countdownHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                countdown--;
                setNegativeButtonText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.cancel_d), countdown));
                if(countdown>0){
                    countdownHandler.sendEmptyMessageDelayed(0, 1000);
                }else {
                    dismiss();
                    Analytics.reportTypedEvent("kroom_record_artwork","timeout");
                }
            }
        };

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dismissListener.onDismiss(this);
        countdownHandler.removeCallbacksAndMessages(null);
    }


    public void setSong(Song song,long songTime) {
        // The dialog is shown before the song is stored and the first tick is queued one second
        // out.
        super.show();

        this.song = song;
        this.songTime = songTime;
        countdown = 5;

        setNegativeButtonText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.cancel_d), countdown));
        countdownHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void onItemSelected(DialogHandle dialog, int which) {
        if(!StorageUtils.hasEnoughSpace(105840000l)){// 需106MB
            ToastUtils.makeText(HSingApplication.getInstance(), R.string.no_memory_4, Toast.LENGTH_SHORT).show();
            return;
        }

        if(song == null){
            ToastUtils.makeText(HSingApplication.getInstance(), R.string.save_song_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        long timeSpan = System.currentTimeMillis();
        if(exportSignedSong(ApiConfig.songTempMp3Path, ApiConfig.tempDir, timeSpan,String.valueOf(timeSpan)+".hsing")){
            saveRecording(timeSpan);
        }else{
            ToastUtils.makeText(HSingApplication.getInstance(), R.string.save_song_fail, Toast.LENGTH_SHORT).show();
        }
        Analytics.reportTypedEvent("kroom_record_artwork","save");
    }

    private void saveRecording(long timeSpan) {
        // Copies the lyric mark file for this song id into the temp directory, under the same
        // timestamp name as the exported recording.
        File srcDirFile = new File(FileUtils.getLyricMarkDir() ,"lyric_mark_"+song.getSongId());
        File desDirFile = new File(ApiConfig.tempDir ,String.valueOf(timeSpan));
        FileUtils.copyFile(srcDirFile.getPath(),desDirFile.getPath());
    }


    /**
     * Returns true only when the signed file is fully written and the MySong row is saved. The
     * result variable is destroy, which is set true after the copy loop and put back to false by
     * the catch. The signed tag comes first in the output, followed by the whole source file.
     */
    public boolean exportSignedSong(String srcMp3Filename, String dirName, long timeSpan, String outFilename) {
        File pcmfile = null;
        FileOutputStream writer = null;
        RandomAccessFile readFile = null;
        boolean destroy=false;
        try {
            pcmfile = new File(srcMp3Filename);
            if(!pcmfile.exists()){
                return  false;
            }
            readFile=new RandomAccessFile(srcMp3Filename,"r");
            // The last 100 bytes of the source are hashed into the tag. A source shorter than 100
            // bytes gives a negative seek, which throws and lands in the catch, so the method
            // returns false.
            readFile.seek(readFile.length()-100);
            byte[] tmp=new byte[100];
            readFile.read(tmp);
            // Rewinds so the copy loop below starts from the first byte of the source.
            readFile.seek(0);
            File dir=new File(dirName);
            if(!dir.exists()){
                dir.mkdirs();
            }
            final File outFile = new File(dir ,outFilename);


            writer = new FileOutputStream(outFile.getPath());

            // Writes the tag with the app uid, the song id, the timestamp and an MD5 of the
            // trailing 100 bytes read as a String.
            SignKeyUtil.writeSignedTag(writer, HSingApplication.getInstance().getUid(), song.getSongId(), timeSpan, Md5Util.md5(new String(tmp)));

            byte buffer[] = new byte[10240];
            int len;
            while ((len = readFile.read(buffer)) != -1) {
                writer.write(buffer, 0, len);
            }
            destroy = true;
            MySong mySong = new MySong();
            mySong.isUpLoad = 0;
            mySong.Singer = song.getSinger();
            mySong.setSongID(song.getMusicId());
            mySong.SongName = song.getSongName();
            mySong.songTime = songTime;
            mySong.timeSpan = timeSpan;
            mySong.type = 0;
            mySong.LyricUrl = song.getLyricUrl();
            mySong.headset = song.headset;
            mySong.volume = song.volume;
            mySong.mode = 0;
            mySong.chorusId=song.mChorusId;
            mySong.desc=song.desc;
            mySong.recordType=1;
            // If saving the row throws, the catch still makes the method return false, even though
            // the output file is already written.
            MySongStore.getInstance(context).saveSong(mySong);//保存到数据库中
            Toast.makeText(context,ResourceManager.getInstance().getString(R.string.save_song_success),Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            AppLogger.debug("SaveSongDialog",e.toString());
            destroy=false;
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            if (readFile != null) {
                try {
                    readFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return destroy;
    }

}
