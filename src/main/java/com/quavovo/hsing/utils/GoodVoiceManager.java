/*
 * Sends the GoodVoice game API requests and turns their JSON replies into model objects for
 * registered listeners. Each request method builds a parameter map with the application's uid,
 * token and an action name, then calls ApiClient.request with this object as callback and an
 * integer tag. onResult switches on that tag to pick the parser and the listener method. Every
 * registered listener receives every result, whichever caller started the request, so listeners
 * must tell their own results apart, for example by the game id or status passed back.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.GoodVoicePastRankItem;
import com.quavovo.hsing.model.GoodVoiceRankItem;
import com.quavovo.hsing.model.GoodVoiceSongItem;
import com.quavovo.hsing.model.RecomModule;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodVoiceManager implements ApiClient.Callback {

    /**
     * Volatile so that a thread reading a non-null instance without the lock also sees it fully
     * constructed.
     */
    private static volatile GoodVoiceManager instance;

    /**
     * Shared by every caller of the singleton; onResult iterates it to deliver each parsed result.
     */
    private ArrayList<GoodVoiceListener> listeners = new ArrayList<GoodVoiceListener>();

    public interface GoodVoiceListener {

        void onGameList(boolean isOK, int statusCode,
                String errorDesc, ArrayList<RecomModule> list, GoodVoicePastRankItem topItem);

        void onSongRated(boolean isOK, int statusCode,
                String errorDesc, int rate, int ranking);

	    void onSimpleResult(boolean isOK, int statusCode, String errorDesc);

	    void onIntResult(boolean isOK, int statusCode, String errorDesc, int retCode);

        void onMyRateResult(boolean isOK, int statusCode,
                String errorDesc, int rate,  int ranking);

        void onCurrentGameInfo(boolean isOK, int statusCode,
                String errorDesc, GoodVoicePastRankItem gameItem);

        void onGameRankList(boolean isOK, int statusCode,
                String errorDesc, GoodVoicePastRankItem gameItem, ArrayList<GoodVoiceRankItem> list, int gameId);

        void onSongFriendsItem(boolean isOK, int statusCode,
                String errorDesc, SongFriendsCircleItem songItem);

        void onMySongList(boolean isOK, int statusCode,
                String errorDesc, ArrayList<GoodVoiceSongItem> list, int status);
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static GoodVoiceManager getInstance() {
        if (instance == null) {
            synchronized (GoodVoiceManager.class) {
                if (instance == null) {
                    instance = new GoodVoiceManager();
                }
            }
        }

        return instance;
    }

    public void addListener(GoodVoiceListener listener) {
        // Duplicates are ignored (compared with equals), so a listener added twice is still called
        // once per result.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(GoodVoiceListener listener) {
        listeners.remove(listener);
    }


    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private GoodVoiceManager() {
    }

    public void requestGameList() {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("uid", HSingApplication.getInstance().getUid());
        m.put("token", HSingApplication.getInstance().getToken());
        m.put("action", "GoodVoice.GetGameList");

        // Tag 2: the reply is delivered through onGameList.
        ApiClient.request(ApiConfig.indexUrl, "GoodVoice.GetGameList", ApiClient.HttpMethod.GET, m, this, 2, null);
    }

	public void requestMyGameRank() {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("uid", HSingApplication.getInstance().getUid());
		m.put("token", HSingApplication.getInstance().getToken());
		m.put("action", "GoodVoice.GetMyGameRank");

		// Tag 7: the reply is delivered through onMyRateResult.
		ApiClient.request(ApiConfig.indexUrl, "GoodVoice.GetMyGameRank", ApiClient.HttpMethod.GET, m, this, 7, null);
	}

    public void rateSong(int gameId, int songId, int rate) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("uid", HSingApplication.getInstance().getUid());
        m.put("token", HSingApplication.getInstance().getToken());
       
        m.put("action", "GoodVoice.RateSong");

        m.put("game_id", gameId);
        m.put("song_id", songId);
        m.put("rate", rate);

        // Tag 4: the reply is delivered through onSongRated with the rate and ranking returned by
        // the server.
        ApiClient.request(ApiConfig.indexUrl, "GoodVoice.RateSong", ApiClient.HttpMethod.GET, m, this, 4, null);
    }

    public void listenSong(int songId) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("uid", HSingApplication.getInstance().getUid());
        m.put("token", HSingApplication.getInstance().getToken());
      
        m.put("action", "GoodVoice.ListenSong");

        m.put("game_id", songId);

        // Tag 3: the reply is parsed into a SongFriendsCircleItem for onSongFriendsItem.
        ApiClient.request(ApiConfig.indexUrl, "GoodVoice.ListenSong", ApiClient.HttpMethod.GET, m, this, 3, null);
    }

    /**
     * offset and length page the list; status filters it and is also passed as user data.
     */
    public void requestMySongList(int status, int offset, int length) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("uid", HSingApplication.getInstance().getUid());
        m.put("token", HSingApplication.getInstance().getToken());
      
        m.put("action", "GoodVoice.GetMySongList");

        m.put("status", status);
        m.put("offset", offset);
        m.put("length", length);

        // Tag 6: passing status as user data lets onMySongList report which status a list belongs
        // to, so replies for status 1 and status 2 can be told apart.
        ApiClient.request(ApiConfig.indexUrl, "GoodVoice.GetMySongList", ApiClient.HttpMethod.GET, m, this, 6, status);
    }

    public void requestGameResult(int gameId) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("uid", HSingApplication.getInstance().getUid());
        m.put("token", HSingApplication.getInstance().getToken());

        m.put("action", "GoodVoice.GetGameResult");

        // A gameId of 0 leaves game_id out of the request entirely rather than sending 0.
        if (gameId != 0) {
            m.put("game_id", gameId);
        }

        // Tag 1: gameId, including 0, is handed back to onGameRankList through the user data.
        ApiClient.request(ApiConfig.indexUrl, "GoodVoice.GetGameResult", ApiClient.HttpMethod.GET, m, this, 1, gameId);
    }

    public void requestCurrentGameInfo() {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("uid", HSingApplication.getInstance().getUid());
        m.put("token", HSingApplication.getInstance().getToken());

        m.put("action", "GoodVoice.GetCurrentGameInfo");

        // Tag 5: the reply is parsed into a GoodVoicePastRankItem for onCurrentGameInfo.
        ApiClient.request(ApiConfig.indexUrl, "GoodVoice.GetCurrentGameInfo", ApiClient.HttpMethod.GET, m, this, 5, null);
    }
    
	public void joinGame(int gameId, int songId) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("uid", HSingApplication.getInstance().getUid());
		m.put("token", HSingApplication.getInstance().getToken());
		m.put("action", "GoodVoice.JoinGame");
		m.put("game_id", gameId);
		m.put("song_id", songId);
		// Tag 8: the user data 0 is not read by the tag 8 branch of onResult.
		ApiClient.request(ApiConfig.indexUrl, "GoodVoice.JoinGame", ApiClient.HttpMethod.GET, m, this, 8, 0);
	}



    @Override
    public void onResult(int httpStatusCode, String value, int tag, Object userData) {
        boolean ret = false;
        int statusCode = 0;
        String errorDesc = null;

        // the tag identifies which request this response belongs to
        switch (tag) 
        {
        case 1:
        	int gameId = 0;

            GoodVoicePastRankItem resultItem = null;
            ArrayList<GoodVoiceRankItem> rankingList = new ArrayList<GoodVoiceRankItem>();

			if (httpStatusCode == 200) {
                ret = false;
				
				try {
                    JSONObject json = new JSONObject(value);
					statusCode = ResponseParser.getResponseCode(json);
					errorDesc = ResponseParser.getResponseError(json);
					// Only a response code of 0 leads to reading response_data; any other code is
					// passed to listeners with ret false.
					if (statusCode == 0) {
                        JSONObject data = json.getJSONObject("response_data");

                        resultItem = GoodVoicePastRankItem.parseFromJson(data.getJSONObject("info"));

                        JSONArray array = data.getJSONArray("ranking");

                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);

                                // The inner catch skips a single malformed ranking entry and keeps
                                // the rest, whereas a missing info or ranking key fails the whole
                                // response.
                                try {
                                    GoodVoiceRankItem item = GoodVoiceRankItem.parseFromJson(obj);

                                    if (item != null) {
                                        rankingList.add(item);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        ret = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Unboxes the Integer that requestGameResult passed as user data.
            gameId = (Integer) userData;

            if(listeners != null){
                for(GoodVoiceListener listener : listeners){
                    listener.onGameRankList(ret, statusCode, errorDesc, resultItem, rankingList, gameId);
                }
            }
            break;

        case 2:
            // Starts as an empty item rather than null, so onGameList always receives a non-null
            // current game, even on failure.
            GoodVoicePastRankItem curItem = new GoodVoicePastRankItem();
            ArrayList<RecomModule> recomList = new ArrayList<RecomModule>();

			if (httpStatusCode == 200) {
                ret = false;
				
				try {
                    JSONObject json = new JSONObject(value);
					statusCode = ResponseParser.getResponseCode(json);
					errorDesc = ResponseParser.getResponseError(json);
					if (statusCode == 0) 
                    {
                        JSONArray array = json.getJSONArray("response_data");

                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);

                                GoodVoicePastRankItem item = GoodVoicePastRankItem.parseFromJson(obj);

                                // Each game becomes a module named by its period, keyed by its
                                // game id and laid out three per line.
                                RecomModule module = new RecomModule();
                                module.setRankItem(item);
                                module.setModuleName(item.mPeriod);
                                module.setPerline(3);
                                module.setModuleId(item.mGameId);

                                if (item.mTopRanks != null) {
                                    module.setSongList(item.mTopRanks);
                                }

                                // Only the first entry can become the current game, and only when
                                // its mStatus is not 5; in that case its module is dropped.
                                // Statuses [1, 5, 5] give one current game and two modules; [5, 5]
                                // give two modules and leave curItem empty.
                                if (i == 0 && item.mStatus != 5) {
                                    curItem = item;
                                }
                                else {
                                    recomList.add(module);
                                }
                            }
                        }

                        ret = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(listeners != null){
                for(GoodVoiceListener listener : listeners){
                    listener.onGameList(ret, statusCode, errorDesc, recomList, curItem);
                }
            }
            break;

        case 3:
            SongFriendsCircleItem songItem = null;

			if (httpStatusCode == 200) {
                ret = false;
				
				try {
                    JSONObject json = new JSONObject(value);
					statusCode = ResponseParser.getResponseCode(json);
					errorDesc = ResponseParser.getResponseError(json);
					if (statusCode == 0) {
						JSONObject data = json.getJSONObject("response_data");

                        songItem = SongFriendsCircleItem.parseSongFriendsItemFromJson(data.getJSONObject("song_info"));

                         ret = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(listeners != null){
                for(GoodVoiceListener listener : listeners){
                    listener.onSongFriendsItem(ret, statusCode, errorDesc, songItem);
                }
            }
            break;

        case 4:
            int rate = 0;
            int ranking = 0;

			if (httpStatusCode == 200) {
                ret = false;
				
				try {
                    JSONObject json = new JSONObject(value);
					statusCode = ResponseParser.getResponseCode(json);
					errorDesc = ResponseParser.getResponseError(json);
					if (statusCode == 0) {

						JSONObject data = json.getJSONObject("response_data");

                        // Both fields are optional here and stay 0 when the server omits them.
                        if (data.has("rate")) {
                            rate = data.getInt("rate");   
                        }

                        if (data.has("ranking")) {
                            ranking = data.getInt("ranking");   
                        }

                        ret = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(listeners != null){
                for(GoodVoiceListener listener : listeners){
                    listener.onSongRated(ret, statusCode, errorDesc, rate, ranking);
                }
            }
            break;

        case 5:
            GoodVoicePastRankItem gameItem = null;

            if (httpStatusCode == 200) {
                ret = false;
				
                try {
                    JSONObject json = new JSONObject(value);
					statusCode = ResponseParser.getResponseCode(json);
					errorDesc = ResponseParser.getResponseError(json);
					if (statusCode == 0) {

                        JSONObject data = json.getJSONObject("response_data");

                        gameItem = GoodVoicePastRankItem.parseFromJson(data);

                        ret = true;
                     }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(listeners != null){
                for(GoodVoiceListener listener : listeners){
                    listener.onCurrentGameInfo(ret, statusCode, errorDesc, gameItem);
                }
            }
            break;

        case 6:
            ArrayList<GoodVoiceSongItem> mySongList = new ArrayList<GoodVoiceSongItem>();

			if (httpStatusCode == 200) {
                ret = false;
				
				try {
                    JSONObject json = new JSONObject(value);
					statusCode = ResponseParser.getResponseCode(json);
					errorDesc = ResponseParser.getResponseError(json);
					if (statusCode == 0) {

                        JSONArray array = json.getJSONArray("response_data");

						if (array != null) {
							for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);

                                GoodVoiceSongItem item = GoodVoiceSongItem.parseFromJson(obj);

                                if (item != null) {
                                    mySongList.add(item);
                                }
                            }
                        }

                        ret = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(listeners != null){
                for(GoodVoiceListener listener : listeners){
                    // Unboxes the status that requestMySongList passed as user data.
                    listener.onMySongList(ret, statusCode, errorDesc, mySongList, (Integer) userData);
                }
            }
            break;

	        case 7:
		        int rate7 = 0;
		        int ranking7 = 0;

		        if (httpStatusCode == 200) {
			        ret = false;

			        try {
				        JSONObject json = new JSONObject(value);
				        statusCode = ResponseParser.getResponseCode(json);
				        errorDesc = ResponseParser.getResponseError(json);
				        if (statusCode == 0) {

					        JSONObject data = json.getJSONObject("response_data");

					        // Unlike tag 4, both keys are required: a reply with rate 3 but no
					        // ranking throws after rate7 is set, so listeners get false together
					        // with rate 3 and ranking 0.
					        rate7 = data.getInt("rate");

					        ranking7 = data.getInt("ranking");

					        ret = true;
				        }
			        } catch (JSONException e) {
				        e.printStackTrace();
			        }
		        }

		        if(listeners != null){
			        for(GoodVoiceListener listener : listeners){
				        listener.onMyRateResult(ret, statusCode, errorDesc, rate7, ranking7);
			        }
		        }
		        break;
	        case 8:
		        if (httpStatusCode == 200) {
			        try {
				        JSONObject json = new JSONObject(value);
				        statusCode = ResponseParser.getResponseCode(json);
				        errorDesc = ResponseParser.getResponseError(json);
				        if (statusCode == 0) {

					        // the response data itself tells whether joining succeeded
					        ret = json.getBoolean("response_data");
				        }
			        } catch (JSONException e) {
				        e.printStackTrace();
			        }
		        }
		        if(listeners != null){
			        for(GoodVoiceListener listener : listeners){
				        listener.onSimpleResult(ret, statusCode, errorDesc);
			        }
		        }
		        break;
	        case 9:
		        int result9 = 0;
		        if (httpStatusCode == 200) {
			        ret = false;
			        try {
				        JSONObject json = new JSONObject(value);
				        statusCode = ResponseParser.getResponseCode(json);
				        errorDesc = ResponseParser.getResponseError(json);
				        if (statusCode == 0) {
					        // The integer response_data goes to onIntResult as retCode and stays 0
					        // on any failure.
					        result9 = json.getInt("response_data");
					        ret = true;
				        }
			        } catch (JSONException e) {
				        e.printStackTrace();
			        }
		        }
		        if(listeners != null){
			        for(GoodVoiceListener listener : listeners){
				        listener.onIntResult(ret, statusCode, errorDesc, result9);
			        }
		        }
		        break;
        // Unknown tags are ignored and no listener is called.
        default:
            break;
        }
    }

}
