/*
 * Shows a WebView page whose address comes from the fragment arguments, after placeholder tokens
 * in it are filled in, and links that page to native screens. Every navigation the page starts
 * goes through handleUrl, which maps custom prefixes to activities or bus events and loads only
 * addresses beginning with "http" inside this view. Page scripts call the JsBridge object
 * registered as "JSInterface", and replies go back as javascript: URLs posted to the view. Setup
 * runs in a fixed order: onCreateView inflates the layout, onActivityCreated rewrites url and then
 * calls initWebView, so webView stays null when inflation failed. File-chooser callbacks wait in
 * fields until onActivityResult or a PhotoPicker cancel answers them.
 */
package com.quavovo.hsing.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.AccountBindingActivity;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.ClanSpaceActivity;
import com.quavovo.hsing.activity.EditKRoomActivity;
import com.quavovo.hsing.activity.FeedbackIdeaActivity;
import com.quavovo.hsing.activity.GoodVoiceRateActivity;
import com.quavovo.hsing.activity.HotMusicActivity;
import com.quavovo.hsing.activity.PaymentWebActivity;
import com.quavovo.hsing.activity.SongActivity;
import com.quavovo.hsing.activity.StartWalletActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.activity.WalletActivity;
import com.quavovo.hsing.listener.CancelCallback;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.service.MediaService;
import com.quavovo.hsing.ui.recorded.KMusicActivity;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.AppUtils;
import com.quavovo.hsing.utils.CarResourceManager;
import com.quavovo.hsing.utils.FileUriHelper;
import com.quavovo.hsing.utils.KeyboardResizeHelper;
import com.quavovo.hsing.utils.Md5Util;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.PhotoPicker;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.SignKeyUtil;
import com.quavovo.hsing.utils.SongCache;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.utils.http.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses can replace the bridge through createJsInterface, react to page loads through
 * onPageStarted2 and onPageFinished2, and change routing by overriding handleUrl.
 */
public class WebFragment extends LazyFragment {
    /**
     * Null until initWebView runs, and it stays null if inflation failed, so the lifecycle methods
     * and bridge callbacks check it before use.
     */
    protected WebView webView;
    /**
     * Filled in from the "base_webview_url" argument with its placeholders already replaced;
     * isInitialUrl compares the current page against it.
     */
    protected String url;
    /**
     * The WebView's own user agent, saved before initWebView replaces it, so loadUrl can put it
     * back for hosts outside the app domain.
     */
    private String defaultUserAgent;
    /**
     * 1 means the single-Uri callback in uploadMessage is pending and 2 means the array callback
     * in uploadMessageArray is pending; onActivityResult uses it to pick which one to answer.
     */
    private int fileChooserMode;
    /**
     * Each pending callback is set back to null right after it gets a value, so a WebView callback
     * is answered at most once.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageArray;
    protected LoadingDialogView loadingView;
    /**
     * Set when inflation throws; onActivityCreated then skips initWebView entirely.
     */
    private boolean createViewFailed;
    private NoDataView2 noDataView;
    /**
     * Set by the bridge's closeMusic; onDestroy uses it to post event 6605 when the screen goes
     * away.
     */
    private boolean musicClosed = false;
    /**
     * Tracks the activity's indeterminate progress indicator so it is switched on once per load
     * instead of on every progress report.
     */
    private boolean progressShowing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            // A failure here is only logged: the fragment returns a null view and sets the flag
            // that stops later setup.
            view = inflater.inflate(R.layout.fragment_webview, container, false);
        } catch (Exception e) {
            e.printStackTrace();
            createViewFailed = true;
            return view;
        }
        return view;
    }

    /**
     * Does nothing here; it receives permission results passed in from the payment activity.
     */
    public void onPermissionsResult(int requestCode, String[] permission, int[] grantResults, PaymentWebActivity activity) {
    }

    private boolean isInitialUrl() {
        try {
            String currentUrl = webView.getUrl();
            if (currentUrl == null) {
                return true;
            }
            return url.equals(URLDecoder.decode(currentUrl, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void initWebView() {
        // These lookups need the inflated view, which is why initWebView only runs when
        // createViewFailed is false; the loading view stays visible until a page finishes.
        loadingView = (LoadingDialogView) getView().findViewById(R.id.loading_text);
        loadingView.show();
        noDataView = (NoDataView2) getView().findViewById(R.id.no_data);
        noDataView.setNoDataText(HSingApplication.getResString(R.string.net_is_invalid_tip));
        // Connectivity is checked only once, at setup; nothing in this class updates the no-data
        // view later.
        if (NetworkMonitor.isNetworkConnected()) {
            noDataView.hide();
        } else {
            noDataView.showNoData();
        }

        webView = (WebView) getView().findViewById(R.id.base_webview_wv);
        WebSettings settings = webView.getSettings();
        // The stock agent is read before the override below, otherwise it could not be restored
        // later.
        defaultUserAgent = settings.getUserAgentString();
        String userAgent = HttpUtils.getUserAgent();
        settings.setUserAgentString(userAgent);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Text autosizing needs API 19; older versions fall back to the single-column layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The subclass hook runs first, then the loading view is hidden, and this happens
                // again on every later page finish.
                onPageFinished2(url);
                loadingView.hide();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                onPageStarted2(url);
            }

            @Override//网页内的连接强制使用本webView加载
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url)) {
                    handleUrl(url);
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // These overrides, down to onJsTimeout, only call the default behaviour.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                return super.onJsBeforeUnload(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onJsTimeout() {
                return super.onJsTimeout();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Returns early once the activity is finishing, so the indicator is not touched
                // while the screen closes.
                if (getActivity().isFinishing()) {
                    return;
                }

                // The first report of a load turns the indicator on; progress 100 turns it off and
                // clears the flag, so the next load turns it on again.
                if (!progressShowing) {
                    ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
                    progressShowing = true;
                }
                if (newProgress == 100) {
                    ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                    progressShowing = false;
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Empty titles are dropped; any other title is posted as event 6401 with the title
                // in data.
                if (TextUtils.isEmpty(title)) {
                    return;
                }
                super.onReceivedTitle(view, title);
                EventBus.EventMessage eventMessage = new EventBus.EventMessage(6401);
                eventMessage.data = title;
                EventBus.getInstance().post(eventMessage);
            }

            // The three openFileChooser overloads have no @Override; each passes the single-Uri
            // callback to chooseFile and ignores the accept type and capture hints.
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                chooseFile(valueCallback);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                chooseFile(valueCallback);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                chooseFile(valueCallback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                chooseFiles(filePathCallback);
                return true;
            }
        });
        //点后退键的时候，强制转向本webView
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event of the back key is consumed; its up event and every other
                // key return false and go on to normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        goBackOrFinish();
                        return true;
                    }
                }
                return false;
            }
        });
        // Page scripts reach the bridge under the name "JSInterface"; the factory call lets a
        // subclass expose its own bridge.
        webView.addJavascriptInterface(createJsInterface(), "JSInterface");
        webView.setDrawingCacheEnabled(true);
        // loadUrl returns at once for a null or empty url, which leaves the loading view showing.
        loadUrl(url);
        AppLogger.info("TEST", "web : " + (url == null ? "null" : url));
    }

    /**
     * On the initial page the activity finishes even when there is history; on any other page it
     * goes back if it can, otherwise it finishes. Example: start page, then one link, then back
     * returns to the start page, and a second back finishes.
     */
    private void goBackOrFinish() {
        if (!isInitialUrl()) {
            if (webView.canGoBack()) {
                webView.goBack();
                return;
            }
        }
        getActivity().finish();
    }

    private void loadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Host matching is a plain substring test: with domain "x.com", host "api.x.com" gets the
        // app agent. A URL without a host, or any other host, gets the saved default agent.
        String host = Uri.parse(url).getHost();
        if (host == null || host.indexOf(ApiConfig.domain) < 0) {
            webView.getSettings().setUserAgentString(defaultUserAgent);
        } else {
            String userAgent = HttpUtils.getUserAgent();
            webView.getSettings().setUserAgentString(userAgent);
        }

        // enable third party cookie
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        webView.loadUrl(url);
    }

    /**
     * Called once, from initWebView; override it to expose a different bridge object.
     */
    protected JsBridge createJsInterface() {
        return new JsBridge();
    }

    public class JsBridge {

        @JavascriptInterface
        public void closeMusic() {
            // Sends the close-music broadcast, records it for onDestroy, and posts events 6604 and
            // 6111.
            Intent localIntent = new Intent(MediaService.MusicReceiver.ACTION_CLOSE_MUSIC);
            getContext().sendBroadcast(localIntent);
            musicClosed = true;
            EventBus.getInstance().post(new EventBus.EventMessage(6604));
            EventBus.getInstance().post(new EventBus.EventMessage(6111));
        }

        @JavascriptInterface
        public void closeWeb() {
            getActivity().finish();
        }

        @JavascriptInterface
        public void onCopyComplete(String copy) {
            //复制文字到剪切板
            ClipboardManager clipboard = (ClipboardManager) HSingApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip is plain text with a null label; the toast confirms the copy.
            ClipData clipData = ClipData.newPlainText(null, copy);
            clipboard.setPrimaryClip(clipData);
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.copied);
        }

        @JavascriptInterface
        public void onPostComplete() {
            //从剪贴板获取可以dao的内容
            String pasteStr = "";

            // Any failure in reading the clip, such as no clip or an item without text, is caught
            // and leaves the empty string, so the page still gets post("").
            ClipboardManager clipboard = (ClipboardManager) HSingApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
            try {
                ClipData clipData = clipboard.getPrimaryClip();
                ClipData.Item item = clipData.getItemAt(0);
                pasteStr = item.getText().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            final String content = pasteStr;
            if (webView != null) {
                // WebView methods must run on the view's own thread, so the script call is posted
                // rather than run on the bridge thread.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // 作为转义后的JS字符串传入，防止剪贴板内容注入脚本
                        webView.loadUrl("javascript:post(" + JSONObject.quote(content) + ")");
                    }
                });
            }
        }

        /**
         * Builds a signature from a JSON object: keys sorted, each key followed by its value, the
         * sign key appended, then hashed with MD5 and passed to the page's finishSign. Example:
         * {"b":"2","a":"1"} gives "a1b2" plus the key. getString turns numbers into text, so 3
         * becomes "3". Malformed JSON is logged and the page gets no callback.
         */
        @JavascriptInterface
        public void onSignParams(String str) {
            try {
                JSONObject jsonObject = new JSONObject(str);
                Iterator it = jsonObject.keys();
                if (it == null) {
                    return;
                }

                ArrayList<String> keys = new ArrayList<String>();
                final HashMap<String, String> key2value = new HashMap<String, String>();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = jsonObject.getString(key);
                    key2value.put(key, value);
                    keys.add(key);
                }

                // Sorting makes the string independent of the JSON key order; the order is
                // String's natural one, so uppercase letters sort before lowercase.
                Collections.sort(keys);

                String raw = "";
                for (String key : keys) {
                    raw += key;
                    raw += key2value.get(key);
                }
                raw += SignKeyUtil.getSignKey();

                final String raw2 = raw;
                if (webView != null) {
                    // The page check runs on the view's thread because getUrl must be called
                    // there; a page on another host gets no finishSign call at all.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            String sign = "";
                            String pageUrl = webView.getUrl();
                            String pageHost = pageUrl == null ? null : Uri.parse(pageUrl).getHost();
                            // Only the app's own pages get a sign: the domain or its
                            // sub-domains (the domain may carry a port).
                            String appHost = Uri.parse("http://" + ApiConfig.domain).getHost();
                            if (pageHost == null || !(pageHost.equals(appHost) || pageHost.endsWith("." + appHost))) {
                                return;
                            }
                            try {
                                sign = Md5Util.md5(raw2);
                                // The hash is placed inside single quotes in a script call to
                                // finishSign.
                                webView.loadUrl("javascript:finishSign('" + sign + "')");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Only a true result does anything: the current user is marked VIP with level 1, saved,
         * and event 10104 is posted. On false nothing changes.
         */
        @JavascriptInterface
        public void onOpenComplete(boolean success) {
            if (success) {
                UserInfo userInfo = UserInfoManager.getInstance().getCurrentUser();
                userInfo.mIsVip = success ? 1 : 0;
                userInfo.mVipLevel = 1;
                UserInfoManager.getInstance().saveUserInfo(userInfo);
                EventBus.EventMessage eventMessage = new EventBus.EventMessage(10104);
                EventBus.getInstance().post(eventMessage);
            }
        }

        /**
         * Same as onOpenComplete, except the VIP level is left as it is.
         */
        @JavascriptInterface
        public void onRenewComplete(boolean success) {
            if (success) {
                UserInfo userInfo = UserInfoManager.getInstance().getCurrentUser();
                userInfo.mIsVip = success ? 1 : 0;
                UserInfoManager.getInstance().saveUserInfo(userInfo);
                EventBus.EventMessage eventMessage = new EventBus.EventMessage(10104);
                EventBus.getInstance().post(eventMessage);
            }
        }

        /**
         * Opens the address in a new BaseWebViewActivity, started from the application context
         * instead of this activity.
         */
        @JavascriptInterface
        public void newUrl(String url) {
            Intent intent = new Intent(HSingApplication.getInstance(), BaseWebViewActivity.class);
            intent.putExtra("base_webview_url", url);
            ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), intent);
        }

        @JavascriptInterface
        public void onTransComplete(boolean is_success) {
            if (is_success) {
                ActivityNavigator.openWallet(getActivity());
            }
        }

        @JavascriptInterface
        public void onCreatektvComplete() {
            Intent intent = new Intent(getActivity(), EditKRoomActivity.class);
            startActivity(intent);
            getActivity().finish();
        }

        @JavascriptInterface
        public void onReportComplete(boolean is_success) {
            if (is_success) {
                getActivity().finish();
                ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.thx_for_report_complain);
            } else {
                ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
            }
        }

        @JavascriptInterface
        public void onCarChange(int car_id) {
            CarResourceManager.getInstance().getAtlasFile(car_id);
        }

        @JavascriptInterface
        public void onNobilityChange(int nb_type) {
            if (nb_type != 0) {
                UserInfo userInfo = UserInfoManager.getInstance().getCurrentUser();
                userInfo.isNoble = 1;
                userInfo.nb_type = nb_type;
                //存储
                UserInfoManager.getInstance().saveUserInfo(userInfo);
            }
        }

        @JavascriptInterface
        public void onOpenAppComplete(String url) {
            if (AppUtils.isPackageInstalled(HSingApplication.getInstance(), "com.quavovo.kushow")) {
                String urlString = "kushow://partner.example/";
                if (!TextUtils.isEmpty(url)) {
                    try {
                        JSONObject propertyObj = new JSONObject();
                        propertyObj.put("base_webview_url", url);

                        JSONObject paramObj = new JSONObject();
                        paramObj.put("controller", "com.quavovo.kushow.activity.BaseWebViewActivity");
                        paramObj.put("property", propertyObj);

                        urlString = "kushow://partner.example/" + paramObj.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(urlString);
                intent.setData(content_url);
                startActivity(intent);
            } else {//如果没安装打开应用市场
                String uriStr = "market://details?id=" + "com.quavovo.kushow";

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage("com.android.vending");
                intent.setData(Uri.parse(uriStr));
                // If the store app is missing, startActivity throws and the partner web page opens
                // instead.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                    intent2.setData(Uri.parse("http://partner.example"));
                    startActivity(intent2);
                }
            }


        }

    }

    /**
     * Tests the prefixes in order and acts on the first match, so "goto:songLibrary" and
     * "goto:goodvoicerate" must come before the general "goto:". The "open_type=broswer" test
     * comes first and applies to any URL, http ones included, but indexOf > 0 ignores a match at
     * position 0. Anything else that starts with "http" is loaded here; every other scheme goes to
     * the system.
     */
    protected void handleUrl(String url) {
        AppLogger.info("TEST", "web over " + (url == null ? "null" : url));
        // uid stays 0 when parsing fails, and an id of 0 opens nothing.
        int uid = 0;
        if (url.indexOf("open_type=broswer") > 0) {
            Intent intent2 = new Intent(Intent.ACTION_VIEW);
            intent2.setData(Uri.parse(url));
            startActivity(intent2);
        } else if (url.startsWith("uid:")) {
            String artisId = url.substring(4).trim();
            try {
                uid = Integer.parseInt(artisId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (uid != 0) {
                Intent intent = new Intent(getActivity(), UserSpaceActivity.class);
                intent.putExtra("uid", uid);
                ActivityNavigator.startActivitySafely(getActivity(), intent);
            }
        } else if (url.startsWith("songid:")) {
            // The text after "songid:" is JSON, for example songid:{"songlist":[11,12],"index":1},
            // which opens the friends' song screen on ids 11 and 12 at position 1. A JSON error is
            // logged and nothing opens.
            int index = 0;
            String source = url.substring(7).trim();
            try {
                JSONObject jsonObject = new JSONObject(source);
                JSONArray songlist = jsonObject.getJSONArray("songlist");
                ArrayList<Integer> songids = new ArrayList<Integer>();
                if (songlist != null) {
                    for (int i = 0; i < songlist.length(); i++) {
                        int songid = (int) songlist.get(i);
                        songids.add(songid);
                    }
                }
                index = jsonObject.getInt("index");

                Intent intent = new Intent(getActivity(), FriendsSongActivity.class);
                intent.putExtra("extra_ids", songids);
                intent.putExtra("extra_position", index);
                ActivityNavigator.startActivitySafely(getActivity(), intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (url.startsWith("bind://")) {
            Intent intent = new Intent(getActivity(), AccountBindingActivity.class);
            startActivity(intent);
        } else if (url.startsWith("goto:songLibrary")) {
            Intent intent = new Intent(getActivity(), HotMusicActivity.class);
            startActivity(intent);
        } else if (url.startsWith("goto:goodvoicerate")) {
            Intent intent = new Intent(getActivity(), GoodVoiceRateActivity.class);
            startActivity(intent);
        } else if (url.startsWith("wallet://")) {
            Intent intent = new Intent(getActivity(), WalletActivity.class);
            startActivity(intent);
            getActivity().finish();
        } else if (url.startsWith("walletConfig://".toLowerCase())) {
            Intent intent = new Intent(getActivity(), StartWalletActivity.class);
            startActivity(intent);
        } else if (url.startsWith("rid:")) {
            // Does not open a screen itself: it posts event 6601 with a bundle holding the room
            // id, an empty name and notify set to true. An id of 0, or one that cannot be parsed,
            // is ignored.
            int rid = 0;
            String rid2 = url.substring(4).trim();
            try {
                rid = Integer.parseInt(rid2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (rid != 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("extra_kroom_id", rid);
                bundle.putString("extra_kroom_name", "");
                bundle.putBoolean("extra_kroom_notify", true);
                EventBus.EventMessage msg = new EventBus.EventMessage(6601);
                msg.payloadI = bundle;
                EventBus.getInstance().post(msg);
            }
        } else if (url.startsWith("kcismyson://")) {
            Intent intent = new Intent(getActivity(), FeedbackIdeaActivity.class);
            startActivity(intent);
        } else if (url.startsWith("fid:")) {
            // 打开工会空间
            String fidStr = url.substring(4).trim();
            // Unlike uid:, an id of 0 is accepted here; only text that cannot be parsed returns
            // early. For example "fid: 42" trims to 42.
            int fid;
            try {
                fid = Integer.parseInt(fidStr);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            Intent intent = new Intent(getActivity(), ClanSpaceActivity.class);
            intent.putExtra("extra_clan_id", fid);
            startActivity(intent);
        } else if (url.startsWith("mvrecord:")) {
            // 立即演唱
            String sidStr = url.substring(9).trim();
            int sid;
            try {
                sid = Integer.parseInt(sidStr);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // The dialog stays up until the song-info callback runs, which dismisses it first
            // whatever the outcome.
            LoadingDialog2.show(getActivity());
            SongCache.SongInfoCallback callback = new SongCache.SongInfoCallback() {
                @Override
                public void onSongInfo(boolean fromServer, int ret, int version, SongFriendsCircleItem item, Object param) {
                    LoadingDialog2.dismiss();

                    // Only an answer that comes from the server and has an item continues; any
                    // other answer just closes the dialog.
                    if (!fromServer || item == null) {
                        return;
                    }
                    int mUid = item.mUid;
                    // The nick is used only if the user record comes back at once; when it is null
                    // the singer is left unchanged.
                    UserInfo userInfo = UserInfoManager.getInstance().getUserInfoAsync(mUid, null, null);
                    Song song2 = (Song) item.mSong.clone();
                    song2.lyricUrl = item.mChorusLyric;
                    if (userInfo != null) {
                        song2.setSinger(userInfo.nick);
                    }
                    Intent intent = new Intent(HSingApplication.getInstance(), KMusicActivity.class);
                    intent.putExtra("song", song2);
                    intent.putExtra("extra_mode", 1);
                    intent.putExtra("extra_type", item.mType);
                    int uid = item.mUid;
                    // The start goes through startIfNotBlocked, with the song owner's uid.
                    ActivityNavigator.startIfNotBlocked(intent, uid);
                }
            };
            SongCache.getInstance().loadSong(sid, callback, null);
        } else if (url.startsWith("focusuid:")) {
            // 关注
            String uidStr = url.substring(9).trim();
            int uid2;
            try {
                uid2 = Integer.parseInt(uidStr);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Follows the user with source code 3103; the success toast is shown as soon as the
            // call returns.
            FriendManager.getInstance().focusUser(uid2, 3103);
            ToastUtils.showText(HSingApplication.getInstance(), HSingApplication.getResString(R.string.focus_success));
        } else if (url.startsWith("accid:")) {
            String sidStr = url.substring(6).trim();
            int accid;
            try {
                accid = Integer.parseInt(sidStr);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            Intent intent = new Intent(HSingApplication.getInstance(), SongActivity.class);
            intent.putExtra("accompany_id", accid);
            ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), intent);
        } else if (url.startsWith("goto:")) {
            // The rest after "goto:" is trimmed and passed on, so "goto:home" gives "home".
            String homePath = url.substring(5).trim();
            ActivityNavigator.bringAppToFront(homePath);
        } else if (url.startsWith("intent://")) {
            try {
                // Parses an intent: URI. Adding BROWSABLE and clearing the component and selector
                // limits the match to activities that accept browsable implicit intents.
                final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }
                List<ResolveInfo> resolves = this.getContext().getPackageManager().queryIntentActivities(intent, 0);
                // If any activity matches it is started; otherwise the "browser_fallback_url"
                // extra is opened, through the store app first and then through any handler. With
                // no fallback, nothing happens.
                if (resolves.size() > 0) {
                    getActivity().startActivityIfNeeded(intent, -1);
                } else {
                    String packageName = intent.getStringExtra("browser_fallback_url");
                    if (packageName == null) {
                        return;
                    }
                    Intent installIntent = null;
                    try {
                        installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        installIntent.setPackage("com.android.vending");
                        installIntent.setData(Uri.parse(packageName));
                        startActivity(installIntent);
                    } catch (Exception e1) {
                        installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        installIntent.setData(Uri.parse(packageName));
                        startActivity(installIntent);
                    }
                }

            } catch (URISyntaxException ex) {
                ex.printStackTrace();
            }
        } else if (!url.startsWith("http")) {
            // Other schemes such as tel: or mailto: go to the system; a failure such as no
            // matching handler is logged.
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Addresses beginning with "http" stay in this WebView; loadUrl picks the user agent
            // for the new host.
            loadUrl(url);
        }
    }

    @Override
    protected void onVisibleChanged(boolean visible) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Needs a "base_webview_url" argument: getString returns null without one, and the
        // contains call below would then throw.
        super.onActivityCreated(savedInstanceState);
        KeyboardResizeHelper.attach(getActivity());
        url = getArguments().getString("base_webview_url");
        int uid = getArguments().getInt("extra_uid", 0);
        int sid = getArguments().getInt("extra_sid", 0);
        int fid = getArguments().getInt("extra_fid", 0);
        String clanName = getArguments().getString("extra_clan_name");
        int clanIntegral = getArguments().getInt("extra_clan_integral", 0);
        int clanGrade = getArguments().getInt("extra_clan_grade", 0);
        if (url.contains("#ID#")) {
            url = url.replaceAll("#ID#", String.valueOf(HSingApplication.getInstance().getUid()));
        }
        if (url.contains("#TOKEN#")) {
            url = url.replaceAll("#TOKEN#", HSingApplication.getInstance().getToken());
        }
        if (url.contains("#ISVIP#")) {
            url = url.replaceAll("#ISVIP#", String.valueOf(UserInfoManager.getInstance().getCurrentUser().mIsVip));
        }
        if (url.contains("#SID#")) {
            url = url.replaceAll("#SID#", String.valueOf(sid));
        }
        if (url.contains("#UID#")) {
            url = url.replaceAll("#UID#", String.valueOf(uid));
        }
        if (url.contains("#FID#")) {
            url = url.replaceAll("#FID#", String.valueOf(fid));
        }
        if (url.contains("#CLAN_NAME#")) {
            url = url.replaceAll("#CLAN_NAME#", clanName);
        }
        if (url.contains("#CLAN_INTEGRAL#")) {
            url = url.replaceAll("#CLAN_INTEGRAL#", String.valueOf(clanIntegral));
        }
        if (url.contains("#CLAN_GRADE#")) {
            url = url.replaceAll("#CLAN_GRADE#", String.valueOf(clanGrade));
        }

        if (ApiConfig.appName.equals("wekara") && !ApiConfig.isTest) {
            url = url.replaceAll("http://", "https://");
        }

        // Setup is skipped when inflation failed, so webView stays null and the null checks
        // elsewhere come into play.
        if (!createViewFailed) {
            initWebView();
        }
    }

    /**
     * Called from onPageFinished before the loading view is hidden; it does nothing here.
     */
    protected void onPageFinished2(String url) {
    }

    /**
     * Called from onPageStarted; it does nothing here.
     */
    protected void onPageStarted2(String url) {

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent arg2) {
        // Request 0 is a cancel, so the pending callback gets null or an empty array. Request 3 is
        // a capture: RESULT_OK turns the photo path into a Uri, and any other result code gives
        // null or empty. All other codes go to PhotoPicker.
        switch (requestCode) {
            default:
                PhotoPicker.onActivityResult(getActivity(), requestCode, resultCode, arg2);
                break;
            case 0:
                if (fileChooserMode == 1) {
                    if (uploadMessage == null) {
                        return;
                    }
                    uploadMessage.onReceiveValue(null);
                    // Clearing the field after answering means a later result cannot answer the
                    // same callback a second time.
                    uploadMessage = null;
                } else if (fileChooserMode == 2) {
                    if (uploadMessageArray == null) {
                        return;
                    }
                    uploadMessageArray.onReceiveValue(new Uri[0]);
                    uploadMessageArray = null;
                }
                break;
            case 3:
                if (fileChooserMode == 1) {
                    if (uploadMessage == null) {
                        return;
                    }
                    Uri result = resultCode != Activity.RESULT_OK ? null : FileUriHelper.toUri(getContext(), PhotoPicker.getPhotoPath());

                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                } else if (fileChooserMode == 2) {
                    if (uploadMessageArray == null) {
                        return;
                    }
                    Uri result = resultCode != Activity.RESULT_OK ? null : FileUriHelper.toUri(getContext(), PhotoPicker.getPhotoPath());

                    if (result != null) {
                        // A single captured photo becomes a one-item array; the array callback
                        // never gets null, only an empty array.
                        uploadMessageArray.onReceiveValue(new Uri[]{result});
                    } else {
                        uploadMessageArray.onReceiveValue(new Uri[0]);
                    }

                    uploadMessageArray = null;
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // Calls the page's own reLoad() on every resume; the script runs inside the page,
            // which must define reLoad.
            webView.loadUrl("javascript:reLoad()");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
        progressShowing = false;
        if (webView != null) {
            // The view is taken out of its parent before destroy, then its child views and its
            // in-memory cache are cleared; clearCache(false) keeps the disk cache.
            ViewParent viewParent = webView.getParent();
            if (viewParent != null) {
                ((ViewGroup) viewParent).removeView(webView);
            }
            webView.removeAllViews();
            webView.clearCache(false);
            webView.destroy();
        }

        // Sends event 6605 only if the page closed music during this screen and the application
        // reports it is ready.
        if (musicClosed) {
            if (HSingApplication.ready) {
                EventBus.EventMessage message = new EventBus.EventMessage(6605);
                EventBus.getInstance().post(message);
            }
        }
    }

    /**
     * Saves the single-Uri callback and starts a photo capture; the result comes back through
     * onActivityResult request 0 or 3, and a cancel answers null at once. A new request replaces
     * any callback still waiting in the field.
     */
    private void chooseFile(ValueCallback<Uri> valueCallback) {
        fileChooserMode = 1;
        uploadMessage = valueCallback;
        PhotoPicker.startCapture(getActivity(), new CancelCallback() {

            @Override
            public void onCancel() {
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
            }
        });
    }

    /**
     * Same flow as chooseFile for the array callback, but a cancel answers with an empty array
     * instead of null.
     */
    private void chooseFiles(ValueCallback<Uri[]> valueCallback) {
        fileChooserMode = 2;
        uploadMessageArray = valueCallback;
        PhotoPicker.startCapture(getActivity(), new CancelCallback() {

            @Override
            public void onCancel() {
                if (uploadMessageArray != null) {
                    uploadMessageArray.onReceiveValue(new Uri[0]);
                    uploadMessageArray = null;
                }
            }
        });
    }

}
