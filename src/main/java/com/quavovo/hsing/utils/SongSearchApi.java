/*
 * Sends search requests to the index endpoint and parses their JSON replies into songs, hot
 * keywords and the returned start offset. The request methods only send: the caller's
 * ApiClient.Callback receives the raw result, which it then passes to the parse methods. Music
 * search, background-music search and hot words are requested with codes 2, 3 and 1 respectively.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongSearchApi
{
	public static ArrayList<Song> parseSongList(String result, boolean isBgm)
	{
		ArrayList<Song> searchSongs = new ArrayList<Song>();
		try
        {
            JSONObject json = new JSONObject(result);
            JSONObject responseStatus = json.getJSONObject("response_status");
            // 请求出现错误
            if (responseStatus.has("code"))
            {

            }
            else
            {
            	searchSongs = new ArrayList<Song>();
            	JSONObject response_data = json.getJSONObject("response_data");
            	JSONArray array = response_data.getJSONArray("list");
				int len = array.length();
				for (int i = 0; i < len; i++)
				{
					JSONObject songObj = (JSONObject) array.get(i);
					Song song = Song.parseToSong(songObj);
					// Every parsed song starts at download state 0 and carries the isBgm flag
					// given by the caller.
					song.setDownloadState(0);
					song.isBgm = isBgm;
					searchSongs.add(song);
				}
            }
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        return searchSongs;
	}
	
	public static String[] parseHotKeywords(String result)
	{
		String[] hotKeywords = null;
		try
        {
            JSONObject json = new JSONObject(result);
            JSONObject responseStatus = json.getJSONObject("response_status");
            
            // Returns null unless the error string is empty. The array is sized by "count", and
            // entries without "text" stay null. If "keywords" holds fewer than count items, the
            // exception stops the loop and the partly filled array is returned.
            if (responseStatus.getString("error").isEmpty())
            {
            	JSONObject jsonObject = json.getJSONObject("response_data");
				int count = jsonObject.getInt("count");
				hotKeywords = new String[count];
				JSONArray hotKeywordsArray = jsonObject.getJSONArray("keywords");
				for(int i=0; i<count; i++)
				{
					JSONObject keyword = (JSONObject)hotKeywordsArray.get(i);
					if (keyword.has("text"))
					{
						hotKeywords[i] = keyword.getString("text");
					}
				}
            }
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
		return hotKeywords;
	}
	
	public static void searchMusic(int pageIndex, String keyword, ApiClient.Callback callback)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "MusicSearch");
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		params.put("query", keyword);
		// Pages hold 20 items, so pageIndex 2 asks for results from offset 40.
		params.put("start", pageIndex * 20);
		params.put("length", 20);
		ApiClient.request(ApiConfig.indexUrl, "MusicSearch", ApiClient.HttpMethod.GET, params, callback, 2, null);
	}
	
	public static int parseStartOffset(String result)
	{
		// Stays 0 on an error status or malformed JSON.
		int start = 0;
		try
        {
            JSONObject json = new JSONObject(result);
            JSONObject responseStatus = json.getJSONObject("response_status");
            
            if (responseStatus.has("code"))
            {
            	
            }else{
            	JSONObject jsonObject = json.getJSONObject("response_data");
            	start = jsonObject.getInt("start");
            }
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
		return start;
	}
	
	public static void searchBgMusic(int pageIndex, String keyword, ApiClient.Callback callback)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "bgMusicSearch");
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		params.put("query", keyword);
		params.put("start", pageIndex * 20);
		params.put("length", 20);
		ApiClient.request(ApiConfig.indexUrl, "bgMusicSearch", ApiClient.HttpMethod.GET, params, callback, 3, null);
	}
	
	public static void fetchHotSearchWords(ApiClient.Callback callback)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "GetHotSearchWord");
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		params.put("type", 0);
		ApiClient.request(ApiConfig.indexUrl, "GetHotSearchWord", ApiClient.HttpMethod.GET, params, callback, 1, null);
	}
}
