package com.ralravel.zalo.zalosdk.oauth.register;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralravel.zalo.zalosdk.core.helper.AppInfo;
import com.ralravel.zalo.zalosdk.core.helper.Base64;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.payment.direct.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class ZaloWebLoginFragment extends ZaloWebLoginBaseFragment {
	/**
	 * Base OAuth URL; generateLoginUrl appends the app id directly after the trailing app_id=.
	 */
	private static final String WEB_LOGIN_URL = "https://oauth.zaloapp.com/v3/auth?app_id=";

    public static final boolean USE_V3 = true;

    /**
     * Prefix a redirect must start with to count as the login result; setupWebView sets it.
     */
    private String callbackUrl;
	
	WebView webView;
	ProgressBar progressBar;
	protected ZaloWebLoginFragmentListener listener;
	/**
	 * Alert text already Base64-encoded and URL-encoded by reloadWithZAlert; null or empty means
	 * no zalert parameter is sent.
	 */
	private String zalert;

	/**
	 * Removes every WebView cookie so the login page starts without a previous session. From API
	 * 22 the asynchronous removeAllCookies is followed by flush to persist the change; older
	 * releases go through CookieSyncManager, whose sync pushes the removal to storage.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void clearCookies(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookies(null);
			cookieManager.flush();
		} else {
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
			cookieSyncMngr.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}
	}

	/**
	 * Builds the URL from the app id, a URL-encoded sign_key and pkg_name, the numeric screen
	 * orientation of the current configuration, zregister=true, a ts of the current time in
	 * milliseconds, the optional zalert and lang. zalert is appended as is because
	 * reloadWithZAlert has already encoded it. If UTF-8 encoding fails, the stack trace is printed
	 * and whatever was appended so far is returned.
	 */
	private String generateLoginUrl(Context context) {
        StringBuilder url = new StringBuilder();
        url.append(WEB_LOGIN_URL);
        try {
            url.append(ZaloSDK.Instance.getAppID())
                    .append("&sign_key=").append(URLEncoder.encode(AppInfo.getApplicationHashKey(context), "UTF-8"))
                    .append("&pkg_name=").append(URLEncoder.encode(AppInfo.getPackageName(context), "UTF-8"))
                    .append("&orientation=").append(context.getResources().getConfiguration().orientation)
                    .append("&zregister=true");
            url.append("&ts=" + System.currentTimeMillis());
            if (!TextUtils.isEmpty(zalert))
            {
                url.append("&zalert=" + zalert);
            }
            url.append("&lang=" + Utils.getLanguage(context));
        }
        catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url.toString();
	}

	/**
	 * Puts the raw alert text in the arguments under "zalert"; onCreate reads these arguments
	 * without a null check, so instances are expected to come from here.
	 */
	public static ZaloWebLoginFragment newIstance(String zalert) {
		ZaloWebLoginFragment mWebLoginFragment = new ZaloWebLoginFragment();
		Bundle args = new Bundle();
		args.putString("zalert", zalert);
		mWebLoginFragment.setArguments(args);
		return mWebLoginFragment;
	}

    /**
     * Setup móc JSInterface và callback vô webview để lắng nghe các event
     * đăng ký tài khoản.
     *
     * @param root view root
     */
    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
	private void setupWebView(View root)
	{
		Context context = getContext();
		webView = root.findViewById(com.ralravel.zalo.zalosdk.core.helper.Utils.getResourceId(context, "zalosdk_login_webview", "id"));
		// LoginEventDispacher treats redirects beginning with this prefix as the login result
		// instead of loading them.
		callbackUrl = "http://"+AppInfo.getPackageName(context);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setAllowFileAccess(true);
        // No cache, a cleared cache and a cleared history make each login load fresh from the
        // server.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        webView.clearCache(true);
        webView.clearHistory();

        // Clear old session cookies
        clearCookies(getActivity());

        // Enable content access on API 11+
        if(Build.VERSION.SDK_INT > 10) {
        	webView.getSettings().setAllowContentAccess(true);
        }

        // The client holds the fragment only weakly, so callbacks that arrive after the fragment
        // is gone check get() and do nothing.
        WebViewClient eventDispacher = new LoginEventDispacher(new WeakReference<>(this), callbackUrl);
        webView.setWebViewClient(eventDispacher);

        JSInteface jsInterface = new ZaloWebLoginFragment.JSInteface(new WeakReference<>(listener));
        // Page JavaScript reaches JSInteface under the name "zdk"; the listener captured here is
        // the one set in onAttach, which runs before onCreateView.
        webView.addJavascriptInterface(jsInterface, "zdk");

        try {
            // Appends "ZaloSDK" to the existing user agent with no separator, or uses it alone
            // when none is set; any exception keeps the default agent.
            String uas = webView.getSettings().getUserAgentString();
            if (uas == null || TextUtils.isEmpty(uas)) {
                uas = "ZaloSDK";
            }
            else
            {
                uas += "ZaloSDK";
            }
            webView.getSettings().setUserAgentString(uas);
        }
        catch (Exception e) {

        }
        // Hardware layer from KitKat on, software layer on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else
        {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        CheckResponseCode checkResponseCode = new CheckResponseCode();
        checkResponseCode.url = generateLoginUrl(context);
        // The alert goes out with this URL only; a later setup builds it without.
        if (!TextUtils.isEmpty(zalert))
        {
            zalert = "";
        }
		checkResponseCode.execute((Void)null);
	}

    /**
     * {@inheritDoc}
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(com.ralravel.zalo.zalosdk.core.helper.Utils.getResourceId(getContext(), "zalosdk_fragment_zalo_web_login", "layout"), container, false);
        // setupWebView only starts the background check. Its onPostExecute runs on the main thread
        // after this method returns, so the page, and with it onPageStarted, cannot touch
        // progressBar before progressBar is assigned below.
        setupWebView(view);
        progressBar = view.findViewById(com.ralravel.zalo.zalosdk.core.helper.Utils.getResourceId(getContext(), "zalosdk_progress", "id"));
        progressBar.setVisibility(View.GONE);

		// ADJUST_RESIZE lets the web form shrink above the keyboard, and the keyboard stays hidden
		// on entry.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return view;
	}

    /**
     * {@inheritDoc}
     */
    @Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			// super.listener is set by the base fragment; if it does not implement this interface,
			// only an error is logged and listener stays unset, so the bridge ignores register and
			// forgot-password taps.
			listener = (ZaloWebLoginFragmentListener) super.listener;
		}
		catch (ClassCastException e)
		{
			Log.e(context.getClass().getSimpleName()
					+ " must implement "
					+ ZaloWebLoginFragmentListener.class.getSimpleName());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// A missing "zalert" gives null, which reloadWithZAlert turns into no alert.
		reloadWithZAlert(bundle.getString("zalert"));
	}
	
	/**
	 * Encodes the alert as UTF-8 bytes, then Base64, then URL encoding so it fits in a query
	 * parameter. A null argument throws inside the try and leaves zalert null. The value is used
	 * the next time setupWebView builds the URL.
	 */
	public void reloadWithZAlert(String zalert)
	{
		try {
			this.zalert = URLEncoder.encode(Base64.encode(zalert.getBytes("UTF-8")), "UTF-8");
		} catch (Exception e) {
			this.zalert = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// The title and the back button are reapplied on every resume through the base fragment.
		setTitle(getString(com.ralravel.zalo.zalosdk.core.helper.Utils.getResourceId(getActivity(), "txt_title_login_zalo", "string")));
		showBackButton();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public void onDetach()
    {
        super.onDetach();
        // Clearing this field does not reach the JavaScript bridge, which holds its own weak
        // reference to the listener object.
        this.listener = null;
    }

    /**
     * WebViewClient that watches navigation for the callback redirect and drives the progress bar,
     * holding the fragment only weakly.
     */
    private static class LoginEventDispacher extends WebViewClient
	{
		private WeakReference<ZaloWebLoginFragment> that;
		private String callbackUrl;

		public LoginEventDispacher(WeakReference<ZaloWebLoginFragment> that, String callback)
		{
			this.that = that;
			this.callbackUrl = callback;
		}
		
		/**
		 * Returns true and reports a result only when url starts with callbackUrl, and removes
		 * cookies first. An "error" parameter becomes the error code; otherwise it reads uid, code
		 * (passed on as the access token), display_name and an optional zprotect. Any parse
		 * failure is printed, and the values not yet read keep their defaults of 0 or empty.
		 * Example: a redirect carrying error=5 reports error code 5 with user id 0.
		 */
		private boolean processCallbackUrl(String url) {
			if (url.indexOf(callbackUrl) == 0) {
                CookieManager.getInstance().removeAllCookie();
				int errorCode = 0;
				String accessToken = "";
				long userId = 0;
				String displayName = "";
				int startActiveAt = 0;
				try {
					Uri uri = Uri.parse(url);
					String error = uri.getQueryParameter("error");
					if (error != null) { 
						errorCode = Integer.parseInt(error); 
					}
					else
					{
						userId= Long.parseLong(uri.getQueryParameter("uid"));
						accessToken = uri.getQueryParameter("code");
						displayName = uri.getQueryParameter("display_name");
						String zprotectStr = uri.getQueryParameter("zprotect");
						// A missing zprotect counts as 0.
						startActiveAt = zprotectStr != null ? Integer.parseInt(zprotectStr) : 0;
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				if (that.get() != null){
					that.get().onLoginCompleted(
						errorCode, userId, accessToken, startActiveAt, displayName, false);
				}
				return true;
			}
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Consuming the callback keeps the WebView from loading the callback address; other
			// URLs load normally.
			if (processCallbackUrl(url)){
                return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (that.get() != null) {
                that.get().progressBar.setVisibility(View.VISIBLE);
            }
            // Before Honeycomb the callback is also caught here at page start, and the method
            // returns before the default handling.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                int indexStart = url.indexOf(callbackUrl);
                if (indexStart == 0) {//start with callback
                    processCallbackUrl(url);
                    return;
                }
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
            if (that.get() != null) {
                that.get().progressBar.setVisibility(View.GONE);
            }
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
            if (that.get() != null) {
                that.get().progressBar.setVisibility(View.GONE);
            }
            // Any load error ends the login with error code -1 and empty values.
            if (that.get() != null) {
                that.get().onLoginCompleted(-1, 0, "", 0, "", false);
            }
		}
	}
	
	/**
	 * Sends a GET for the login URL off the main thread, then on the main thread either ends the
	 * login or loads the page.
	 */
	private class CheckResponseCode extends AsyncTask<Void, Void, Integer>
	{
		String url;
		@Override
		protected Integer doInBackground(Void... params) {
			HttpClientRequest httpClientRequest = new HttpClientRequest(HttpClientRequest.Type.GET, url);
			return httpClientRequest.getResponseCode();
		}
		@Override
		protected void onPostExecute(Integer result) {
			// HTTP 203 is reported as error code 203 without showing the page; any other code
			// loads the same URL, with the same ts, in the WebView.
			if (result == 203) {
				onLoginCompleted(203, 0, "", 0, "", false);
			} else {
				webView.loadUrl(url);
			}
		}
	}

	public static class JSInteface
	{
		private WeakReference<ZaloWebLoginFragmentListener> listener;

		public JSInteface (WeakReference<ZaloWebLoginFragmentListener> listener) {
			this.listener = listener;
		}

        /**
         * Gọi khi user click vào "Đăng ký" tại màn hình login
         */
        @JavascriptInterface
		public void register() {
			if (listener.get() != null) {
				listener.get().onRegister();
			}
		}

        /**
         * Gọi khi user click vào "Quên mật khẩu" tại màn hình login
         *
         * @param phone phone number
         */
        @JavascriptInterface
		public void forgotPassword(String phone) {
			if (listener.get() != null)
				listener.get().onForgotPassword(phone);
		}
	}

	/**
	 * Adds the two actions raised from the login page through the zdk bridge to the base listener.
	 */
	public interface ZaloWebLoginFragmentListener extends ZaloWebLoginBaseFragment.ZaloWebLoginBaseFragmentListener {
		/**
		 * Callback khi user click vào "Đăng ký" tại webview login.
		 */
        void onRegister();

        /**
         * Callback khi user click vào "Quên mật khẩu" tại webview login.
         */
		void onForgotPassword(String phone);

	}
}
