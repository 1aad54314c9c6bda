/*
 * Builds the server hosts, web page URLs and local file paths the app uses, all held as static
 * strings. Field initializers read the test flag, app name and domains from resources first. The
 * static block then calls initUrls, which picks each host by test mode and app name and
 * concatenates every URL from those hosts. After that it fills the final storage paths. Many URLs
 * keep literal placeholders such as #TOKEN#, #ID# or #UID# in the string. The channel checks at
 * the end compare the same app name that drives the host overrides.
 */
package com.quavovo.hsing.utils;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;

public class ApiConfig {

	/**
	 * Not final, so it can be changed at run time. Only a later call to initUrls rebuilds the URLs
	 * from the new value; the final path fields keep what they got when the class loaded.
	 */
	public static boolean isTest = HSingApplication.getInstance().getResources().getBoolean(R.bool.test);
	/**
	 * These resource-backed values come from field initializers, which run in textual order before
	 * the static block, so initUrls can rely on them being set.
	 */
	public static final String appName = ResourceManager.getInstance().getString(R.string.app);
	public static final String domain = ResourceManager.getInstance().getString(R.string.real_domain);
	private static final String payDomain = ResourceManager.getInstance().getString(R.string.pay_domain);
	private static final String pushLogScheme = ResourceManager.getInstance().getString(R.string.push_log_scheme);

	/**
	 * Host names without a scheme. They are assigned by initUrls and recomputed each time it runs.
	 */
	public static String gatewayHost;
	public static String ktvHost;
	public static String radioHost;
	public static String pingHostsUrl;
	public static String spyHost;
	/**
	 * Either "t." in test mode or empty. It is prepended to the spy, medal and avatar host names.
	 */
	private static String testPrefix;
	private static String domainHost;
	private static String actionHost;
	private static String apiHost;
	public static String apiBaseUrl;
	private static String actHost;
	private static String activityHost;
	public static String indexUrl; // 入口
	public static String countryUrl; // 获取国家/城市的名称及编码
	public static String bindMobileUrl; // 绑定手机号码
	public static String bindFacebookUrl; // 注册绑定Facebook号码
	public static String checkMobileUrl; // 检查手机号码是否已经注册
	public static String sendMsgCodeUrl; // 获取短信验证码
	public static String checkMsgCodeUrl; // 验证短信验证码是否正确
	public static String updatePasswordByAccountKitUrl; // [AccountKit]
														// 更新密码
	public static String friendByFbUrl; // 获取Facebook朋友
	public static String friendByMobileUrl; // 获取手机联系人朋友
	public static String reportReasonUrl; // 获取举报原因列表
	public static String reportUrl; // 举报
	public static String mycardUrl; // 充值MyCard
	public static String paymentUrl; // 充值
	public static String productListUrl; // 获取Google充值商品列表
	public static String receiptUrl; // 获取Google充值凭证
	public static String getOrderUrl; // 获取订单
	public static String shareSongUrl; // 分享的歌曲
	public static String shareKtvUrl; // 分享的ktv房间
	public static String shareRadioUrl; // 分享的电台
	public static String shareGameUrl; // 分享游戏
	public static String shareFamilyUrl; // 分享家族
	public static String homeUrl;
	public static String privacyUrl;
	/**
	 * Upper-case fields such as this one receive the same string as a lower-case field in
	 * initUrls. Reassigning one of them elsewhere does not change its partner until initUrls runs
	 * again.
	 */
	public static String PRIVACY_URL;
	public static String PRIVACY_POLICY_URL;
	public static String supportUrl;
	public static String declarationUrl;
	public static String serviceUrl;
	public static String radioAgreementUrl;
	public static String musicTicketUrl;
	public static String giftCertificateUrl;
	public static String giftCertificateRuleUrl;
	public static String taskUrl;
	public static String rankUrl;
	public static String rankTitleUrl;
	public static String memberUrl;
	public static String joinVipUrl;
	public static String JOIN_VIP_URL;
	public static String registerByAccountKitUrl; // 注册账号
	public static String earningsUrl; // 收益
	public static String bindMobileByAccountKitUrl; // [AccountKit]
													// 绑定手机号码
	public static String ktvHotRoomDataUrl; // 获取热门房间的数据路径
	public static String radioFileUrl;
	public static String createKtvUrl; // 创建KTV房间页面
	public static String announceUrl; // 歌会公告
	public static String wealthClassUrl;
	/**
	 * The final path fields are assigned only in the static block, once per class load; initUrls
	 * never touches them.
	 */
	private static final String rootDirConst;
	public static final String rootPath;
	public static final String cacheDir;
	public static final String tempDir;
	public static final String SONG_DIR;
	public static final String CACHE_DIR;
	public static final String appDir;
	public static final String recorderPcmPath;
	public static final String accompanyPcmPath;
	public static final String recorderInfoPath;
	public static final String decAccomPcmPath;
	public static final String composePcmPath;
	public static final String warmMp3Path;
	public static final String songTempMp3Path;
	public static final String videoTmpPath;
	public static final String videoInfoPath;
	public static final String timePtsPath;
	public static final String keyFramePath;
	/**
	 * Declared above the static block, so it is already set when initUrls builds radioFileUrl from
	 * it.
	 */
	private static final String radioFileNameConst = HSingApplication.getInstance().getResources()
			.getString(R.string.radio_file);
	public static String ktvHotRoomName; // ktv房间配置名
	public static String autoUrl; //自动接单
	public static final String wxId;
	public static final String buglyId;
	public static final String fbFansPageUrl;
	public static final String localLyricPath;
	public static String ktvDescListUrl;//联麦用户介绍
	public static String charmListUrl;//魅力值排行榜
	public static String familyGradeUrl;//家族等级页面
	public static String familyPermissionUrl;//家族权限介绍
	public static String familyRuleUrl;//家族荣誉榜介绍
	public static String familyListRuleUrl;//家族列表场规则
	public static String familySignRuleUrl;//家族报名入口规则
	public static String CLAN_PEOPLE_QUESTION_URL;
	public static String CLAN_SIGN_QUESTION_URL;

	public static String nobilityUrl;//贵族页面
	public static String NOBILITY_URL;

	public static String avatarApiUrl;
	public static String valueDescUrl;
	public static String buyEnergyUrl;
	public static String energyUrl;
	public static String ENERGY_PURCHASE_URL;
	public static String ENERGY_SHOP_URL;
	public static String fashionUrl;
	public static String taskPageUrl;
	public static String silkBagMsgUrl;
	public static String moreDynamicMsgUrl;
	public static String gradeDescUrl;
	public static String gradeUrl;
	public static String medalImageUrl;//勋章图片

	public static String revReportUrl; //曝光上报
	public static String clickReportUrl; //点击上报
	public static String radioScreenUrl;//直播房间设置-列表模式页面第一步
	public static String radioScreenSecUrl;//直播房间设置-列表模式页面第二步

	static
	{
		// Runs first. It reads only the fields set by the initializers above, not the storage
		// paths assigned below.
		initUrls();
		rootDirConst = ResourceManager.getInstance().getString(R.string.root_dir);
		rootPath = FileUtils.getRootPath();
		cacheDir = FileUtils.getCacheDir();
		tempDir = FileUtils.getTempDir();
		// SONG_DIR and appDir both sit under the storage dir plus the root dir name. For example,
		// storage /s with root R gives /s/R/song/ and /s/R/.
		SONG_DIR = FileUtils.getStorageDir() + "/" + rootDirConst + "/song/";
		CACHE_DIR = cacheDir;
		appDir = FileUtils.getStorageDir() + "/" + rootDirConst + "/";
		// Each working file for recording, mixing and video is one fixed name in appDir, so every
		// use of a given path points at the same file.
		recorderPcmPath = appDir + "recorder.pcm";
		accompanyPcmPath = appDir + "accompany.pcm";
		recorderInfoPath = appDir + "recorder.info";
		decAccomPcmPath = appDir + "dec_accom.pcm";
		composePcmPath = appDir + "compose.pcm";
		warmMp3Path = appDir + "warm.mp3";
		songTempMp3Path = appDir + "song_temp.mp3";
		videoTmpPath = appDir + "video.tmp";
		videoInfoPath = appDir + "videoinfo.tmp";
		timePtsPath = appDir + "timepts.tmp";
		keyFramePath = appDir + "keyframe.tmp";
		// Lyrics go to the temp directory rather than under appDir.
		localLyricPath = tempDir;
		String idolJumpPageUrl = indexUrl + "?action=idol.jumpPage&uid=#ID#&token=#TOKEN#";
		wxId = ResourceManager.getInstance().getString(R.string.wx_id);
		buglyId = ResourceManager.getInstance().getString(R.string.bugly_id);
		fbFansPageUrl = ResourceManager.getInstance().getString(R.string.fb_fans_page);
	}

	/**
	 * Picks the hosts in three steps: a base test or production choice, an oksing override, then a
	 * wekara/gosing test override. Only after that does it build the URLs, so every URL sees the
	 * overridden hosts. Example with domain d outside test mode: gateway.d, domainHost d,
	 * actionHost act.d, apiHost act.d/api, actHost act.d. In test mode: gwtest.d, test.d,
	 * test.d/action, test.d/api, test.d.
	 */
	public static void initUrls()
	{
		gatewayHost = isTest ? "gwtest." + domain : "gateway." + domain;

		// The oksing test override replaces only the gateway here; its ktv, radio and spy hosts
		// are switched further down.
		if(appName.equals("oksing") && isTest)
		{
			gatewayHost = "gwtest.karaoke.example";
		}

		testPrefix = isTest ? "t." : "";
		domainHost = isTest ? "test." + domain : domain;
		actionHost = isTest ? domainHost + "/action" : "act." + domainHost;
		apiHost = isTest ? "test." + domain + "/api" : "act." + domain + "/api";
		ktvHost = isTest ? "t.ktvmgr." + domain : "ktvmgr." + domain;
		radioHost = isTest ? "t.radiomgr." + domain : "radiomgr." + domain;
		spyHost = testPrefix + "spymgr." + domain;
		// For oksing, the ktv, radio and spy hosts move to a fixed domain in both modes, replacing
		// the domain-based values just set.
		if (appName.equals("oksing"))
		{
			ktvHost = isTest ? "t.ktvmgr.karaoke.example" : "ktvmgr.karaoke.example";
			radioHost = isTest ? "t.radiomgr.karaoke.example" : "radiomgr.karaoke.example";
			spyHost = testPrefix + "spymgr.karaoke.example";
		}
		actHost = isTest ? domainHost : "act." + domainHost;
		apiBaseUrl = "http://" + actHost + "/v1/";
		activityHost = isTest ? "t.activity." + domain : "activity." + domain;

		// For wekara and gosing in test mode, the base hosts take a t. prefix, e.g. domainHost t.d
		// and actHost t.act.d. ktvHost, radioHost, spyHost and activityHost keep their earlier
		// values.
		if (appName.equals("wekara") || appName.equals("gosing"))
		{
			if(isTest)
			{
				gatewayHost = "t.gateway." + domain;
				domainHost = "t." + domain;
				actionHost = "t.act." + domain;
				apiHost = "t.act." + domain + "/api";
				actHost = "t.act." + domain;
				apiBaseUrl = "http://" + actHost + "/v1/";
			}
		}

		indexUrl = "http://" + actionHost + "/index.php"; // 入口
		countryUrl = "http://" + apiHost + "/GetCountry.php"; // 获取国家/城市的名称及编码
		bindMobileUrl = "http://" + apiHost + "/bind_mobile.php"; // 绑定手机号码
		bindFacebookUrl = "http://" + apiHost + "/bind_facebook.php"; // 注册绑定Facebook号码
		String registerMobileUrl = "http://" + apiHost + "/register_user_by_mobile.php"; // 手机号码注册
		checkMobileUrl = "http://" + apiHost + "/check_mobile_exist.php"; // 检查手机号码是否已经注册
		String updateUserUrl = "http://" + apiHost + "/update_user_info.php"; // 更新用户基本资料
		sendMsgCodeUrl = "http://" + apiHost + "/send_msg_code.php"; // 获取短信验证码
		checkMsgCodeUrl = "http://" + apiHost + "/check_msg_code.php"; // 验证短信验证码是否正确
		String updatePasswdUrl = "http://" + apiHost + "/update_passwd_by_msg.php"; // 更新密码
		updatePasswordByAccountKitUrl = "http://" + apiHost + "/update_passwd_by_account_kit.php"; // [AccountKit]
																									// 更新密码
		friendByFbUrl = "http://" + apiHost + "/get_friend_by_fb.php"; // 获取Facebook朋友
		friendByMobileUrl = "http://" + apiHost + "/get_friend_by_mobile.php"; // 获取手机联系人朋友
		String dedicateUrl = "http://" + actHost + "/html/dedicate/index.html?token=#TOKEN#&uid=#ID#"; // 看票
		String faqUrl = "http://" + domainHost + "/help/faq.json";
		reportReasonUrl = "http://pay." + domainHost + "/report/reason.php?token=#TOKEN#&uid=#UID#&sid=#SID#"; // 获取举报原因列表
		// Built from the bare domain, so it is the same in test and production.
		reportUrl = "http://r." + domain + "/api/v1/report/single"; // 举报
		medalImageUrl = "http://" + testPrefix + "medal." + domain + "/img/";
		// The default MyCard URL ends with ? so query parameters can be appended. singnow and
		// wekara replace it with a thirdPay page; singnow adds an app parameter and ends with &.
		mycardUrl = isTest ? "http://" + domainHost + "/mycard_activity/index.php?" : "http://pay." + domainHost
				+ "/mycard_activity/index.php?";
		if(appName.equals("singnow"))
		{
			mycardUrl = isTest ? "http://" + domainHost + "/thirdPay/index.php?app=karaokeapp://karaokeapp.example&" : "http://pay." + domainHost
					+ "/thirdPay/index.php?app=karaokeapp://karaokeapp.example&";
		}
		else if(appName.equals("wekara"))
		{
			mycardUrl = isTest ? "http://t.pay." + domain + "/thirdPay/index.php?" : "http://pay." + domain
					+ "/thirdPay/index.php?";
		}
		paymentUrl = isTest ? "http://" + domainHost + "/payment/index.php?uid=" + "#ID#" + "&token=" + "#TOKEN#"
				: "http://pay." + domainHost + "/payment/index.php?uid=" + "#ID#" + "&token=" + "#TOKEN#";
		// Google Play endpoints use testpay.d in test mode but pay.<payDomain> in production, so
		// the payment domain can differ from the main domain.
		productListUrl = (isTest ? "http://testpay." + domain : "http://pay." + payDomain)
				+ "/googleplay/productList.php";
		receiptUrl = (isTest ? "http://testpay." + domain : "http://pay." + payDomain) + "/googleplay/getReceipt.php";
		getOrderUrl = (isTest ? "http://testpay." + domain : "http://pay." + payDomain) + "/googleplay/getOrder.php?";
		shareSongUrl = "http://" + domainHost + "/share_song/index.html?sid=";
		shareKtvUrl = "http://" + domainHost + "/share_ktv/index.html?rid=#RID#&uid=#UID#";
		// In test mode the radio and family share pages use port 11180 on the test host.
		shareRadioUrl = isTest ? "http://" + domainHost + ":11180/share_radio/index.php?rid=" + "#RID#" + "&uid="
				+ "#UID#" : "http://" + domainHost + "/share_radio/index.php?rid=" + "#RID#" + "&uid=" + "#UID#";
		shareGameUrl = "http://" + domainHost + "/share_game/index.php?rid=#RID#&uid=#UID#";
		shareFamilyUrl = isTest ? "http://" + domainHost + ":11180/share_family/index.php?fid=" + "#FID#" : "http://" + domainHost + "/share_family/index.php?fid=" + "#FID#" ;
		homeUrl = "http://" + domainHost + "/";
		privacyUrl = "http://" + domainHost + "/privacy.html";
		PRIVACY_URL = privacyUrl;
		PRIVACY_POLICY_URL = privacyUrl;
		supportUrl = "http://" + actHost + "/html/support/index.html";
		declarationUrl = "http://" + domainHost + "/declaration.html";
		serviceUrl = "http://" + domainHost + "/service.html";
		radioAgreementUrl = "http://" + actHost + "/html/radio/agreement.html";// 电台使用协议
		musicTicketUrl = "http://" + actHost
				+ "/html/musicticket/index.html?token=#TOKEN#&uid=#ID#&isVip=#ISVIP#";// 点歌卷
		taskUrl = "http://" + actHost + "/html/task/index.html?token=#TOKEN#&uid=#ID#";// 任务中心
		rankUrl = "http://" + actHost + "/html/rank/index.html?token=#TOKEN#&uid=#ID#";// 排行榜
		rankTitleUrl = "http://" + actHost + "/html/rank/hgtitle.html?token=#TOKEN#&uid=#ID#";// 排行榜等级说明
		memberUrl = "http://" + actHost + "/html/member_new/index.html?token=#TOKEN#&uid=#ID#";// 会员中心
		joinVipUrl = "http://" + actHost + "/html/member_new/joinvip.html?token=#TOKEN#&uid=#ID#&isVip=#ISVIP#";// 成为vip
		JOIN_VIP_URL = joinVipUrl;
		registerByAccountKitUrl = "http://" + apiHost + "/register_user_by_account_kit.php"; // 注册账号
		earningsUrl = "http://" + actHost
				+ "/html/earnings/index.html?action=liveProfit.GetUserUnExchange&uid=#ID#&token=#TOKEN#"; // 收益
		bindMobileByAccountKitUrl = "http://" + apiHost + "/bind_mobile_by_account_kit.php"; // [AccountKit]
																								// 绑定手机号码
		ktvHotRoomName = appName.equals("wekara") ? "wekara_ktv_hotroom" : "hsing_ktv_hotroom";
		ktvHotRoomDataUrl = (isTest ? "http://t.static." + domain : "http://static." + domain) + "/" + ktvHotRoomName
				+ ".dat?uid="; // 获取热门房间的数据路径
		radioFileUrl = (isTest ? "http://t.static." + domain : "http://static." + domain) + "/" + radioFileNameConst
				+ "?uid=";
		createKtvUrl = "http://" + actHost + "/html/createKtv_new/index.html?uid=#ID#&token=#TOKEN#&pay_type=";
		announceUrl = "http://" + actHost + "/html/global/announce.html?uid=#ID#&token=#TOKEN#";
		wealthClassUrl = "http://" + activityHost + "/static_html/wealthclass/index_w.html";
		String goodVoiceUrl = "http://" + activityHost + "/static_html/goodvoice/";
		avatarApiUrl = "http://" + testPrefix + "avatar." + domain + "/v1/";
		valueDescUrl = "http://" + testPrefix + "avatar." + domain + "/html/valueDesc/index.html";
		fashionUrl = valueDescUrl;
		String turntableUrl = "http://" + testPrefix + "avatar." + domain
				+ "/html/turntable/index.html?uid=#ID#&token=#TOKEN#";
		buyEnergyUrl = "http://" + testPrefix + "avatar." + domain
				+ "/html/buyEnergy/index.html?uid=#ID#&token=#TOKEN#";
		energyUrl = buyEnergyUrl;
		ENERGY_PURCHASE_URL = buyEnergyUrl;
		ENERGY_SHOP_URL = buyEnergyUrl;
		moreDynamicMsgUrl = "http://" + testPrefix + "avatar." + domain
				+ "/html/moreDynamicMsg/index.html?uid=#UID#&token=#TOKEN#";
		silkBagMsgUrl = moreDynamicMsgUrl;
		gradeDescUrl = "http://" + testPrefix + "avatar." + domain + "/html/grade/description.html?";
		gradeUrl = "http://" + testPrefix + "avatar." + domain + "/html/grade/index.html?uid=#ID#&token=#TOKEN#";
		taskPageUrl = "http://" + testPrefix + "avatar." + domain + "/html/task/index.html?uid=#ID#&token=#TOKEN#";
		ktvDescListUrl = "http://" + actHost + "/html/descListKTV/index.html";
		charmListUrl = "http://" + actHost + "/html/radio/charmList.html";
		// Uses the bare domain in both modes.
		pingHostsUrl = "http://" + domain + "/pinghosts.json";
		familyGradeUrl = "http://" + actHost +"/html/family/grade.html?familyname=#CLAN_NAME#&grade=#CLAN_GRADE#&integral=#CLAN_INTEGRAL#";
		familyPermissionUrl = "http://" + actHost + "/html/family/permission.html";
		familyRuleUrl = "http://" + actHost + "/html/family/fyRule.html";
		familyListRuleUrl = "http://" + actHost + "/html/family/listRule.html";
		familySignRuleUrl = "http://" + actHost + "/html/family/signRule.html";
		CLAN_PEOPLE_QUESTION_URL = familyPermissionUrl;
		CLAN_SIGN_QUESTION_URL = familySignRuleUrl;
		revReportUrl = (isTest ? "http://" + domainHost + "/" : "http://pushlog.karaoke.example/") + pushLogScheme + "/pushmessage/revReport";
		clickReportUrl = (isTest ? "http://" + domainHost + "/" : "http://pushlog.karaoke.example/") + pushLogScheme + "/pushmessage/clickReport"; //点击上报;

		radioScreenUrl = "http://" + actHost + "/html/radio/screen.html";
		radioScreenSecUrl = "http://" + actHost + "/html/radio/screen_sec.html";
		autoUrl = "http://" + actHost + "/html/auto/index.html?token=#TOKEN#&uid=#ID#";
		giftCertificateUrl = "http://" + actHost + "/html/gift_certificate/index.html?token=#TOKEN#&uid=#ID#";
		giftCertificateRuleUrl = "http://" + actHost + "/html/gift_certificate/rule.html";
		nobilityUrl = "http://" + actHost +"/html/nobility/index.html?token=#TOKEN#&uid=#ID#";
		NOBILITY_URL = nobilityUrl;
	}

	/**
	 * True for singnow, wekara or gosing. appName is final, so the answer cannot change while the
	 * class is loaded.
	 */
	public static boolean isSpecialChannel()
	{
		return appName.equals("singnow") || appName.equals("wekara") || appName.equals("gosing");
	}

	/**
	 * True only when appName is gosing.
	 */
	public static boolean isGosingChannel()
	{
		if(appName.equals("gosing"))
		{
			return true;
		}
		return false;
	}
}
