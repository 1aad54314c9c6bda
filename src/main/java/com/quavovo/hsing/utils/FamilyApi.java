/*
 * Sends the app's family (clan) requests to one server endpoint and turns each reply into an
 * EventMessage on the shared EventBus. Each public method builds a parameter map with an action
 * name plus the current uid and token, then calls ApiClient.request with a numeric request id and
 * a tag. The singleton itself is the callback, so replies come back through onResult. onResult
 * sets the status flags, lets parseResponse fill data, extra, arg and extraArg according to that
 * id, and posts the event. The first page of the hot and newest family lists is also written to
 * cache files, which loadCachedHotRank reads back under its own event id.
 */
package com.quavovo.hsing.utils;

import android.os.Bundle;
import android.util.SparseArray;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.model.Banner;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.model.ClanBillboardItem;
import com.quavovo.hsing.model.ClanPeople;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.http.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyApi implements ApiClient.Callback {
    /**
     * Volatile so that a thread reading the field without the lock in getInstance sees a fully
     * constructed object, which double-checked locking needs.
     */
    private static volatile FamilyApi instance;

    /**
     * The object holds no state, so every caller shares the one callback instance and all replies
     * go through the same onResult.
     */
    private FamilyApi() {
    }

    /**
     * The first null check skips the lock once the instance exists; the second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static FamilyApi getInstance() {
        if (instance == null) {
            synchronized (FamilyApi.class) {
                if (instance == null) {
                    instance = new FamilyApi();
                }
            }
        }
        return instance;
    }

    /**
     * 搜索家族
     */
    public void searchFamily(String str, int from) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.searchFamily");
        params.put("from", from);
        params.put("str", str);
        params.put("len", 20);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // Page size is fixed at 20. The from offset is the tag, and parseResponse casts it back to
        // int and puts it in event.extra so the listener knows which page arrived.
        ApiClient.request(ApiConfig.indexUrl, "family.searchFamily",
                ApiClient.HttpMethod.GET, params, this, 6802, from);
    }

    /**
     * 家族信息
     */
    public void loadFamilyInfo(int fid, int flag, int tag) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.getFamilyInfo");
        params.put("fid", fid);
        params.put("flag", flag);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // The tag is not sent to the server. It comes back in event.arg, next to the parsed Clan
        // in event.data and the ClanUserInfo in event.extra.
        ApiClient.request(ApiConfig.indexUrl, "family.getFamilyInfo",
                ApiClient.HttpMethod.GET, params, this, 6803, tag);
    }

    /**
     * 家族成员信息
     */
    public void loadFamilyMembers(int fid, int from, int len, int flag) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.getFamilyMember");
        params.put("fid", fid);
        params.put("flag", flag);
        params.put("from", from);
        params.put("len", len);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // The from offset is the tag and comes back unchanged in event.arg. The reply shares its
        // parsing branch with the member search.
        ApiClient.request(ApiConfig.indexUrl, "family.getFamilyMember",
                ApiClient.HttpMethod.POST, params, this, 6804, from);
    }

    /**
     * 搜索家族成员
     */
    public void searchFamilyMembers(String str, int fid, int from, int len, int flag) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.searchFamilyMember");
        params.put("fid", fid);
        params.put("flag", flag);
        params.put("from", from);
        params.put("len", len);
        params.put("str", str);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // This uses the same parsing branch as the member list, but the tag is always 0, so
        // event.arg is 0 here whatever from was.
        ApiClient.request(ApiConfig.indexUrl, "family.searchFamilyMember",
                ApiClient.HttpMethod.POST, params, this, 6806, 0);
    }

    /**
     * 接受或拒绝加入
     */
    public void acceptInFamily(int type, int fid, int targetUid, boolean isAccept) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.acceptInFamily");
        params.put("fid", fid);
        params.put("targetUid", targetUid);
        // operType is sent as the string "1" or "0", not as an int.
        params.put("operType", isAccept ? "1" : "0");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // type is used only as the tag and returns in event.arg. The server's result, msg and
        // toastMsg land in data, extra and extraArg.
        ApiClient.request(ApiConfig.indexUrl, "family.acceptInFamily",
                ApiClient.HttpMethod.POST, params, this, 6822, type);
    }

    /**
     * 更新家族信息
     *
     * @param type 0:familyname 1:description 2:notice，其他按familyname
     */
    public void updateFamilyInfo(String value, int fid, int type) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.updateBaseInfo");
        params.put("fid", fid);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // Exactly one field is sent with the new value. For example, type 5 falls to default and
        // updates familyname.
        switch (type) {
            case 0:
                params.put("familyname", value);
                break;
            case 1:
                params.put("description", value);
                break;
            case 2:
                params.put("notice", value);
                break;
            default:
                params.put("familyname", value);
                break;
        }
        // The bundle keeps the caller's raw type, so type 5 still comes back as 5 in event.extra.
        // The 6807 branch echoes these two values and reads nothing else from the reply.
        Bundle bundle = new Bundle();
        bundle.putString("newStr", value);
        bundle.putInt("type", type);
        ApiClient.request(ApiConfig.indexUrl, "family.updateBaseInfo",
                ApiClient.HttpMethod.GET, params, this, 6807, bundle);
    }

    /**
     * 加入家族
     */
    public void applyInFamily(int fid, boolean isGoIn) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.applyInFamily");
        params.put("fid", fid);
        // When isGoIn is false the isConfirm key is left out entirely rather than sent as 0.
        if (isGoIn)
            params.put("isConfirm", 1);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // fid is the tag and comes back in event.extra, while the result, msg and toastMsg go to
        // data, arg and extraArg.
        ApiClient.request(ApiConfig.indexUrl, "family.applyInFamily",
                ApiClient.HttpMethod.GET, params, this, 6813, fid);
    }

    /**
     * 获取用户所在歌队信息
     */
    public void loadUidFamily() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.getUidFamily");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // The reply's data object is parsed into a single Clan, delivered in event.arg rather than
        // event.data.
        ApiClient.request(ApiConfig.indexUrl, "family.getUidFamily",
                ApiClient.HttpMethod.GET, params, this, 6801, 0);
    }

    /**
     * 热门家族列表
     *
     * @param type 1:一周 2:一个月，其他按一周
     */
    public void loadHotFamily(int type, int from) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.getHotFamily");
        // 参数:week 一周，month 一个月
        switch (type) {
            case 1:
                params.put("type", "week");
                break;
            case 2:
                params.put("type", "month");
                break;
            default:
                params.put("type", "week");
                break;
        }
        params.put("from", from);
        params.put("len", 20);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // parseResponse chooses the cache file from this raw type: 1 goes to the weekly file, 2 to
        // the monthly file and any other value to the newest file. from decides whether the page
        // is cached at all.
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt("from", from);
        ApiClient.request(ApiConfig.indexUrl, "family.getHotFamily",
                ApiClient.HttpMethod.GET, params, this, 6819, bundle);
    }

    /**
     * 最新家族
     */
    public void loadNewFamily(int from) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.getNewFamily");
        params.put("from", from);
        params.put("len", 20);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // The fixed type 3 makes the shared 6819/6820 branch write to the newest cache file, which
        // loadCachedHotRank(3) reads back.
        Bundle bundle = new Bundle();
        bundle.putInt("type", 3);
        bundle.putInt("from", from);
        ApiClient.request(ApiConfig.indexUrl, "family.getNewFamily",
                ApiClient.HttpMethod.GET, params, this, 6820, bundle);
    }

    /**
     * 加载最新和最热的缓存数据
     */
    public void loadCachedHotRank(int type) {
        // Id 6821 is used only here. No network call is made; the event is built from a cached
        // file and posted straight away.
        EventMessage event = new EventMessage(6821);
        File file = null;
        // The file names for 1, 2 and 3 match the names chosen in parseResponse when a first page
        // is cached.
        switch (type) {
            case 1:
                file = new File(FileUtils.getCacheDir(), "hot_rank_cache_weekly");
                break;
            case 2:
                file = new File(FileUtils.getCacheDir(), "hot_rank_cache_monthly");
                break;
            case 3:
                file = new File(FileUtils.getCacheDir(), "hot_rank_cache_newest");
                break;
        }
        ArrayList<Clan> data = new ArrayList<>();
        // success becomes true only when the whole file parses. If the file is missing, data is an
        // empty list. A JSON error part-way through leaves the entries parsed before it in data,
        // with success false.
        event.success = false;
        if (file.exists()) {
            try {
                String content = FileUtils.readFile(file, false);
                JSONArray dataNode = new JSONArray(content);
                int len = dataNode.length();
                for (int i = 0; i < len; i++) {
                    data.add(Clan.parseFromJson(dataNode.getJSONObject(i)));
                }
                event.success = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        event.data = data;
        // extra carries the requested type so one listener can tell the weekly, monthly and newest
        // results apart.
        event.extra = type;
        EventBus.getInstance().post(event);
    }

    /**
     * 签到
     */
    public void signFamily(int fid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.sign");
        params.put("fid", fid);
        params.put("flag", 1);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // The 6814 branch does not copy fid into any field, but onResult sets it as event.tag.
        ApiClient.request(ApiConfig.indexUrl, "family.sign",
                ApiClient.HttpMethod.GET, params, this, 6814, fid);
    }

    /**
     * 设置歌曲精英或热唱
     */
    public void setFamilySongStatus(int fid, SongFriendsCircleItem song, int operType, boolean isGoIn) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.setFamilySongStauts");
        params.put("fid", fid);
        // song and its mSong must be non-null, because the song id is read from them before any
        // request is made.
        params.put("sid", song.mSong.SongId);
        params.put("operType", operType);
        if (isGoIn)
            params.put("isConfirm", 1);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        Bundle bundle = new Bundle();
        bundle.putInt("operType", operType);
        // The whole bundle, with the song item and operType, comes back in event.arg so the
        // listener can update that item when the server reports affected and sid.
        bundle.putSerializable("item", song);
        ApiClient.request(ApiConfig.indexUrl, "family.setFamilySongStauts",
                ApiClient.HttpMethod.GET, params, this, 6816, bundle);
    }

    /**
     * 获取签到榜、财富榜、人气榜
     */
    public void loadRankPage(int fid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.getRankPage");
        params.put("fid", fid);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // In the reply, the sign list comes back in event.data, the rich list in event.extra and
        // the hot list in event.arg.
        ApiClient.request(ApiConfig.indexUrl, "family.getRankPage",
                ApiClient.HttpMethod.GET, params, this, 6823, fid);
    }

    /**
     * 获取家族签到榜
     */
    public void loadSignRank(int fid, int from, int len) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.getSignRank");
        params.put("fid", fid);
        params.put("flag", 1);
        params.put("from", from);
        params.put("len", len);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // from is the tag, and the 6815 branch copies it to event.arg next to the user's own rank
        // entry and the list.
        ApiClient.request(ApiConfig.indexUrl, "family.getSignRank",
                ApiClient.HttpMethod.GET, params, this, 6815, from);
    }

    /**
     * 获取家族财富榜
     */
    public void loadRichFamilyMembers(int fid, int from, String type, int len) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.getRichFamilyMember");
        params.put("fid", fid);
        params.put("flag", 1);
        params.put("from", from);
        params.put("len", len);
        params.put("type", type);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // The type string is both sent and used as the tag, so event.arg tells the listener which
        // type the list is for.
        ApiClient.request(ApiConfig.indexUrl, "family.getRichFamilyMember",
                ApiClient.HttpMethod.GET, params, this, 6817, type);
    }

    /**
     * 获取家族人气榜
     */
    public void loadHotFamilyMembers(int fid, int from, String type, int len) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.getHotFamilyMember");
        params.put("fid", fid);
        params.put("flag", 1);
        params.put("from", from);
        params.put("len", len);
        params.put("type", type);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // Same layout as the rich list: the type string comes back in event.arg, the user's rank
        // in data and the list in extra.
        ApiClient.request(ApiConfig.indexUrl, "family.getHotFamilyMember",
                ApiClient.HttpMethod.GET, params, this, 6818, type);
    }

    /**
     * 歌队截面布标
     */
    public void loadActivityList() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.getActivityList");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // The reply array is parsed into Banner items, delivered as a list in event.data.
        ApiClient.request(ApiConfig.indexUrl, "family.getActivityList",
                ApiClient.HttpMethod.GET, params, this, 6805, 0);
    }

    /**
     * 歌队歌曲
     */
    public void loadFamilySongs(int fid, int id, int code) {
        HashMap<String, Object> params = new HashMap<>();
        String action = null;
        // code picks the action and is also the request id that parseResponse switches on. Any
        // code other than 6808, 6809 or 6810 returns without a request, so no event is posted.
        switch (code) {
            case 6808:
                action = "family.getFamilySongList";
                break;
            case 6809:
                action = "family.getFamilyEliteSongList";
                break;
            case 6810:
                action = "family.getFamilyStickSongList";
                break;
            default:
                return;
        }
        params.put("action", action);
        params.put("fid", fid);
        params.put("id", id);
        params.put("qty", 10);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // The chosen action string doubles as the request name, and all three codes share one
        // parsing branch.
        ApiClient.request(ApiConfig.indexUrl, action,
                ApiClient.HttpMethod.GET, params, this, code, 0);
    }

    /**
     * 添加取消管理员
     */
    public void setFamilyAdmin(int operType, int fid, int targetUid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.setFamilyAdmin");
        params.put("fid", fid);
        params.put("operType", operType);
        params.put("targetUid", targetUid);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // operType is the tag and returns in event.extraArg, with the server's targetUid in arg
        // and affected in data.
        ApiClient.request(ApiConfig.indexUrl, "family.setFamilyAdmin",
                ApiClient.HttpMethod.POST, params, this, 6811, operType);
    }

    /**
     * 删除歌队成员
     */
    public void delMember(int fid, int targetUid, boolean isGoIn) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "family.delMember");
        params.put("fid", fid);
        params.put("targetUid", targetUid);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // isGoIn is not added to the parameters. It travels only as the tag and comes back in
        // event.extraArg.
        ApiClient.request(ApiConfig.indexUrl, "family.delMember",
                ApiClient.HttpMethod.POST, params, this, 6812, isGoIn);
    }

    @Override
    public void onResult(int resultCode, String response, int reqId, Object reqTag) {
        // The event id is the request id, so listeners pick out their own replies by id.
        EventMessage event = new EventMessage(reqId);
        JSONObject jo;
        // Any HTTP status other than 200 skips parsing and only sets netInvalid.
        if (resultCode == 200) {
            try {
                jo = new JSONObject(response);
                // When ResponseParser.hasNoCode returns false, the server's code and error text
                // are copied and success stays false.
                if (!ResponseParser.hasNoCode(jo)) {
                    event.resultCode = ResponseParser.getResponseCode(jo);
                    event.errorMessage = ResponseParser.getResponseError(jo);
                } else {
                    // success is set before parsing, so an exception in parseResponse yields an
                    // event with both success and parseError true. Listeners need to check
                    // parseError as well.
                    event.success = true;
                    parseResponse(reqId, jo, reqTag, event);
                }
            } catch (Exception e) {
                e.printStackTrace();
                event.parseError = true;
            }
        } else {
            event.netInvalid = true;
        }

        // The tag is attached on every path, including network and server errors, so a listener
        // can always match the event to its request.
        event.tag = reqTag;
        EventBus.getInstance().post(event);
    }

    /**
     * Fills the event fields per request id; each id puts its results in different fields. An id
     * with no case leaves data, extra and arg unset. Any JSONException goes up to onResult, which
     * marks a parse error.
     */
    private void parseResponse(int reqId, JSONObject jo, Object reqTag, EventMessage event) throws JSONException {
        switch (reqId) {
            case 6819:
            case 6820:
                // Both the hot and newest requests pass a Bundle with type and from, so the cast
                // holds for these two ids.
                Bundle bundle = (Bundle) reqTag;
                int type = bundle.getInt("type");
                int from = bundle.getInt("from");
                JSONArray dataArray = ResponseParser.getResponseArray(jo);
                int count = dataArray.length();
                // 添加缓存
                if (from == 0 && dataArray != null && dataArray.length() > 0) {
                    // Only a non-empty first page (from 0) overwrites the cache file, so the cache
                    // holds the first page. An empty result or a later page leaves the earlier
                    // cache in place.
                    String dataString = dataArray.toString();
                    String cacheName = type == 1 ? "hot_rank_cache_weekly"
                            : type == 2 ? "hot_rank_cache_monthly" : "hot_rank_cache_newest";
                    File familyCacheFile = new File(FileUtils.getCacheDir(), cacheName);
                    FileUtils.writeFile(familyCacheFile, dataString, false);
                }
                // event.arg carries the from offset, 0 for the first page, and extra carries the
                // type used to pick the cache file.
                ArrayList<Clan> datas = new ArrayList<>();
                for (int i = 0; i < count; ++i) {
                    datas.add(Clan.parseFromJson(dataArray.getJSONObject(i)));
                }
                event.data = datas;
                event.extra = type;
                event.arg = from;
                break;
            case 6801:
                JSONObject dataObj = ResponseParser.getResponseData(jo);
                // event.arg holds the user's Clan parsed from the data object.
                Clan userClan = Clan.parseFromJson(dataObj);
                event.arg = userClan;
                break;
            case 6802:
                // The tag is the from offset that searchFamily passed.
                int tag = (int) reqTag;
                dataArray = ResponseParser.getResponseArray(jo);
                ArrayList<Clan> clanArray = new ArrayList<>();
                count = dataArray.length();
                for (int i = 0; i < count; ++i) {
                    clanArray.add(Clan.parseFromJson(dataArray.getJSONObject(i)));
                }
                event.data = clanArray;
                event.extra = tag;
                break;
            case 6803:
                int tag1 = (int) reqTag;
                JSONObject dataObj1 = ResponseParser.getResponseData(jo);
                // The family and the requesting user's relation to it come from two separate
                // sub-objects, familyInfo and uinfo.
                JSONObject familyInfo = dataObj1.optJSONObject("familyInfo");
                Clan clan = Clan.parseFromJson(familyInfo);
                JSONObject uinfo = dataObj1.optJSONObject("uinfo");
                Clan.ClanUserInfo info = Clan.ClanUserInfo.parseFromJson(uinfo);
                event.data = clan;
                event.extra = info;
                event.arg = tag1;
                break;
            case 6805:
                dataArray = ResponseParser.getResponseArray(jo);
                ArrayList<Banner> banners = new ArrayList<>();
                count = dataArray.length();
                for (int i = 0; i < count; ++i) {
                    banners.add(Banner.parseBannerItem(dataArray.getJSONObject(i)));
                }
                event.data = banners;
                break;
            case 6804:
            case 6806:
                JSONArray jsonArray = ResponseParser.getResponseArray(jo);
                ArrayList<ClanPeople> peoples = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is passed to ClanPeople.parseFromJson as its string form, not
                    // as a JSONObject.
                    ClanPeople clanPeople = ClanPeople.parseFromJson(jsonArray.getString(i));
                    peoples.add(clanPeople);
                }
                event.data = peoples;
                event.arg = reqTag;
                break;
            case 6822:
                JSONObject data1 = ResponseParser.getResponseData(jo);
                // When a key is missing, optInt gives 0 and optString gives an empty string, so
                // these values are never null.
                int result = data1.optInt("result");
                String msg = data1.optString("msg");
                String toastMsg = data1.optString("toastMsg");
                event.data = result;
                event.extra = msg;
                event.arg = reqTag;
                event.extraArg = toastMsg;
                break;
            case 6807:
                Bundle bundle1 = (Bundle) reqTag;
                String newStr = bundle1.getString("newStr");
                int type1 = bundle1.getInt("type");
                event.data = newStr;
                event.extra = type1;
                break;
            case 6813:
                // The fields are laid out differently from 6822: here the tag is in extra and msg
                // is in arg.
                JSONObject data2 = ResponseParser.getResponseData(jo);
                int result2 = data2.optInt("result");
                String msg2 = data2.optString("msg");
                String toast = data2.optString("toastMsg");
                event.data = result2;
                event.extra = reqTag;
                event.arg = msg2;
                event.extraArg = toast;
                break;
            case 6814:
                // result goes to arg, with rank in data and days in extra.
                JSONObject data3 = ResponseParser.getResponseData(jo);
                int result3 = data3.optInt("result");
                int rank = data3.optInt("rank");
                int days = data3.optInt("days");
                event.arg = result3;
                event.data = rank;
                event.extra = days;
                break;
            case 6816:
                JSONObject data5 = ResponseParser.getResponseData(jo);
                // Missing keys read as 0 through optInt.
                int affected5 = data5.optInt("affected");
                int sid5 = data5.optInt("sid");
                event.data = affected5;
                event.extra = sid5;
                event.arg = reqTag;
                break;
            case 6815:
            case 6817:
            case 6818:
                JSONObject data6 = ResponseParser.getResponseData(jo);
                ClanBillboardItem userRankInfo = null;
                ArrayList<ClanBillboardItem> billboardItems = new ArrayList<>();
                // userRankInfo stays null and the list stays empty when the server leaves out
                // these keys.
                if (data6.has("userRankInfo")) {
                    JSONObject userRankInfoJson = data6.getJSONObject("userRankInfo");
                    userRankInfo = ClanBillboardItem.parseFromJson(userRankInfoJson);
                }
                if (data6.has("list")) {
                    JSONArray listArray = data6.getJSONArray("list");
                    for (int i = 0; i < listArray.length(); i++) {
                        ClanBillboardItem item = ClanBillboardItem.parseFromJson(listArray.getJSONObject(i));
                        billboardItems.add(item);
                    }
                }
                event.data = userRankInfo;
                event.extra = billboardItems;
                event.arg = reqTag;
                break;
            case 6811:
            case 6812:
                JSONObject dataObj2 = ResponseParser.getResponseData(jo);
                // getInt throws when a key is missing, which onResult reports as parseError.
                event.arg = dataObj2.getInt("targetUid");
                event.extraArg = reqTag;
                event.data = dataObj2.getInt("affected");
                break;
            case 6823:
                JSONObject dataAll = ResponseParser.getResponseData(jo);
                ArrayList<ClanBillboardItem> sign = new ArrayList<>();
                ArrayList<ClanBillboardItem> hot = new ArrayList<>();
                ArrayList<ClanBillboardItem> rich = new ArrayList<>();
                // Each of the three lists is optional, and a missing key gives an empty list
                // rather than null.
                if (dataAll.has("sign")) {
                    JSONArray listArray = dataAll.getJSONArray("sign");
                    for (int i = 0; i < listArray.length(); i++) {
                        ClanBillboardItem item = ClanBillboardItem.parseFromJson(listArray.getJSONObject(i));
                        sign.add(item);
                    }
                }
                if (dataAll.has("rich")) {
                    JSONArray listArray = dataAll.getJSONArray("rich");
                    for (int i = 0; i < listArray.length(); i++) {
                        ClanBillboardItem item = ClanBillboardItem.parseFromJson(listArray.getJSONObject(i));
                        rich.add(item);
                    }
                }
                if (dataAll.has("hot")) {
                    JSONArray listArray = dataAll.getJSONArray("hot");
                    for (int i = 0; i < listArray.length(); i++) {
                        ClanBillboardItem item = ClanBillboardItem.parseFromJson(listArray.getJSONObject(i));
                        hot.add(item);
                    }
                }
                event.data = sign;
                event.extra = rich;
                event.arg = hot;
                break;
            case 6808:
            case 6809:
            case 6810:
                JSONObject dataSong = ResponseParser.getResponseData(jo);
                ArrayList<SongFriendsCircleItem> songs = new ArrayList<>();
                // Users are indexed by uid so each song can find its singer. If uids repeat, the
                // later user replaces the earlier one.
                SparseArray<UserInfo> userMap = new SparseArray<>();
                JSONArray userList = dataSong.optJSONArray("user");
                if (userList != null) {
                    for (int i = 0; i < userList.length(); i++) {
                        UserInfo user = UserInfo.parseFromJson(userList.getJSONObject(i));
                        userMap.put(user.uid, user);
                    }
                }
                JSONArray songList = dataSong.optJSONArray("song");
                if (songList != null) {
                    for (int i = 0; i < songList.length(); i++) {
                        SongFriendsCircleItem song = SongFriendsCircleItem.parseSongFriendsItemFromJson(songList.getJSONObject(i));
                        if (song != null) {
                            // Songs whose uid has no user entry are dropped. For example, 10 songs
                            // with one unmatched uid give 9 items.
                            song.mUserInfo = userMap.get(song.mUid);
                            if (song.mUserInfo != null)
                                songs.add(song);
                        }
                    }
                }
                event.data = songs;
                // arg is the count after filtering, so it can be lower than the number of songs
                // the server returned.
                event.arg = songs.size();
                break;
        }
    }
}
