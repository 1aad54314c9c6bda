/*
 * Routes share actions from one Activity to several channels: the Facebook share and Messenger
 * dialogs, WeChat through its SDK, Zalo feed and message, plain-text or video intents aimed at a
 * given app package, and an in-app friend picker. The Facebook, Messenger, Zalo and intent paths
 * end with similar bookkeeping: an analytics event, a share report, a ShareActivityManager report
 * keyed by sourceId, a ShareMessage callback with a per-channel code and, for some channels, a
 * post of shareEvent. Facebook and Messenger results arrive later through callbackManager, so the
 * host must forward onActivityResult. WeChat results are handed off by writing static fields on
 * WXEntryActivity. release drops the WeChat registration and the Activity reference.
 */
package com.quavovo.hsing.utils;

import JNI.pack.ProtoInterface;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.cwj.hsing.R;
import com.fenvomex.karaokenow.wxapi.WXEntryActivity;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMessengerGenericTemplateContent;
import com.facebook.share.model.ShareMessengerGenericTemplateElement;
import com.facebook.share.model.ShareMessengerURLActionButton;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.SelectFocusFriendActivity;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.model.GRoomInfo;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.views.ToastUtils;
import com.ralravel.zalo.zalosdk.oauth.FeedData;
import com.ralravel.zalo.zalosdk.oauth.OpenAPIService;

import java.io.File;

import org.json.JSONObject;

public class ShareManager {
	private IWXAPI wxApi;
	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	private MessageDialog messengerDialog;
	private Activity activity;
	/**
	 * Optional event. Several channels repost it on the EventBus after success, and its code is
	 * put into friend-picker intents.
	 */
	private EventMessage shareEvent;
	private String shareTitle;
	private String shareUrl;
	private String shareImageUrl;
	/**
	 * May be null. Calls in this class are guarded for null, and the WeChat paths hand it to
	 * WXEntryActivity instead of calling it here.
	 */
	private ShareMessage shareCallback;
	/**
	 * Public and also set by setFromActivity. True selects the act_ prefixed analytics names and
	 * allows the ShareActivityManager report; false instead posts EventMessage 10103 and logs the
	 * plain name.
	 */
	public boolean fromActivity;
	/**
	 * Defaults to empty, which TextUtils.isEmpty rejects, so the ShareActivityManager report is
	 * skipped until setSourceId supplies a value.
	 */
	private String sourceId = "";

	/**
	 * Appends the current millisecond time to the type. For example, type music at time 12345
	 * gives music12345, and a null type gives just 12345. Two calls in the same millisecond with
	 * the same type get the same id.
	 */
	private String buildTransactionId(String type) {
		if (type == null) {
			return String.valueOf(System.currentTimeMillis());
		}
		return type + System.currentTimeMillis();
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public ShareManager(Activity activity) {
		this(activity, null);
	}

	public ShareManager(Activity activity, ShareMessage callback) {
		this(activity, callback, null);
	}

	/**
	 * Registers with WeChat using the application object, then builds the Facebook dialogs bound
	 * to this Activity. The shorter constructors pass null for callback and shareEvent.
	 */
	public ShareManager(Activity activity, ShareMessage callback, EventMessage shareEvent) {
		this.shareCallback = callback;
		this.shareEvent = shareEvent;
		this.activity = activity;
		wxApi = WXAPIFactory.createWXAPI(HSingApplication.getInstance(), ApiConfig.wxId, false);
		wxApi.registerApp(ApiConfig.wxId);
		initShareDialogs(activity);
	}

	/**
	 * No share method should be called after this, because they dereference activity or wxApi,
	 * both now null.
	 */
	public void release() {
		if (wxApi != null) {
			wxApi.unregisterApp();
			wxApi = null;
		}
		activity = null;
	}

	/**
	 * Both dialogs register on the same callbackManager, so forwarding onActivityResult once
	 * delivers results for either dialog.
	 */
	private void initShareDialogs(final Activity activity) {
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(activity);
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

			@Override
			public void onSuccess(Sharer.Result result) {
				ToastUtils.showText(ShareManager.this.activity,
						ResourceManager.getInstance().getString(R.string.share_success));
				// Channel code 1 goes both to ShareActivityManager and to the callback, keeping
				// the two reports in step.
				if (!TextUtils.isEmpty(sourceId) && fromActivity) {
					ShareActivityManager.getInstance().shareActivity(sourceId, 1);
				}
				if (shareCallback != null) {
					shareCallback.onShareSuccess(1);
				}
				if (fromActivity) {
					Analytics.logFacebookEvent(activity, "act_fb");
				} else {
					EventBus.getInstance().post(new EventMessage(10103));
					Analytics.logFacebookEvent(activity, "fb");
				}
				Analytics.reportShare(R.string.FB_friend);
				if (shareEvent != null) {
					EventBus.getInstance().post(shareEvent);
				}
			}

			// Cancelling gives no toast, analytics, callback or event.
			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				ToastUtils.showText(ShareManager.this.activity,
						ResourceManager.getInstance().getString(R.string.share_fail));
				// A null error becomes an empty message, so the report string still builds.
				String msg = error != null ? error.toString() : "";
				Analytics.reportTypedEvent("share_fail",
						ResourceManager.getInstance().getString(R.string.share_fail) + ":" + msg);
			}
		});
		// ////////////////////Messenger////////////////////
		messengerDialog = new MessageDialog(activity);
		// Messenger success mirrors the Facebook one with code 8, but it shows no success toast.
		messengerDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

			@Override
			public void onSuccess(Sharer.Result result) {
				if (!TextUtils.isEmpty(sourceId) && fromActivity) {
					ShareActivityManager.getInstance().shareActivity(sourceId, 8);
				}
				if (shareCallback != null) {
					shareCallback.onShareSuccess(8);
				}
				if (fromActivity) {
					Analytics.logFacebookEvent(activity, "act_messenger");
				} else {
					EventBus.getInstance().post(new EventMessage(10103));
					Analytics.logFacebookEvent(activity, "messenger");
				}
				Analytics.reportShare(R.string.messenger);
				if (shareEvent != null) {
					EventBus.getInstance().post(shareEvent);
				}
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				ToastUtils.showText(ShareManager.this.activity,
						ResourceManager.getInstance().getString(R.string.share_fail));
				String msg = error != null ? error.toString() : "";
				// The toast uses the generic share_fail text, while the analytics label uses
				// messenger_share_fail.
				Analytics.reportTypedEvent("share_fail",
						ResourceManager.getInstance().getString(R.string.messenger_share_fail) + ":" + msg);
			}
		});
	}

	public void setFromActivity(boolean fromActivity) {
		this.fromActivity = fromActivity;
	}

	public void shareMusicToSession(String url, String dataUrl, String title, String description, Bitmap thumbImage) {
		// checkWeChatAvailable only shows a toast, so the request below is still built and sent
		// when WeChat is missing.
		checkWeChatAvailable();
		WXEntryActivity.shareType = 1;
		// Unlike the webpage paths, shareTarget and shareEvent are written to WXEntryActivity only
		// after sendReq, and sourceId is not written here.
		WXEntryActivity.shareCallback = shareCallback;

		WXMusicObject music = new WXMusicObject();
		music.musicUrl = url;
		music.musicDataUrl = dataUrl;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = music;
		msg.title = title;
		msg.description = description;
		msg.thumbData = BitmapUtils.bitmapToBytes(thumbImage, false);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransactionId("music");
		req.message = msg;
		// Session scene pairs with shareTarget 2 below, and timeline with 1, throughout this
		// class.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
		WXEntryActivity.shareTarget = 2;
		WXEntryActivity.shareEvent = this.shareEvent;
	}

	/**
	 * Opens SelectFocusFriendActivity to pick in-app friends. selectType is passed through
	 * unchanged here, while shareKtvRoom and shareGameRoom fix it at 3 and 9.
	 */
	public void shareSongToFriends(int songId, String songName, String userName, String urlHead, int selectType,
			SongFriendsCircleItem item) {
		Intent intent = new Intent(activity, SelectFocusFriendActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("select_type", selectType);
		intent.putExtra("song_id", songId);
		intent.putExtra("extra_song_name", songName);
		intent.putExtra("extra_song_user_nick", userName);
		intent.putExtra("extra_song_user_image", urlHead);
		intent.putExtra("extra_song_item", item);
		activity.startActivity(intent);
	}

	public void shareKtvRoom(KRoom room, boolean isLiving, boolean isAnchor, String loginName, boolean isPkMode) {
		Intent intent = new Intent(activity, SelectFocusFriendActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("select_type", 3);
		intent.putExtra("ktv_room", room);
		intent.putExtra("extra_ktv_is_living", isLiving);
		intent.putExtra("extra_ktv_is_anchor", isAnchor);
		intent.putExtra("extra_ktv_anchor_name", loginName);
		intent.putExtra("extra_ktv_is_pk_mode", isPkMode);

		if (shareEvent != null) {
			// Only the event's code is sent, not the EventMessage itself; the extra is absent when
			// shareEvent is null.
			intent.putExtra("extra_share_event_id", shareEvent.code);
		}
		activity.startActivity(intent);
	}

	/**
	 * Type 1 posts to the Zalo feed with channel code 7; any other type sends a Zalo message with
	 * code 6. The bookkeeping runs right after the call returns, because a null callback is passed
	 * and no result is awaited.
	 */
	public void shareToZalo(String title, String caption, String url, String imageLink, int type) {
		FeedData feedData = new FeedData();
		feedData.setMsg(caption);
		feedData.setLink(url);
		feedData.setLinkTitle(title);
		feedData.setLinkSource(url);
		feedData.setLinkThumb(new String[] { imageLink });

		if (type == 1) {
			OpenAPIService.getInstance().shareFeed(activity, feedData, null);
			if (fromActivity) {
				Analytics.logFacebookEvent(activity, "act_zalo_circle");
			} else {
				EventBus.getInstance().post(new EventMessage(10103));
				Analytics.logFacebookEvent(activity, "zalo_circle");
			}
			Analytics.reportShare(R.string.zalo_circle);
			if (!TextUtils.isEmpty(sourceId) && fromActivity) {
				ShareActivityManager.getInstance().shareActivity(sourceId, 7);
			}
			if (shareCallback != null) {
				shareCallback.onShareSuccess(7);
			}
			if (shareEvent != null) {
				EventBus.getInstance().post(shareEvent);
			}
		} else {
			OpenAPIService.getInstance().shareMessage(activity, feedData, null);
			if (fromActivity) {
				Analytics.logFacebookEvent(activity, "act_zalo");
			} else {
				EventBus.getInstance().post(new EventMessage(10103));
				Analytics.logFacebookEvent(activity, "zalo");
			}
			Analytics.reportShare(R.string.zalo);
			if (!TextUtils.isEmpty(sourceId) && fromActivity) {
				ShareActivityManager.getInstance().shareActivity(sourceId, 6);
			}
			if (shareCallback != null) {
				shareCallback.onShareSuccess(6);
			}
			if (shareEvent != null) {
				EventBus.getInstance().post(shareEvent);
			}
		}
	}

	public void shareGameRoom(GRoomInfo roomInfo) {
		Intent intent = new Intent(activity, SelectFocusFriendActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("select_type", 9);
		intent.putExtra("extra_game_room", roomInfo);
		if (shareEvent != null) {
			intent.putExtra("extra_share_event_id", shareEvent.code);
		}
		activity.startActivity(intent);
	}

	public void shareWebpageToTimeline(String url, String title, String description, Bitmap thumbImage) {
		checkWeChatAvailable();
		// The static WXEntryActivity fields are set before sending, because the result comes back
		// through that activity rather than this object. A later share overwrites them.
		WXEntryActivity.sourceId = sourceId;
		WXEntryActivity.shareType = 3;
		WXEntryActivity.shareCallback = shareCallback;
		WXEntryActivity.shareTarget = 1;
		WXEntryActivity.shareEvent = this.shareEvent;

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		sendMediaToWeChat(webpage, title, description, thumbImage, "webpage", SendMessageToWX.Req.WXSceneTimeline);
	}

	/**
	 * Shared WeChat send used by both webpage paths. The type only feeds the transaction id, so
	 * webpage at time 12345 gives webpage12345.
	 */
	public void sendMediaToWeChat(WXMediaMessage.IMediaObject mediaObject, String title, String description,
			Bitmap thumbImage, String type, int scene) {
		checkWeChatAvailable();
		WXMediaMessage msg = new WXMediaMessage(mediaObject);
		msg.title = title;
		msg.description = description;
		msg.thumbData = BitmapUtils.bitmapToBytes(thumbImage, false);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransactionId(type);
		req.message = msg;
		req.scene = scene;
		wxApi.sendReq(req);
	}

	/**
	 * Same as shareMusicToSession except for the timeline scene and shareTarget 1.
	 */
	public void shareMusicToTimeline(String url, String dataUrl, String title, String description, Bitmap thumbImage) {
		checkWeChatAvailable();
		WXEntryActivity.shareType = 1;
		WXEntryActivity.shareCallback = shareCallback;

		WXMusicObject music = new WXMusicObject();
		music.musicUrl = url;
		music.musicDataUrl = dataUrl;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = music;
		msg.title = title;
		msg.description = description;
		msg.thumbData = BitmapUtils.bitmapToBytes(thumbImage, false);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransactionId("music");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
		WXEntryActivity.shareTarget = 1;
		WXEntryActivity.shareEvent = this.shareEvent;
	}

	public void shareWebpageToSession(String url, String title, String description, Bitmap thumbImage) {
		checkWeChatAvailable();
		WXEntryActivity.sourceId = sourceId;
		WXEntryActivity.shareType = 3;
		WXEntryActivity.shareCallback = shareCallback;
		WXEntryActivity.shareTarget = 2;
		WXEntryActivity.shareEvent = this.shareEvent;

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		sendMediaToWeChat(webpage, title, description, thumbImage, "webpage", SendMessageToWX.Req.WXSceneSession);
	}

	public void shareToLine(String content) {
		// The install check comes first, and ActivityNotFoundException is still caught in case the
		// package cannot take the intent. Both failures show the same line_uninstalled toast.
		if (AppUtils.isPackageInstalled(activity, "jp.naver.line.android")) {
			Intent lineIntent;
			try {
				lineIntent = new Intent(Intent.ACTION_SEND);
				lineIntent.setType("text/plain");
				lineIntent.setPackage("jp.naver.line.android");
				lineIntent.putExtra(Intent.EXTRA_TEXT, content);
				lineIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(lineIntent);
				// The bookkeeping runs right after startActivity returns, before the user has
				// posted anything in the other app.
				if (fromActivity) {
					Analytics.logFacebookEvent(activity, "act_line");
				} else {
					EventBus.getInstance().post(new EventMessage(10103));
					Analytics.logFacebookEvent(activity, "line");
				}
				Analytics.reportShare(R.string.line);
				if (!TextUtils.isEmpty(sourceId) && fromActivity) {
					ShareActivityManager.getInstance().shareActivity(sourceId, 4);
				}
				if (shareCallback != null) {
					shareCallback.onShareSuccess(4);
				}
				if (shareEvent != null) {
					EventBus.getInstance().post(shareEvent);
				}
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				ToastUtils.showText(HSingApplication.getInstance(),
						ResourceManager.getInstance().getString(R.string.line_uninstalled));
			}
		} else {
			ToastUtils.showText(HSingApplication.getInstance(),
					ResourceManager.getInstance().getString(R.string.line_uninstalled));
		}
	}

	/**
	 * Same pattern as shareToLine with channel code 10, but shareEvent is not posted.
	 */
	public void shareToTwitter(String content) {
		if (AppUtils.isPackageInstalled(activity, "com.twitter.android")) {
			Intent twitterIntent;
			try {
				twitterIntent = new Intent(Intent.ACTION_SEND);
				twitterIntent.setType("text/plain");
				twitterIntent.setPackage("com.twitter.android");
				twitterIntent.putExtra(Intent.EXTRA_TEXT, content);
				twitterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(twitterIntent);
				if (fromActivity) {
					Analytics.logFacebookEvent(activity, "act_twitter");
				} else {
					EventBus.getInstance().post(new EventMessage(10103));
					Analytics.logFacebookEvent(activity, "twitter");
				}
				Analytics.reportShare(R.string.twitter);
				if (!TextUtils.isEmpty(sourceId) && fromActivity) {
					ShareActivityManager.getInstance().shareActivity(sourceId, 10);
				}
				if (shareCallback != null) {
					shareCallback.onShareSuccess(10);
				}
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				ToastUtils.showText(HSingApplication.getInstance(),
						ResourceManager.getInstance().getString(R.string.twitter_uninstalled));
			}
		} else {
			ToastUtils.showText(HSingApplication.getInstance(),
					ResourceManager.getInstance().getString(R.string.twitter_uninstalled));
		}
	}

	/**
	 * Same pattern as shareToLine with channel code 9, and shareEvent is not posted.
	 */
	public void shareToWhatsApp(String content) {
		if (AppUtils.isPackageInstalled(activity, "com.whatsapp")) {
			Intent waIntent;
			try {
				waIntent = new Intent(Intent.ACTION_SEND);
				waIntent.setType("text/plain");
				waIntent.setPackage("com.whatsapp");
				waIntent.putExtra(Intent.EXTRA_TEXT, content);
				waIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(waIntent);
				if (fromActivity) {
					Analytics.logFacebookEvent(activity, "act_whatsapp");
				} else {
					EventBus.getInstance().post(new EventMessage(10103));
					Analytics.logFacebookEvent(activity, "whatsapp");
				}
				Analytics.reportShare(R.string.whatsapp);
				if (!TextUtils.isEmpty(sourceId) && fromActivity) {
					ShareActivityManager.getInstance().shareActivity(sourceId, 9);
				}
				if (shareCallback != null) {
					shareCallback.onShareSuccess(9);
				}
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				ToastUtils.showText(HSingApplication.getInstance(),
						ResourceManager.getInstance().getString(R.string.what_uninstalled));
			}
		} else {
			ToastUtils.showText(HSingApplication.getInstance(),
					ResourceManager.getInstance().getString(R.string.what_uninstalled));
		}
	}

	public void shareVideoToInstagram(String path) {
		File savedVideoFile = new File(path);
		// The video must already exist on disk; otherwise the saving_to_file toast is shown and
		// nothing is sent.
		if (!savedVideoFile.exists()) {
			ToastUtils.showText(HSingApplication.getInstance(),
					ResourceManager.getInstance().getString(R.string.saving_to_file));
			return;
		}
		if (AppUtils.isPackageInstalled(activity, "com.instagram.android")) {
			Intent editIntent = new Intent(Intent.ACTION_SEND);
			editIntent.setPackage("com.instagram.android");
			editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The file is exposed through HSingFileProvider as a share URI, and the read grant
			// added below lets the target app open it.
			Uri uri = HSingFileProvider.toShareUri(savedVideoFile);
			editIntent.setType("video/*");
			editIntent.putExtra(Intent.EXTRA_STREAM, uri);
			editIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(editIntent);
			if (fromActivity) {
				Analytics.logFacebookEvent(activity, "act_instagram");
			} else {
				EventBus.getInstance().post(new EventMessage(10103));
				Analytics.logFacebookEvent(activity, "instagram");
			}
			Analytics.reportShare(R.string.instagram);
			if (!TextUtils.isEmpty(sourceId) && fromActivity) {
				// Channel code 11. As with the text shares to codes 9 and 10, shareEvent is not
				// posted here.
				ShareActivityManager.getInstance().shareActivity(sourceId, 11);
			}
			if (shareCallback != null) {
				shareCallback.onShareSuccess(11);
			}
		} else {
			ToastUtils.showText(HSingApplication.getInstance(),
					ResourceManager.getInstance().getString(R.string.ins_uninstalled));
		}
	}

	/**
	 * Shows the open_wx_fail toast when WeChat is not installed or does not support the API. It
	 * returns nothing, so callers go on to send either way.
	 */
	public void checkWeChatAvailable() {
		boolean available = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();
		if (!available) {
			ToastUtils.showText(HSingApplication.getInstance(),
					ResourceManager.getInstance().getString(R.string.open_wx_fail));
		}
	}

	public void shareToMessenger(String title, String subTitle, String url, String imageRes) {
		if (AppUtils.isPackageInstalled(activity, "com.facebook.orca")) {
			// The button opens url and also serves as the element's default action. The page id is
			// the app_name string.
			ShareMessengerURLActionButton button = new ShareMessengerURLActionButton.Builder().setUrl(Uri.parse(url))
					.build();
			ShareMessengerGenericTemplateElement element = new ShareMessengerGenericTemplateElement.Builder()
					.setTitle(title).setSubtitle(subTitle).setImageUrl(Uri.parse(imageRes)).setDefaultAction(button)
					.build();

			ShareMessengerGenericTemplateContent content = new ShareMessengerGenericTemplateContent.Builder()
					.setPageId(ResourceManager.getInstance().getString(R.string.app_name))
					.setGenericTemplateElement(element).build();
			// The result arrives through the messengerDialog callback registered in
			// initShareDialogs, not here.
			messengerDialog.show(content);
		} else {
			ToastUtils.showText(HSingApplication.getInstance(),
					ResourceManager.getInstance().getString(R.string.messenger_uninstalled));
		}
	}

	/**
	 * Uses the fb_caption_content string as the caption and passes type 1 on to onShareDone.
	 */
	public void shareFacebookLink(String title, String url, String imageRes) {
		shareTitle = title;
		shareUrl = url;
		shareImageUrl = imageRes;
		shareLinkContent(shareTitle, ResourceManager.getInstance().getString(R.string.fb_caption_content), shareUrl,
				shareImageUrl, 1);
	}

	public void shareLinkContent(String title, String caption, String url, String imageUrl, int type) {
		this.shareTitle = title;
		this.shareUrl = url;
		this.shareImageUrl = imageUrl;

		// onShareDone runs before the dialog opens, so it gets the type even if the user later
		// cancels the share.
		onShareDone(type);
		ShareLinkContent.Builder builder = new ShareLinkContent.Builder().setContentTitle(title)
				.setContentUrl(Uri.parse(shareUrl)).setContentDescription(caption);
		// The image is optional: an empty or null imageUrl leaves it unset on the link content.
		if (!TextUtils.isEmpty(shareImageUrl)) {
			builder.setImageUrl(Uri.parse(shareImageUrl));
		}
		ShareLinkContent shareLinkContent = builder.build();
		shareDialog.show(shareLinkContent);
	}

	/**
	 * Empty hook; being public and non-final, a subclass can override it to act on the type.
	 */
	public void onShareDone(int type) {
	}

	/**
	 * Builds the payload {song:{id,name}, user:{nick,headImg}} and a bracketed label followed by
	 * the song name, so label X and song Y give 【X】Y. MV invites go through sendTextMessage with
	 * the current user's nick, and audio invites use sendGroupMessage with the payload as a
	 * string.
	 */
	public static void sendChorusInvite(int songId, String songName, int roomId, String userNick, String userImage,
			boolean isPrivacy, boolean isMv) {
		JSONObject jsonObject = new JSONObject();
		JSONObject json = new JSONObject();
		JSONObject json2 = new JSONObject();
		try {
			json.put("id", songId);
			json.put("name", songName);
			json2.put("nick", userNick);
			json2.put("headImg", userImage);
			jsonObject.put("song", json);
			jsonObject.put("user", json2);
		} catch (Exception e) {
			// A failed put is only printed, and the partly built payload is still sent below.
			e.printStackTrace();
		}
		String strInfo = "";
		// message types: 57/50 for a public MV/audio invite, 56/53 for a private one
		int type = isMv ? 57 : 50;
		if (isMv) {
			strInfo = "【" + ResourceManager.getInstance().getString(R.string.chorus_invite_mv) + "】";
		} else {
			strInfo = "【" + ResourceManager.getInstance().getString(R.string.chorus_invite) + "】";
		}
		strInfo = strInfo + songName;
		// Privacy replaces both the type and the label chosen above, rebuilding the text from the
		// song name again.
		if (isPrivacy) {
			type = isMv ? 56 : 53;
			if (isMv) {
				strInfo = "【" + ResourceManager.getInstance().getString(R.string.chorus_invite_mv_privacy) + "】";
			} else {
				strInfo = "【" + ResourceManager.getInstance().getString(R.string.chorus_invite_privacy) + "】";
			}
			strInfo = strInfo + songName;
		}
		if (isMv) {
			ProtoInterface.getInstance().getConfig().sendTextMessage(0, 0, roomId,
					type, strInfo, 0L, UserInfoManager.getInstance().getCurrentUser().nick, userNick, jsonObject);
		} else {
			ProtoInterface.getInstance().getConfig().sendGroupMessage(roomId, type, strInfo,
					jsonObject.toString());
		}
	}

	/**
	 * The host Activity must forward its onActivityResult here so the callbacks registered in
	 * initShareDialogs can run.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
