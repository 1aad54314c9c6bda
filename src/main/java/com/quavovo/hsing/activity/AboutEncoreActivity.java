/*
 * Shows the app's about screen with the installed version name, fan-page and website links, a
 * service email and a button that checks for updates. The update check goes through AppUpdater,
 * and its answer comes back to onEvent as event code 4001, which dismisses the loading dialog and
 * disables the button when no newer version exists. On creation it also fetches ping hosts into
 * Analytics.layoutArray. Repeated logo taps, counted in clickCount and reset by run(), open
 * PingTestActivity.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.AppUpdater;
import com.quavovo.hsing.utils.AppUtils;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Acts as its own Runnable: run() is posted on the logo view to reset the tap counter.
 */
public class AboutEncoreActivity extends BasicActivity implements View.OnClickListener, EventBus.EventSubscriber, Runnable {

    /**
     * Logo taps in the current burst; only reset by run(), so after five taps each further tap
     * inside the window opens the page again.
     */
    private int clickCount;

    private ImageView logoView;
    private TextView versionText;
    private Button updateButton;

    private void initView() {

        versionText = (TextView) findViewById(R.id.activity_about_hsing_version_tv);
        updateButton = (Button) findViewById(R.id.activity_about_hsing_update_btn);

        // Labels are read through ResourceManager rather than set in the layout.
        updateButton.setText(ResourceManager.getInstance().getString(R.string.check_new_version));

        ((TextView) findViewById(R.id.middle_tv)).setText(ResourceManager.getInstance().getString(R.string.fb_fans_page));

        logoView = (ImageView) findViewById(R.id.activity_about_hsing_logo_iv);
        logoView.setImageBitmap(BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.about_encore_logo, null));
        logoView.setOnClickListener(this);

        String versionName = AppUtils.getVersionName(getApplicationContext());

        // Concatenating with an empty string makes a null version name display as the text "null"
        // instead of being passed as null.
        versionText.setText("" + versionName);
        updateButton.setOnClickListener(this);


        TextView fbFansPageText = ((TextView) findViewById(R.id.about_encore_fb_fans_page_tv));
        fbFansPageText.setText(ResourceManager.getInstance().getString(R.string.app_name));
        fbFansPageText.setOnClickListener(this);

        TextView topText = (TextView) findViewById(R.id.top_tv);
        topText.setText(ResourceManager.getInstance().getString(R.string.official_website));

        TextView officialPageText = ((TextView) findViewById(R.id.about_encore_official_page_tv));
        officialPageText.setText(ResourceManager.getInstance().getString(R.string.official_url));
        officialPageText.setOnClickListener(this);

        // The "gosing" build hides the whole official website row: the anchor label, its caption
        // and the link.
        if (ApiConfig.appName.equals("gosing")) {
            findViewById(R.id.about_encore_top_anchor_tv).setVisibility(View.INVISIBLE);
            topText.setVisibility(View.INVISIBLE);
            officialPageText.setVisibility(View.INVISIBLE);
        }

        ((TextView) findViewById(R.id.about_encore_service_email_name_tv))
                .setText(ResourceManager.getInstance().getString(R.string.service_email));
        ((TextView) findViewById(R.id.about_encore_service_email_tv)).
                setText(ResourceManager.getInstance().getString(R.string.service_email_num));

    }

    // Fetches the host list used by the ping test page
    public void registerLogoutReceiver() {
        // Only an HTTP 200 reply whose JSON has a "hosts" key replaces Analytics.layoutArray. Any
        // other status, a missing key or a parse failure keeps the previous value and only prints
        // the stack trace.
        ApiClient.request(ApiConfig.pingHostsUrl, "get_ping_host", ApiClient.HttpMethod.GET, null, new ApiClient.Callback() {
            @Override
            public void onResult(int statusCode, String body, int tag, Object obj) {
                if (statusCode == HttpURLConnection.HTTP_OK) {

                    try {

                        JSONObject jsonObj = new JSONObject(body);
                        if (jsonObj.has("hosts")) {
                            Analytics.layoutArray = jsonObj.getJSONArray("hosts");

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }, 0, null);
    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        // Events can arrive while the activity is closing, so views are not touched then.
        if (isFinishing()) {
            return;
        }
        switch (msg.code) {
            case 4001:
                LoadingDialog2.dismiss();
                // When handleError() reports it has dealt with the message, nothing more is done;
                // the dialog is already gone either way.
                if (msg.handleError()) {
                    return;
                }
                if (msg.success) {
                    AppUpdater.UpdateInfo updateInfo = (AppUpdater.UpdateInfo) msg.data;
                    // Example: server code 12 against installed code 12 disables the button with
                    // "latest version". Server code 13 changes nothing on this screen.
                    if (updateInfo.updateVersionCode <= AppUtils.getVersionCode(getApplicationContext())) {
                        updateButton.setEnabled(false);
                        updateButton.setText(ResourceManager.getInstance().getString(R.string.current_version_is_latest));
                        ToastUtils.showText(AboutEncoreActivity.this, ResourceManager.getInstance().getString(R.string.current_version_is_latest));
                    }
                }
                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {


            case R.id.about_encore_fb_fans_page_tv:

                Intent fbFansPageIntent = new Intent();
                fbFansPageIntent.setAction(Intent.ACTION_VIEW);
                fbFansPageIntent.setData(Uri.parse(ApiConfig.fbFansPageUrl));
                // resolveActivity returning null means no installed app handles the URL, so
                // startActivity is skipped rather than throwing ActivityNotFoundException.
                if (fbFansPageIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(fbFansPageIntent);
                }
                break;

            case R.id.about_encore_official_page_tv:
                Intent officialPageIntent = new Intent();
                officialPageIntent.setAction(Intent.ACTION_VIEW);
                officialPageIntent.setData(Uri.parse(ApiConfig.homeUrl));
                if (officialPageIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(officialPageIntent);
                }
                break;


            case R.id.activity_about_hsing_logo_iv:
                // Five taps, each within 2 seconds of the last, open the ping test page
                logoView.removeCallbacks(this);
                // Each tap cancels the pending reset and posts a new one, so the count survives
                // only while taps are under 2 seconds apart. Example: taps at 0, 1, 2, 3 and 4
                // seconds reach five and open the page; a 3-second pause resets the count to 0
                // first.
                logoView.postDelayed(this, 2000);
                clickCount++;
                if ((clickCount >= 5)) {
                    startActivity(new Intent(AboutEncoreActivity.this, PingTestActivity.class));
                }
                break;
            case R.id.activity_about_hsing_update_btn:

                // The dialog is shown before the check starts, so the 4001 result handled in
                // onEvent can dismiss it.
                LoadingDialog2.show(AboutEncoreActivity.this, R.string.checking_version);
                AppUpdater.getInstance().checkUpdate(this, true);
                AppUpdater.getInstance().setAllowSkip(false);
                break;


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_encore);

        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.about_hsing, backListener);

        initView();
        // Registered after initView so that updateButton exists before any 4001 event is
        // delivered.
        EventBus.getInstance().register(this, new int[]{
                4001
        });

        // The ping host request is sent on every creation of this screen.
        registerLogoutReceiver();

    }


    @Override
    protected void onDestroy() {
        // Unregisters from the event bus, disables AppUpdater and dismisses any dialog so nothing
        // reports back to a destroyed activity.
        EventBus.getInstance().unregister(this);
        AppUpdater.getInstance().setEnabled(false);
        LoadingDialog2.dismiss();
        super.onDestroy();
    }

    @Override
    public void run() {
        clickCount = 0;
    }
}
