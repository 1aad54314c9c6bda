/*
 * Parses a recommendation block of songs from server JSON and reports analytics events for clicks
 * on it. getSongs is the shared core: it caches the block's users, keeps only songs whose singer
 * is among them, and returns null when none remain. parseModuleFromJson and parseMoreSongFromJson
 * call it first, pass its null through, and then add block fields. Fields that the JSON lacks keep
 * their defaults, such as perline and pagenum of 1. The two report methods pick an event by
 * moduleId, so they depend on the id having been parsed.
 */
package com.quavovo.hsing.model;

import android.util.SparseArray;

import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.UserInfoManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecomModule {
    /**
     * Module ids that the report methods map to their own analytics events; any other id reports
     * nothing.
     */
    public static final int ID_K = 6465;
    public static final int ID_CHORUS = 6888;
    public static final int ID_MV = 7000;
    public static final int ID_HOT = 10198;

    private String url;
    private int moduleId;
    private String moduleName;
    /**
     * Not filled by the parsers here; only setKroomList sets it, and it stays null otherwise.
     */
    private ArrayList<KRoom> kroomList = null;
    private ArrayList<SongFriendsCircleItem> songList = null;
    private int issue_id;
    private String issue_name;
    private int status;
    private int perline = 1; //每行显示的item个数
    private int pagenum = 1;//区块中数据的总的页数
    private GoodVoicePastRankItem rankItem;//好声音的排行榜
    
    /**解析歌曲相关字段，无歌曲时返回null*/
    public static RecomModule getSongs(JSONObject jsonObj)throws JSONException {
        RecomModule recommodule = new RecomModule();
        ArrayList<SongFriendsCircleItem> songlist = new  ArrayList<SongFriendsCircleItem>();
        // Users are keyed by uid so that each song can find its singer; a later entry with the
        // same uid replaces the earlier one.
        SparseArray<UserInfo > userMap = new SparseArray<UserInfo>();
        if(jsonObj.has("user")){
            JSONArray jsonArray = jsonObj.getJSONArray("user");
            for(int i = 0 ; i < jsonArray.length();i++){
                UserInfo user = UserInfo.parseFromJson(jsonArray.getJSONObject(i));
                userMap.put(user.uid, user);
            }
            
            //保存会员信息
            UserInfoManager.getInstance().cacheUserInfos(userMap);
        }
        // Users were cached before this point, even if no song survives and null is returned. A
        // song value that is not an array makes getJSONArray throw JSONException out of this
        // method.
        if(jsonObj.has("song")){
            JSONArray jsonArray = jsonObj.getJSONArray("song");
            if(null != jsonArray){
                for(int j = 0;j < jsonArray.length();j++){
                    SongFriendsCircleItem item = SongFriendsCircleItem.parseSongFriendsItemFromJson(jsonArray.getJSONObject(j));
                    if(null != item){
                        //所唱会员不在列表中的歌曲不显示出来
                        if(userMap.get(item.mUid)!=null){
                            item.mUserInfo = userMap.get(item.mUid);
                            songlist.add(item);
                        }
                    }
                }
            }
        }
        // pagenum is read before the emptiness check, but it is discarded along with the module
        // when the method returns null.
        if(jsonObj.has("pagenum")){
            recommodule.setPagenum(jsonObj.getInt("pagenum"));
        }
        // For example, three songs whose uids are all missing from the user array leave the list
        // empty, so the caller gets null instead of an empty module.
        if(songlist.size() == 0){
            return null;
        }else{
            recommodule.setSongList(songlist);
            return recommodule;
        }
    }
    
    /**解析区块字段及其歌曲*/
    public static RecomModule parseModuleFromJson(JSONObject jsonObj) throws JSONException {

        // A null from getSongs means there is no song to display, and the block is dropped before
        // any other field is read.
        RecomModule recomModule = getSongs(jsonObj);
        if(recomModule == null){
            return null;
        }

        // Each field is set only when present; getInt or getString throws JSONException if the
        // value cannot be converted, which aborts the whole parse.
        if (jsonObj.has("name")) {
            recomModule.setModuleName(jsonObj.getString("name"));
        }
        if (jsonObj.has("id")) {
            recomModule.setModuleId(jsonObj.getInt("id"));
        }
        if (jsonObj.has("url")) {
            recomModule.setUrl(jsonObj.getString("url"));
        }
        if(jsonObj.has("issue_id")){
            recomModule.setIssue_id(jsonObj.getInt("issue_id"));
        }
        if(jsonObj.has("issue_name")){
            recomModule.setIssue_name(jsonObj.getString("issue_name"));
        }
        if(jsonObj.has("status")){
            recomModule.setStatus(jsonObj.getInt("status"));
        }        
        if(jsonObj.has("perline")){
            recomModule.setPerline(jsonObj.getInt("perline"));
        }
        if(jsonObj.has("pagenum")){
            recomModule.setPagenum(jsonObj.getInt("pagenum"));
        }
        return recomModule;
    }
    
    /**解析歌单相关字段，用于查看更多*/
    public static RecomModule parseMoreSongFromJson(JSONObject jsonObj)throws JSONException{
        // Unlike parseModuleFromJson, no block fields other than id are read, so moduleId, url,
        // status and perline keep their defaults.
        RecomModule recomModule = getSongs(jsonObj);
        if (recomModule == null) {
            return null;
        }
        if (jsonObj.has("id")) {
            recomModule.setModuleName(jsonObj.getString("id"));
        }
        return recomModule;
    }
    
    
    public int getIssue_id() {
        return issue_id;
    }

    public String getIssue_name() {
        return issue_name;
    }

    public ArrayList<KRoom> getKroomList() {
        return kroomList;
    }

    public int getModuleId() {
        return moduleId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public int getPagenum() {
        return pagenum;
    }
    
    public int getPerline() {
        return perline;
    }
    
    public GoodVoicePastRankItem getRankItem() {
        return rankItem;
    }

    public ArrayList<SongFriendsCircleItem> getSongList() {
        return songList;
    }
    
    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    /**推荐模块内容的点击事件上报*/
    public void reportUmengDetail(int index) {
        // index is zero-based and the event label uses index + 1; for example, index 0 in a block
        // whose moduleId is ID_CHORUS reports the label home_recommned_hot_chorus_1.
        switch (getModuleId()) {
            case ID_K:
                Analytics.reportWithParam("home_recommned_hot_single", "home_recommned_hot_single_"+(index+1),"");
                break;
            case ID_CHORUS:
                Analytics.reportWithParam("home_recommned_hot_chorus", "home_recommned_hot_chorus_"+(index+1),"");
                break;
            case ID_MV:
                Analytics.reportWithParam("home_recommned_hot_mv", "home_recommned_hot_mv_"+(index+1),"");
                break;
            case ID_HOT:
                Analytics.reportWithParam("home_recommned_hot", "home_recommned_hot_"+(index+1),"");
                break;
            default:
                break;
        }
    }
    
    
    /**
     * Reports the block's more event; only the four known module ids produce an event.
     */
    public void reportUmengMore() {
        switch (getModuleId()) {
            case ID_K:
                Analytics.reportTypedEvent("home_recommned_hot_single_more","");
                break;
            case ID_CHORUS:
                Analytics.reportTypedEvent("home_recommned_hot_chorus_more","");
                break;
            case ID_MV:
                Analytics.reportTypedEvent("home_recommned_hot_mv_more","");
                break;
            case ID_HOT:
                Analytics.reportTypedEvent("home_recommned_hot_more","");
                break;
            default:
                break;
        }
    }
    public void setIssue_id(int issue_id) {
        this.issue_id = issue_id;
    }

    public void setIssue_name(String issue_name) {
        this.issue_name = issue_name;
    }

    public void setKroomList(ArrayList<KRoom> kroomlist) {
        this.kroomList = kroomlist;
    }
    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setPagenum(int pagenum) {
        this.pagenum = pagenum;
    }
    
    public void setPerline(int perline) {
        this.perline = perline;
    }

    public void setRankItem(GoodVoicePastRankItem rankItem) {
        this.rankItem = rankItem;
    }
    
    public void setSongList(ArrayList<SongFriendsCircleItem> songlist) {
        this.songList = songlist;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
