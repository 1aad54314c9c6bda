/*
 * Full-screen ad built from an AdsPage passed as "extra_ad". It loads the ad image in the
 * background and sets it as the image view's background. After a short delay it starts the skip
 * button countdown, and it finishes when the countdown is cancelled or skip is tapped. Showing the
 * ad reports event type 0, and tapping the image reports type 1 before opening its link in
 * BaseWebViewActivity. Back presses do nothing.
 */
package com.quavovo.hsing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.CancelCallback;
import com.quavovo.hsing.model.AdsPage;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.views.SkipButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;

public class AdsActivity extends Activity implements View.OnClickListener {

    private ImageView adImage;
    private SkipButton skipButton;
    private AdsPage adsPage;

    @Override
    public void finish() {
        super.finish();
        // Every finish call, including the one from the countdown callback, goes through here and
        // gets the fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.jump_text:
                finish();
                break;
            case R.id.ads_image:
                // The click report runs on a pool thread, so opening the link does not wait for
                // it.
                reportAdEvent(1);
                Intent intent = new Intent(this, BaseWebViewActivity.class);
                intent.putExtra("base_webview_url", adsPage.getLink());
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads);

        adsPage = (AdsPage) getIntent().getSerializableExtra("extra_ad");

        initViews();

        // The show is reported once per create, after the views are set up.
        reportAdEvent(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 回收Background
        if (null != adsPage) {
            // The background is detached before its bitmap is recycled, so the view never draws a
            // freed bitmap.
            Drawable drawable = adImage.getBackground();
            adImage.setBackground(null);
            if (null != drawable && drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (null != bitmap) {
                    bitmap.recycle();
                }
            }
        }
    }

    private void initViews() {
        adImage = (ImageView) findViewById(R.id.ads_image);

        skipButton = (SkipButton) findViewById(R.id.jump_text);
        skipButton.setOnClickListener(this);
        skipButton.setOnCancleListener(new CancelCallback() {
            @Override
            public void onCancel() {
                finish();
            }
        });

        // The load is asynchronous and the bitmap is applied only on success; a failed or
        // cancelled load leaves the view with no background.
        ImageLoader.getInstance().loadImage(adsPage.getImage(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                AdsActivity.this.adImage.setBackground(new BitmapDrawable(getResources(), loadedImage));
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });

        adImage.setOnClickListener(this);

        // 延迟500ms 开始倒计时
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        skipButton.startCountdown(adsPage.showtime);
                    }
                });
            }
        }).start();
    }

    /**
     * Fire-and-forget report on the long-task pool. It sends a GET to the index endpoint with the
     * action name, ad id, event type and the current uid and token. No callback is passed, so the
     * result is ignored.
     */
    private void reportAdEvent(final int type) {
        ThreadPoolManager.getInstance().executeLong(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("action", "activity.reportAdCount");
                map.put("id", adsPage.id);
                map.put("type", type);
                map.put("uid", HSingApplication.getInstance().getUid());
                map.put("token", HSingApplication.getInstance().getToken());
                ApiClient.request(ApiConfig.indexUrl, "activity.reportAdCount", ApiClient.HttpMethod.GET, map, null, 0, null);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the ad is shown
    }
}
