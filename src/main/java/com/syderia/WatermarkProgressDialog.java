/*
 * Runs a watermarking job behind a progress dialog. startWatermark renders the watermark image,
 * builds a ShareManager for the song and starts a WatermarkMp4Writer that reports back through
 * onProgress. Cancelling the dialog stops the writer and drops the reference to it.
 */
package com.syderia;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.ProgressListener;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.ShareMessage;
import com.quavovo.hsing.utils.ShareManager;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.views.ProgressDialog;

/**
 * Shows watermarking progress. At 100 it closes itself and passes the finished file to
 * ShareManager.
 */
public class WatermarkProgressDialog extends ProgressDialog implements DialogInterface.OnCancelListener, ProgressListener {
    private Handler handler;
    private WatermarkMp4Writer writer;
    private int progress;
    private Activity activity;
    private ShareManager videoLoader;
    private int songId;

    /**
     * Holds ARGB pixels in row-major order with width entries per row, which the writer blends
     * into each frame.
     */
    public static class WatermarkBitmap {
        int[] pixels;
        int width;
        int height;
    }

    public WatermarkProgressDialog(Activity activity_, int theme, String msg) {
        super(activity_, theme, msg);

        activity = activity_;
        setOnCancelListener(this);
        // The no-argument Handler binds to the looper of the thread that builds the dialog. The
        // share call therefore runs there, not on the writer's worker thread, which is where
        // onProgress is called.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                videoLoader.shareVideoToInstagram(FileUtils.getVideoDir() + songId  + ".mv");
            }
        };
    }

    private WatermarkBitmap createWatermarkBitmap(int uid) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setTextSize(20);
        paint.setColor(Color.WHITE);

        Bitmap bitmap1 = BitmapUtils.decodeSampledBitmap(HSingApplication.getInstance().getResources(), R.drawable.watermark, null);
        // The canvas is 18 px taller than the drawable to leave a strip below it for the UID text,
        // which is drawn centered in white with a dark shadow. The pixels are then copied out with
        // a row stride equal to the width.
        Bitmap bitmap = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight()+18, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap1, null, new RectF(0, 0, bitmap1.getWidth(), bitmap1.getHeight()), paint);


        String watermarkStr = "UID:" + uid;
        Rect bounds = new Rect();

        paint.setShadowLayer(2.0f, 0.0f, 0.0f, 0x90000000);
        paint.getTextBounds(watermarkStr, 0, watermarkStr.length(), bounds);
        canvas.drawText(watermarkStr, (bitmap1.getWidth() - bounds.width()) / 2, bitmap1.getHeight() + bounds.height(), paint);

        int[] pix = new int[bitmap1.getWidth() * (bitmap1.getHeight() + 18)];
        bitmap.getPixels(pix, 0, bitmap1.getWidth(), 0, 0, bitmap1.getWidth(), bitmap1.getHeight()+18);
        bitmap.recycle();
        bitmap1.recycle();

        WatermarkBitmap watermark = new WatermarkBitmap();
        watermark.pixels = pix;
        watermark.width = bitmap1.getWidth();
        watermark.height = bitmap1.getHeight()+18;
        return watermark;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // This also fires when onProgress cancels the dialog at 100. By then the writer has passed
        // its last cancelled check, so the finished file is kept.
        if (writer != null) {
            writer.cancel();
            writer = null;
        }
    }

    @Override
    public void show() {
        super.show();
        setProgress(progress);
    }

    public void startWatermark(int uid, Song song) {
        songId = song.SongId;
        ShareMessage request = new ShareMessage(songId);
        videoLoader = null;
        videoLoader = new ShareManager(activity, request);
        // The source is read from the cache directory, while the writer saves to the video
        // directory under the same song id, which is the path the handler later shares.
        writer = new WatermarkMp4Writer(createWatermarkBitmap(uid), song.getSongId(), ApiConfig.cacheDir + song.getSongId() + ".mv", this);
        writer.start();
    }

    @Override
    public void setProgress(int progress) {
        // The value is stored even while the dialog is hidden, so show() can apply it later.
        this.progress = progress;

        if (isShowing()) {
            super.setProgress(progress);
        }
    }

    @Override
    public void onProgress(int progress) {
        setProgress(progress);
        // cancel() runs first and, through onCancel, drops the writer reference. The empty message
        // then schedules the share on the handler's thread.
        if(progress == 100){
            cancel();
            handler.sendEmptyMessage(0);
        }
    }

    public int getSongId() {
        return songId;
    }
}
