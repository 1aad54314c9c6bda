/*
 * Landing screen for signed-out users, offering phone registration, account login, Facebook login
 * and the privacy policy page. Phone registration goes through AccountKitHelper and returns in
 * onActivityResult with request code 99; the phone number, token and code are then forwarded to
 * RegisterActivity2. Every other activity result goes to the Facebook CallbackManager. Login
 * results arrive in onIntPair, which posts them to MessageHandler; the handler then opens
 * MainActivity or shows an error toast. onDestroy recycles the background bitmap, removes the
 * login listener and clears the handler's reference.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.facebook.CallbackManager;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.IntPairCallback;
import com.quavovo.hsing.event.LoginEventDispatcher;
import com.quavovo.hsing.request.StartupTask;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.AccountKitHelper;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.FacebookLoginHelper;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.SessionUtils;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;

import java.lang.ref.WeakReference;

public class GuideActivity extends BasicUmengReportActivity implements View.OnClickListener, IntPairCallback{
	private static final String TAG = GuideActivity.class.getSimpleName();

	private MessageHandler handler;

	private TextView registerBtn;
	private TextView loginBtn;
	private TextView protocolTv;
	private TextView facebookBtn;
	
	/**
	 * ARGB colours for the two parts of the protocol line: gray for the lead-in text and blue for
	 * the underlined link text.
	 */
	private ForegroundColorSpan grayColorSpan = new ForegroundColorSpan(0xff999999);
	private ForegroundColorSpan blueColorSpan = new ForegroundColorSpan(0xff587bc5);

	private FacebookLoginHelper facebookLoginHelper;
	private CallbackManager callbackManager;
	
	private View mainLayout;
	private Bitmap background;
	
	/** Delivers login results to the activity on the main thread. */
	private static class MessageHandler extends Handler {
		/**
		 * A weak reference lets a queued message avoid keeping a destroyed activity alive.
		 * handleMessage also drops messages once the activity is finishing.
		 */
		WeakReference<GuideActivity> activityRef;

		MessageHandler(GuideActivity activity) {
			super();
			activityRef = new WeakReference<GuideActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GuideActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			switch (msg.what) {
			// onIntPair only ever sends what 1. arg1 equal to 1 opens the main screen, and 0 shows
			// the error with the reason taken from arg2. Any other subType is ignored.
			case 1:
                int subType = msg.arg1;
                if (subType == 1) {
                	activity.goToMain();
                } else if (subType == 0) {
                    int reason = msg.arg2;
                    activity.showErrorDialog(reason);
                }
				break;
			default:    
				// Any other what value throws, so nothing except what 1 may be posted to this
				// handler.
				throw new RuntimeException("eeee");
			}
		}
    }

	private void goToMain() {
		LoadingDialog2.dismiss();
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("extra_is_show_ad", true);
		ActivityNavigator.startActivitySafely(this, intent);
		HSingApplication.isDebug = true;
		finish();
	}

	private void initView() {
		registerBtn = (TextView) findViewById(R.id.activity_guide_register_btn);
		registerBtn.setText(ResourceManager.getInstance().getString(R.string.register2));
		loginBtn = (TextView) findViewById(R.id.activity_guide_login_btn);
		loginBtn.setText(ResourceManager.getInstance().getString(R.string.has_account));
		registerBtn.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		protocolTv = (TextView) findViewById(R.id.user_protocol_tv);
		String text1 = ResourceManager.getInstance().getString(R.string.user_protocol_one);
		String text2 = ResourceManager.getInstance().getString(R.string.user_protocol_two);
		SpannableStringBuilder text = new SpannableStringBuilder();
		text.append(text1);
		// start marks where text1 ends. For a 10-character text1, gray covers 0 to 10 and blue
		// covers 10 up to the end of the underlined text2.
		int start = text.length();
		text.setSpan(grayColorSpan, 0, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.append(Html.fromHtml("<u>" + text2 + "</u>"));
		text.setSpan(blueColorSpan, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		protocolTv.setText(text);
		protocolTv.setOnClickListener(this);
		facebookBtn = (TextView) findViewById(R.id.fb_btn);
		facebookBtn.setText(ResourceManager.getInstance().getString(R.string.facebook_login));
		facebookBtn.setOnClickListener(this);
		mainLayout = findViewById(R.id.main_layout);
		// The bitmap is kept in a field so onDestroy can recycle it. When decoding yields null,
		// the layout's own background is left in place.
		background = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.login_bg, null);
		if(background != null) {
			mainLayout.setBackground(new BitmapDrawable(getResources(), background));
		}
	}
	
	/**
	 * error_code is passed as a string resource id to ToastUtils.
	 */
	private void showErrorDialog(int error_code) {
		LoadingDialog2.dismiss();
		ToastUtils.showTextResource(this, error_code);
	}

	@Override
	protected void isActivityAlive() {
		// This override of the base-class hook only reports analytics event 100003.
		Analytics.reportEventNow(100003);
	}

	@Override
	protected void unregisterLogoutReceiver() {
		Analytics.reportEventNow(100004);
	}

	@Override
	public void onIntPair(int subType, int reason) {
		// Records the time the login result arrived on the application object, before anything
		// else happens.
		HSingApplication.getInstance().startTime = System.currentTimeMillis();
		AppLogger.info(TAG, "login res: sub_type=" + subType + ",reason=" + reason);
		// Removes this activity from the dispatcher, so each registration delivers at most one
		// result here.
		LoginEventDispatcher.getInstance().removeListener(this);
		// handler is null after onDestroy, so a result that arrives late is logged and then
		// dropped.
		if (handler != null) {
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = subType;
			msg.arg2 = reason;
			// Drops any earlier undelivered result, so only the newest one is acted on.
			handler.removeMessages(1);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 99 goes to AccountKitHelper. A non-null errorMsg means registration failed;
		// otherwise the returned phone number, token and code are passed on to RegisterActivity2.
		if(requestCode == 99){
			AccountKitHelper.handleLoginResult(requestCode, resultCode, data, new AccountKitHelper.LoginResultCallback() {
				
				@Override
				public void onLoginResult(String accountToken, String errorMsg, String phoneNum, String code) {
					if(errorMsg != null){
						Toast.makeText(GuideActivity.this, errorMsg, Toast.LENGTH_LONG).show();
						Analytics.reportTypedEvent("register_fail", ResourceManager.getInstance().getString(R.string.register_failed) + "(http:0)(result:kitex:" + errorMsg + ")");
						Analytics.logFacebookEvent(getApplicationContext(), "register_fail");
					}else{
						Intent intent = new Intent(GuideActivity.this, RegisterActivity2.class);
						intent.putExtra("phone_num", phoneNum);
						intent.putExtra("token", accountToken);
						intent.putExtra("code", code);
						startActivity(intent);
						finish();
					}
				}
			});
		}else{
			// Every other result is treated as a Facebook login result. The loading dialog shown
			// by the Facebook button is closed first.
			LoadingDialog2.dismiss();
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling has finished the activity, SessionUtils.forceExit is
		// also called.
		SessionUtils.forceExit();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.user_protocol_tv:
			intent = new Intent(this, BaseWebViewActivity.class);
			intent.putExtra("actionbar_title", ResourceManager.getInstance().getString(R.string.privacy_title));
			intent.putExtra("base_webview_url", ApiConfig.PRIVACY_POLICY_URL);
			intent.putExtra("isJump2FirstPage", true);
			intent.putExtra("isNoShowBottomTool", true);
			// NEW_TASK is added to the privacy page intent along with the title, URL and display
			// flags.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.activity_guide_register_btn:
			AccountKitHelper.startLogin(GuideActivity.this);
			Analytics.reportTypedEventChecked("register_btn_click", "", true);
			Analytics.reportEventNow(100007);
			break;
		case R.id.activity_guide_login_btn:
			Analytics.reportTypedEventChecked("umeng_custom_event_login_click", "", true);
			Analytics.reportEventNow(100005);
			startActivity(new Intent(this, AccountLoginActivity.class));
			finish();
			break;
		case R.id.fb_btn:
			// The helper is built on the first tap, using the callbackManager from onCreate, and
			// reused on later taps so only one profile listener is set.
			if (facebookLoginHelper == null) {
				facebookLoginHelper = new FacebookLoginHelper(callbackManager);
				facebookLoginHelper.setListener(new FacebookLoginHelper.ProfileListener() {
					@Override
					public void onProfileLoaded(String id, String picUrl, String name) {
						// The profile can arrive after the activity has started finishing; in that
						// case it is ignored.
						if (isFinishing()) {
							return;
						}
						LoadingDialog2.dismiss();
						SessionUtils.reportDns(GuideActivity.this, GuideActivity.this, 3, id, name);
					}
				});
			}
			// This loading dialog is closed later by onProfileLoaded, onActivityResult, goToMain
			// or showErrorDialog.
			LoadingDialog2.show(this);
			facebookLoginHelper.login(this);
			Analytics.reportTypedEventChecked("register_fb_btn_click", "", true);
			Analytics.reportEventNow(100006);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		initView();
		// Built on the main thread, so login results posted from onIntPair are handled there.
		handler = new MessageHandler(this);
		
		// StartupTask runs on the shared thread pool, off the main thread.
		ThreadPoolManager.getInstance().executeShort(new StartupTask());
		// Must exist before a Facebook click or a non-99 onActivityResult, because both use it.
		callbackManager = CallbackManager.Factory.create();
		Analytics.reportTypedEventChecked("register_welcome_info", "", true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view lets go of the bitmap before it is recycled, so it never draws a recycled
		// bitmap.
		mainLayout.setBackground(null);
		if(background != null) {
			background.recycle();
			background = null;
		}
		LoginEventDispatcher.getInstance().removeListener(this);
		LoadingDialog2.dismiss();
		if (handler != null) {
			// Clearing the weak reference makes any message still queued return early in
			// handleMessage.
			if(handler.activityRef != null)
				handler.activityRef.clear();
		}
		handler = null;
	}
}
