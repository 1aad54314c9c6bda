/*
 * Receives the WeChat SDK's reply to a share or invite begun elsewhere, shows a toast for the
 * result code, and after a successful share triggers reporting and callbacks. Code that starts the
 * share fills the public static fields first. onCreate gives the launch intent to the SDK, which
 * calls back onResp. onResp then chooses a handler from pendingAction and closes the activity.
 * Because the fields are static, they are shared across the process and reflect whatever was set
 * last before the reply came in.
 */
package com.km.wekara.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.cwj.hsing.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ShareActivityManager;
import com.quavovo.hsing.utils.ShareRequest;
import com.quavovo.hsing.views.ToastUtils;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Checked only in onResp; a value outside 1 to 3 runs no handler and shows no toast, though
     * the activity still finishes.
     */
    public static int pendingAction = 1; //1-分享; 2-邀请好友; 3-活动专用
    /**
     * Any value other than 1 or 2 means a successful share does no target-specific reporting but
     * still shows the success toast.
     */
    public static int shareScene = 0; //2-微信好友; 1-朋友圈
    private IWXAPI wxApi;
    /**
     * Emptied after one successful use so the same id is not reported by a later share.
     */
    public static String pendingShareId = "";
    public static ShareRequest shareCallback;   //微信分享成功后回调
    /**
     * Posted on each successful share regardless of target; it is not cleared here, so it stays
     * set for later successes.
     */
    public static EventBus.EventMessage pendingEvent;

    /**
     * fromAct is true only when pendingAction is 3; it selects the analytics event names and skips
     * posting event 10103.
     */
    private void handleShareResult(BaseResp resp, boolean fromAct) {
        // Every code except ERR_OK overwrites this, so the success text appears only for ERR_OK.
        int code = R.string.share_success;
        switch (resp.errCode) {
            // ERR_COMM, ERR_SENT_FAILED, ERR_UNSUPPORT and unknown codes all reach this branch,
            // which logs the code number appended to the failure text.
            case BaseResp.ErrCode.ERR_COMM:

            case BaseResp.ErrCode.ERR_SENT_FAILED:
            case BaseResp.ErrCode.ERR_UNSUPPORT:
            default:
                code = R.string.share_fail;
                Analytics.reportTypedEvent("share_fail", ResourceManager.getInstance().getString(R.string.wechat_share_fail) + resp.errCode);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                code = R.string.share_denied;
                Analytics.reportTypedEvent("share_fail", ResourceManager.getInstance().getString(R.string.wechat_share_fail) + resp.errCode);
                break;
            // Cancelling only changes the toast text; nothing is reported.
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                code = R.string.share_cancel;
                break;
            case BaseResp.ErrCode.ERR_OK:
                if (pendingEvent != null) {
                    EventBus.getInstance().post(pendingEvent);
                }
                // Target 2 sends 2 to the manager and callback, while target 1 below sends 3. For
                // example, shareScene 1 with pendingShareId "a" calls shareActivity("a", 3) and
                // sendShare(3).
                if (shareScene == 2) {
                    if (!TextUtils.isEmpty(pendingShareId)) {
                        ShareActivityManager.getInstance().shareActivity(pendingShareId, 2);
                        pendingShareId = "";
                    }
                    if (shareCallback != null) {
                        shareCallback.sendShare(2);
                    }
                    if (fromAct) {
                        Analytics.logFacebookEvent(this, "act_wechat");
                    } else {
                        EventBus.getInstance().post(new EventBus.EventMessage(10103));
                        Analytics.logFacebookEvent(this, "wechat");
                    }
                    Analytics.reportShare(R.string.weixin_friends);
                } else if (shareScene == 1) {
                    if (!TextUtils.isEmpty(pendingShareId)) {
                        ShareActivityManager.getInstance().shareActivity(pendingShareId, 3);
                        pendingShareId = "";
                    }
                    if (shareCallback != null) {
                        shareCallback.sendShare(3);
                    }
                    if (fromAct) {
                        Analytics.logFacebookEvent(this, "act_wechatcircle");
                    } else {
                        EventBus.getInstance().post(new EventBus.EventMessage(10103));
                        Analytics.logFacebookEvent(this, "wechatcircle");
                    }
                    Analytics.reportShare(R.string.weixin_circle);
                }
                break;
        }
        // Reached for every code, including a success whose target matched neither branch.
        ToastUtils.showText(this, ResourceManager.getInstance().getString(code));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is the context here, not this activity; false disables the SDK's
        // signature check.
        wxApi = WXAPIFactory.createWXAPI(HSingApplication.getInstance(), ApiConfig.wxId, false);
        wxApi.registerApp(ApiConfig.wxId);
        // The SDK reads the intent and calls onReq or onResp on this object; if it is skipped
        // nothing reaches onResp, where finish is called.
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checking and nulling the field keeps the release to a single run.
        if (wxApi != null) {
            wxApi.unregisterApp();
            wxApi = null;
        }
    }

    /**
     * Incoming WeChat requests are ignored; only responses matter here.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        switch (pendingAction) {
            case 1: //分享
                handleShareResult(baseResp, false);
                break;
            case 2: //邀请好友
                handleInviteResult(baseResp);
                break;
            case 3: //活动分享
                handleShareResult(baseResp, true);
                break;
        }
        // Ends the activity once the result is handled, for every action value.
        finish();
    }

    /**
     * Only shows a toast; invite results are not sent to analytics, listeners or callbacks.
     */
    private void handleInviteResult(BaseResp resp) {
        int code = R.string.invite_success;
        switch (resp.errCode) {
            // Unrecognised codes share the failure text with these errors.
            case BaseResp.ErrCode.ERR_COMM:
            case BaseResp.ErrCode.ERR_SENT_FAILED:
            case BaseResp.ErrCode.ERR_UNSUPPORT:
            default:
                code = R.string.invite_fail;
                break;

            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                code = R.string.invite_denied;
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                code = R.string.invite_cancel;
                break;
            case BaseResp.ErrCode.ERR_OK:
                break;
        }
        ToastUtils.showText(this, ResourceManager.getInstance().getString(code));
    }
}
