/*
 * Cuts a picked picture to its centre square and saves it as a JPEG for the caller. onCreate
 * decodes the intent's data Uri through loadCenterSquare. That method reads the bounds first,
 * decodes at a power-of-two reduction, crops the middle square and scales it down to at most
 * MAX_SIZE. The result is kept in cropped until the OK tap writes it to the path in the "output"
 * extra. Failure to load closes the screen with a toast. Failure to write closes it without
 * RESULT_OK.
 */
package com.quavovo.hsing.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.ToastUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * In-app square crop for devices without a usable system crop (PhotoPicker2): shows the picture
 * from the intent's data Uri cut to its centre square and, on OK, writes that square as JPEG to
 * the path in extra output (at most MAX_SIZE pixels a side) and returns RESULT_OK.
 */
public class PhotoCropActivity extends BasicActivity implements View.OnClickListener {

    /**
     * Upper bound for both sides of the saved square, in pixels; smaller pictures keep their own
     * size.
     */
    private static final int MAX_SIZE = 640;

    /**
     * Square shown on screen and written on OK; non-null once onCreate passes its check.
     */
    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_crop);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.act_crop_photo, backListener);
        TextView okButton = (TextView) findViewById(R.id.photo_crop_ok_btn);
        okButton.setText(ResourceManager.getInstance().getString(R.string.ok));
        okButton.setOnClickListener(this);
        cropped = loadCenterSquare(getIntent().getData());
        if (cropped == null) {
            ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.faile));
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.photo_crop_iv)).setImageBitmap(cropped);
    }

    private Bitmap loadCenterSquare(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            // The first pass reads only the width and height, so no pixels are allocated. The
            // stream is then reopened for the real decode.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
            // Decodes at the largest power-of-two reduction that keeps the short side at least
            // MAX_SIZE.
            int sample = 1;
            int shortSide = Math.min(bounds.outWidth, bounds.outHeight);
            // For a 3000×2000 picture the short side is 2000. 2000/2 = 1000 ≥ 640 gives sample 2;
            // 2000/4 = 500 < 640 stops, so it decodes at 1500×1000.
            while (shortSide / (sample * 2) >= MAX_SIZE) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = getContentResolver().openInputStream(uri);
            Bitmap full = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (full == null) {
                return null;
            }
            int side = Math.min(full.getWidth(), full.getHeight());
            // The crop starts at half the excess on the long axis. For 1500×1000 the side is 1000
            // and the offsets are (250, 0).
            Bitmap square = Bitmap.createBitmap(full, (full.getWidth() - side) / 2, (full.getHeight() - side) / 2, side, side);
            // The 1000-pixel square from the example is scaled to 640×640; a square of 640 or less
            // is left as is.
            if (side > MAX_SIZE) {
                square = Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true);
            }
            return square;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        // A missing "output" extra makes FileOutputStream throw, which lands in the catch and
        // shows the failure toast.
        String output = getIntent().getStringExtra("output");
        try {
            OutputStream out = new FileOutputStream(output);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // RESULT_OK is set only after the JPEG (quality 90) was written and closed. The screen
            // finishes either way.
            setResult(RESULT_OK);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.faile));
        }
        finish();
    }
}
