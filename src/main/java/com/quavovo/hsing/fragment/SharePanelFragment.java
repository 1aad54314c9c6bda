/*
 * Adds sharing to a web page screen. The share data (title, text, link, image) comes from a Banner
 * passed in the arguments, from a banner that page JavaScript builds through shareLink, or from
 * the arguments of a JavaScript share call. Banner data is copied into the share fields by
 * applyBanner. Most channel methods fill the #SHARE_TYPE# placeholder in a local copy of the link,
 * set that link as the ShareManager source id and pass the content to ShareManager. A share menu
 * item appears when sharing is enabled, and each new page start resets the data to the argument
 * banner.
 */
package com.quavovo.hsing.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.SelectFocusFriendActivity;
import com.quavovo.hsing.model.Banner;
import com.quavovo.hsing.model.ShareItem;
import com.quavovo.hsing.ui.songfriends.ShareChannelDialog;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ShareActivityManager;
import com.quavovo.hsing.utils.ShareManager;
import com.quavovo.hsing.views.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SharePanelFragment extends WebFragment implements ShareItem.IShareCallback {

    /**
     * Decides whether the share menu item is added; forced to false when the banner has no link.
     */
    private boolean shareEnabled;
    private String shareTitle, shareContent, shareUrl, shareImage;
    /**
     * Thumbnail passed to the WeChat shares; it holds the launcher icon while the image loads and
     * after a failure or cancel.
     */
    private Bitmap shareBitmap;
    private ShareManager shareHelper;
    /**
     * Banner from the "banner" argument, used whenever setBanner gets null.
     */
    private Banner shareBanner;
    /**
     * Banner last applied; compared by reference, so applying the same object twice is skipped.
     */
    private Banner currentBanner;
    private ShareChannelDialog shareDialog;

    /**
     * Loads shareImage asynchronously at a 72 by 72 target size in RGB_565, cached on disk only,
     * and stores the result in shareBitmap. A share made before loading ends uses the launcher
     * icon set in onLoadingStarted.
     */
    private void isInitialUrl(){
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(false);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        DisplayImageOptions options = builder.build();
        ImageLoader.getInstance().loadImage(shareImage, new ImageSize(72, 72), options, new ImageLoadingListener(){

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Uses the fragment's getResources(), which needs the fragment attached; the other
                // callbacks use the application resources.
                shareBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                shareBitmap = BitmapFactory.decodeResource(HSingApplication.getInstance().getResources(), R.drawable.ic_launcher);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A null image keeps the launcher icon already set at start.
                if(loadedImage != null){
                    shareBitmap = loadedImage;
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                shareBitmap = BitmapFactory.decodeResource(HSingApplication.getInstance().getResources(), R.drawable.ic_launcher);
            }
        });
    }

    private void applyBanner(Banner banner) {
        // A null banner changes nothing, so the previous share data stays.
        if (banner == null) {
            return;
        }

        shareEnabled = banner.isShareEnable();
        shareTitle = banner.mShareTitle;
        shareContent = banner.mShareContent;
        shareUrl = banner.mShareUrl;
        if (shareUrl != null) {
            // Every #ID# becomes the user id, so "/p?u=#ID#" with uid 42 becomes "/p?u=42"; the
            // pattern has no regex metacharacters, so replaceAll matches it literally.
            if(shareUrl.contains("#ID#")){
                shareUrl = shareUrl.replaceAll("#ID#", String.valueOf(HSingApplication.getInstance().getUid()));
            }
        } else {
            shareEnabled = false;
        }

        shareImage = banner.mShareImage;
        // Starts the thumbnail load for the new image link.
        isInitialUrl();
    }

    /**
     * Replaces every #SHARE_TYPE#, so "/a?t=#SHARE_TYPE#" with "fb" gives "/a?t=fb"; returns null
     * when there is no link.
     */
    private String fillShareType(String type) {
        if (shareUrl == null) {
            return null;
        }
        return shareUrl.replaceAll("#SHARE_TYPE#", type);
    }

    @Override
    public void copyLink() {
        // The replacement goes into a local copy, so shareUrl keeps the placeholder for later
        // shares.
        String shareUrl = fillShareType("copy");

        ClipboardManager cm = (ClipboardManager) HSingApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(shareUrl);
        ToastUtils.makeText(HSingApplication.getInstance(), R.string.copied, Toast.LENGTH_SHORT).show();
        // The link goes to the clipboard even when null, but ShareActivityManager is told only for
        // a non-empty link.
        if(!TextUtils.isEmpty(shareUrl)){
            ShareActivityManager.getInstance().shareActivity(shareUrl, 5);
        }
    }

    @Override
    protected void onPageStarted2(String url) {
        // Each new page goes back to the argument banner; because setBanner compares by reference,
        // data is applied again only if a JavaScript banner replaced it.
        setBanner(null);
    }

    /**
     * Does not load a page: a non-null link replaces shareUrl, then the share dialog is shown with
     * reloadItems(false). The dialog is built once and reused.
     */
    protected void loadUrl(String url) {
        if (url != null) {
            shareUrl = url;
        }

        if (shareDialog == null) {
            shareDialog = new ShareChannelDialog(getActivity(), this, null);
        }

        shareDialog.reloadItems(false);
        shareDialog.showAtLocation(webView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Expects arguments to be present; a missing "banner" entry leaves shareBanner null, and
        // setBanner(null) then applies nothing.
        shareBanner = (Banner) getArguments().getSerializable("banner");
        shareHelper = new ShareManager(getActivity());
        // Marked as used from an activity here; the flag is cleared in onDestroy before release.
        shareHelper.setFromActivity(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so ShareManager can finish shares that return through an activity
        // result.
        shareHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the options menu callbacks below are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item is added only if sharing is enabled at the moment the menu is built.
        if (shareEnabled) {
            inflater.inflate(R.menu.menu_share, menu);
            menu.findItem(R.id.menu_share).setTitle(ResourceManager.getInstance().getString(R.string.share));
            menu.findItem(R.id.menu_share).setIcon(R.drawable.menu_share_web);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        // The share popup is closed before the fragment is torn down, and the share helper is
        // released and cleared afterwards.
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
        super.onDestroy();
        if (shareHelper != null) {
            shareHelper.setFromActivity(false);
            shareHelper.release();
            shareHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_share:
                // Passing null keeps the current link.
                loadUrl(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void shareToFb() {
        // The same steps are used by the other channels that take a source id: fill the type into
        // a local copy, set it as the source id, then call the channel's ShareManager method.
        String shareUrl = fillShareType("fb");
        shareHelper.setSourceId(shareUrl);
        shareHelper.shareLinkContent(shareTitle, shareContent, shareUrl, shareImage, 3);
    }

    @Override
    public void shareToFriends() {
        Intent intent = new Intent(getActivity(), SelectFocusFriendActivity.class);
        intent.putExtra("select_type", 8);
        // Joins title, text and link on separate lines using the stored shareUrl, whose
        // #SHARE_TYPE# is not filled here; no source id is set for this channel.
        String body = shareTitle + System.getProperty("line.separator")
                + shareContent + System.getProperty("line.separator") + shareUrl;
        intent.putExtra("extra_body", body);
        startActivity(intent);
    }

    @Override
    public void shareToLine() {
        String shareUrl = fillShareType("line");
        shareHelper.setSourceId(shareUrl);
        String content =  shareTitle + System.getProperty("line.separator")
                + shareContent + System.getProperty("line.separator") + shareUrl;
        shareHelper.shareToLine(content);
    }

    @Override
    public void shareToWXCircle() {
        // The thumbnail may still be the launcher icon if the image load has not finished.
        String shareUrl = fillShareType("wechat_time_line");
        shareHelper.setSourceId(shareUrl);
        // 微信朋友圈分享
        shareHelper.shareWebpageToTimeline(shareUrl, shareTitle, shareContent, shareBitmap);
    }

    @Override
    public void shareToWX() {
        String shareUrl = fillShareType("wechat");
        shareHelper.setSourceId(shareUrl);
        // 微信转发
        shareHelper.shareWebpageToSession(shareUrl, shareTitle, shareContent, shareBitmap);
    }

    @Override
    public void shareToTwitter() {
        String shareUrl = fillShareType("twitter");
        shareHelper.setSourceId(shareUrl);
        String content = shareTitle + System.getProperty("line.separator") + shareContent + System.getProperty("line.separator") + shareUrl;
        shareHelper.shareToTwitter(content);
    }

    @Override
    public void shareToWhat() {
        String shareUrl = fillShareType("whatsapp");
        shareHelper.setSourceId(shareUrl);
        String content = shareTitle + System.getProperty("line.separator")
                + shareContent + System.getProperty("line.separator") + shareUrl;
        shareHelper.shareToWhatsApp(content);
    }

    @Override
    public void shareToMessenger() {
        String shareUrl = fillShareType("messenger");
        shareHelper.setSourceId(shareUrl);
        shareHelper.shareToMessenger(shareTitle, shareContent, shareUrl, shareImage);
    }

    @Override
    public void shareToIns() {

    }

    @Override
    public void shareToZaloFriend() {
        String shareUrl = fillShareType("zalo");
        shareHelper.setSourceId(shareUrl);
        // The two Zalo methods differ only in the type string and the last argument, 0 here and 1
        // for the circle.
        shareHelper.shareToZalo(shareTitle, shareContent, shareUrl, shareImage, 0);
    }

    @Override
    public void shareToZaloCircle() {
        String shareUrl = fillShareType("zalo_circle");
        shareHelper.setSourceId(shareUrl);
        shareHelper.shareToZalo(shareTitle, shareContent, shareUrl, shareImage, 1);
    }

    @Override
    protected JsBridge createJsInterface() {
        // Supplies the bridge object whose methods below page JavaScript calls.
        return new JsShareBridge();
    }

    /**
     * A null banner means the argument banner; the reference check skips applyBanner when that
     * same banner is already current.
     */
    public void setBanner(Banner banner) {
        if (banner == null) {
            banner = shareBanner;
        }

        if (currentBanner != banner) {
            currentBanner = banner;
            applyBanner(banner);
        }
    }

    /**
     * Only non-null values override the current share data, and a new image link restarts the
     * thumbnail load.
     */
    protected void showShareDialog(String u, String title, String content, String imageUrl) {
        if (u != null) {
            shareUrl = u;
        }

        if (title != null) {
            shareTitle = title;
        }

        if (content != null) {
            shareContent = content;
        }

        if (imageUrl != null) {
            shareImage = imageUrl;
            isInitialUrl();
        }

        if (shareDialog == null) {
            shareDialog = new ShareChannelDialog(getActivity(), this, null);
        }

        // The inherited url field chooses the item set: true when the page link contains
        // "/invite_friend/"; it must not be null here.
        shareDialog.reloadItems(url.contains("/invite_friend/"));
        shareDialog.showAtLocation(webView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * JavaScript calls arrive off the UI thread, so each method that touches views posts its work
     * with runOnUiThread.
     */
    public class JsShareBridge extends JsBridge {

        @JavascriptInterface
        public void share(final String url, final String title,
                         final String content, final String imageUrl) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showShareDialog(url, title, content, imageUrl);
                }
            });
        }

        @JavascriptInterface
        public void shareFamily(final String url) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void shareLink(String param) {
            try {
                // optString turns missing keys into empty strings rather than null, so a banner
                // without a link is not disabled by the null check in applyBanner.
                JSONObject jo = new JSONObject(param);
                final Banner banner = new Banner();
                banner.mShareEnable = 1;
                banner.mShareTitle = jo.optString("title");
                banner.mShareContent = jo.optString("desc");
                banner.mShareImage = jo.optString("headImg");
                banner.mShareUrl= jo.optString("link");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setBanner(banner);
                    }
                });
            } catch (JSONException e) {
                // Malformed JSON is only logged; the current banner stays.
                e.printStackTrace();
            }
        }

    }
}
