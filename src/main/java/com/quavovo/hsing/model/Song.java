/*
 * Holds one song's catalog data, URLs, tags and download state, and builds it from two server JSON
 * shapes. Each shape has a pair of parsers: the one-argument form looks up the Song class by name
 * and calls the two-argument form. That form instantiates the given class reflectively, so a
 * subclass can be passed in and gets the same parsing. Both parsers fill only keys that are
 * present, derive a backup URL that falls back to the main song URL, and stamp the current
 * application user id as owner. Instances can be shallow-copied with clone.
 */
package com.quavovo.hsing.model;

import android.text.TextUtils;

import com.quavovo.hsing.HSingApplication;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Song implements Serializable, Cloneable {
	public static final int TYPE_MINE = 0;
	public static final int TYPE_OTHERS = 1;
	public int mChorusUid;
	public int mChorusId;
	public boolean isBgm = false; // 是否直接播放 默认为false
	public boolean isSelectedRadio=false;
	public long selectedRadioTimeStamp=0;//所选歌串的时间戳
	public String pathBackup;

	public static Song parseSongFromSongFriendsJson(JSONObject jsonObject)
			throws JSONException {
		// A failed class lookup is caught and turned into a null result, while JSONException from
		// parsing still propagates to the caller.
		Class cls = null;
		try {
			cls = Class.forName("com.quavovo.hsing.model.Song");
			return parseSongFromSongFriendsJson(jsonObject, cls);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}


    public static Song parseSongFromSongFriendsJson(JSONObject jsonObject,
            Class cls) throws JSONException {
        Song song = null;
        try {
            // The class needs an accessible no-argument constructor; if instantiation fails, the
            // trace is printed and null is returned. A class that is neither Song nor a subclass
            // makes the cast throw ClassCastException.
            song = (Song) cls.newInstance();

        } catch (InstantiationException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        }
        if (song == null) {
            return null;
        }

        if (jsonObject.has("id")) {
            // The same id becomes both the song id and the chorus id.
            song.SongId = song.mChorusId = jsonObject.getInt("id");
        }
        if(jsonObject.has("music_id")){
            song.setMusicId(jsonObject.getInt("music_id"));
        }
        if (jsonObject.has("path")) {
            song.SongUrl = jsonObject.getString("path");
        }
        // Only the first element of path_backup is used; a value that is not an array, or an empty
        // array, throws inside the try and is ignored, leaving pathBackup unset.
        if(jsonObject.has("path_backup")) {
            try {
                song.pathBackup = jsonObject.getJSONArray("path_backup").getString(0);
            }catch (JSONException e) {
                
            }
        }
        // Example: path a.mp3 with path_backup [] leaves pathBackup empty, so it becomes a.mp3;
        // with no path key both stay null.
        if(TextUtils.isEmpty(song.pathBackup)) {
            song.pathBackup = song.SongUrl;
        }
        if (jsonObject.has("lyric")) {
            song.lyricUrl = jsonObject.getString("lyric");
        }
        if (jsonObject.has("name")) {
            song.songName = jsonObject.getString("name");
        }
        if (jsonObject.has("desc")) {
            song.desc = jsonObject.getString("desc");
        }
        // optString gives an empty string for a missing key, so music_orig is never null here, and
        // hasOrig then returns false.
        song.music_orig = jsonObject.optString("music_guide");// 优先取原唱
        song.vip = jsonObject.optInt("vip"); // 0:否 1:是
        song.setBelongUid(HSingApplication.getInstance().getUid());
        // This parser marks the song as network. parseToSong never sets type, so its songs keep
        // the default 0, which equals TYPE_MINE.
        song.type = TYPE_OTHERS;
        if (jsonObject.has("tag")) {
            song.tag = jsonObject.getString("tag");
        }
        if (jsonObject.has("copyright")) {
            song.copyright = jsonObject.getInt("copyright");
        }
        if (jsonObject.has("showTag")) {
            song.showTag = jsonObject.getInt("showTag");
        }
        if (jsonObject.has("tagUrl")) {
            song.tagUrl = jsonObject.getString("tagUrl");
        }
        if (jsonObject.has("count")) {
            song.count = jsonObject.getInt("count");
        }
        return song;
    }
	public static Song parseToSong(JSONObject jsonObject) throws JSONException {
		Class cls = null;
		try {
			cls = Class.forName("com.quavovo.hsing.model.Song");
			return parseToSong(jsonObject, cls);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Song parseToSong(JSONObject jsonObject, Class cls)
			throws JSONException {
		Song song = null;
		try {
			song = (Song) cls.newInstance();

		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		}
		if (song == null) {
			return null;
		}

		if (jsonObject.has("type")) {
			song.songType = jsonObject.getInt("type");
		}
		if (jsonObject.has("id")) {
			// In this shape the same id is also used as the music id.
			song.SongId = jsonObject.getInt("id");
			song.setMusicId(song.SongId);
		}

		if (jsonObject.has("lyric")) {
			song.lyricUrl = jsonObject.getString("lyric");
		}
		if (jsonObject.has("name")) {
			song.songName = jsonObject.getString("name");
		}
		if (jsonObject.has("artist")) {
			song.singer = jsonObject.getString("artist");
		}
		if (jsonObject.has("music_size")) {
			song.songSize = jsonObject.getLong("music_size"); // 单位B
		}
		if (jsonObject.has("erlo")) {
			song.erlo = jsonObject.getInt("erlo");
		}
		// music_orig holds only the guide URL. SongUrl takes the guide when present and otherwise
		// the accompaniment from the music key, which may itself be empty.
		song.SongUrl = song.music_orig = jsonObject.optString("music_guide");// 优先取原唱
		if(TextUtils.isEmpty(song.SongUrl)) {
		    song.SongUrl = jsonObject.optString("music"); // 伴奏
		}
		
		// Backup URL order: the first element of music_guide_backup, then of path_backup, then
		// SongUrl. Each step runs only while pathBackup is still empty, and a malformed array is
		// skipped.
		if(jsonObject.has("music_guide_backup")) {
		    try {
		        song.pathBackup = jsonObject.getJSONArray("music_guide_backup").getString(0);
		    }catch (JSONException e) {
                
            }
		}
		
		if(TextUtils.isEmpty(song.pathBackup)) {
		    if(jsonObject.has("path_backup")) {
		        try {
		            song.pathBackup = jsonObject.getJSONArray("path_backup").getString(0);
		        }catch (JSONException e) {
		            
		        }
		    }
		}
		
		if(TextUtils.isEmpty(song.pathBackup)) {
            song.pathBackup = song.SongUrl;
        }
        
        
		song.vip = jsonObject.optInt("vip"); // 0:否 1:是
		song.setBelongUid(HSingApplication.getInstance().getUid());
		if (jsonObject.has("tag")) {
			song.tag = jsonObject.getString("tag");
		}
		if (jsonObject.has("copyright")) {
			song.copyright = jsonObject.getInt("copyright");
		}
		if (jsonObject.has("showTag")) {
			song.showTag = jsonObject.getInt("showTag");
		}
		// This shape reads the tag name and URL from the mTagName and mTagUrl keys, whereas the
		// other parser reads tagUrl.
		if (jsonObject.has("mTagName")) {
			song.tagName = jsonObject.getString("mTagName");
		}
		if (jsonObject.has("mTagUrl")) {
			song.tagUrl = jsonObject.getString("mTagUrl");
		}
		if (jsonObject.has("count")) {
			song.count = jsonObject.getInt("count");
		}
		// optInt yields 0 when area is missing.
		song.area = jsonObject.optInt("area");

		return song;
	}

	/**
	 * Values for the download state stored through setDownloadState.
	 */
	public static final int DOWNLOADED = 1;
	public static final int UNDOWNLOAD = 0;
	public static final int DOWNLOADING = 2;

	public static final int SHOW_TAG = 1;
	public static final int HIDE_TAG = 0;

	public int headset;
	public int volume;
	public int showTag = 0; // 0 表示不显示标签，1表示显示
	public String tag;
	
	public String tagName;
	public String tagUrl;
	public int count;
	public String playPath; // 个人歌曲表中的歌曲路径
	public int SongId;
	/**
	 * Private, so it is set only by the parsers in this class or by setSongUrl.
	 */
	private String SongUrl; // 歌曲路径
	public String lyricUrl;// 歌词路径
	public String songName; // 歌曲名

	protected String singer; // 歌手
	public int copyright; // 0为不是正版，1为正版
	public String desc;
	private int DownloadState;
	private int DownloadProgress;
	private int type; // 0 本地（个人歌曲表），1 网络
	private long songSize; // 歌曲大小
	public int erlo;// 0：正常歌曲，1：erlo歌曲
	public String music_orig;// 原唱
	/**
	 * Only a vip value of exactly 1 counts; 0 or any other value gives false.
	 */
	public boolean isVipSong() {
		return vip == 1;
	}
	public boolean hasOrig(){
		return !TextUtils.isEmpty(music_orig);
	}
	private int belong_uid;
	public int vip; // 1表示vip歌曲

    private int mMusicId;
	


	public int area; // 预留字段
	public int getBelongUid() {
		return belong_uid;
	}

	public int getCopyright() {
		return copyright;
	}

	public int getCount() {
		return count;
	}

	public int getDownloadProgress() {
		return DownloadProgress;
	}

	public int getDownloadState() {
		return DownloadState;
	}

	public String getLyricUrl() {
		return lyricUrl;
	}
    public int getMusicId() {
        return mMusicId;
    }
	
	public int getShowTag() {
		return showTag;
	}

	public String getSinger() {
		return singer;
	}


	public int getSongId() {
		return SongId;
	}

	public String getSongName() {
		return songName;
	}

	public long getSongSize() {
		return songSize;
	}

	public int getSongType() {
		return songType;
	}

	public String getSongUrl() {
		return SongUrl;
	}

	public String getTag() {
		return tag;
	}


	public String getTagName() {
        return tagName;
    }


	public String getTagUrl(String url) {
		return tagUrl;
	}

	public int getType() {
		return type;
	}

	public void setBelongUid(int uid) {
		belong_uid = uid;
	}

	public void setCopyright(int copyright) {
		this.copyright = copyright;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setDownloadProgress(int downloadProgress) {
		DownloadProgress = downloadProgress;
	}

	public void setDownloadState(int downloadState) {
		DownloadState = downloadState;
	}

	public void setLyricUrl(String lyricUrl) {
		this.lyricUrl = lyricUrl;
	}
	
	public void setMusicId(int musicId) {
        mMusicId = musicId;
    }

	public void setShowTag(int showTag) {
		this.showTag = showTag;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public void setSongId(int songId) {
		this.SongId = songId;
	}

	public void setSongName(String songName) {
		this.songName = songName;
	}


	public void setSongSize(long songSize) {
		this.songSize = songSize;
	}

	public void setSongType(int songType) {
		this.songType = songType;
	}

	public void setSongUrl(String songUrl) {
		this.SongUrl = songUrl;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	
	public void setTagName(String tagName) {
        this.tagName = tagName;
    }
	
	public void setTagUrl(String tagUrl) {
        this.tagUrl = tagUrl;
    }

	public void setType(int type) {
		this.type = type;
	}

	private int songType;
	public long timestamp;
	public long SongTime;

	/**
	 * Shallow copy via Object.clone, so the copy shares the same String references. Song
	 * implements Cloneable, so the exception path, which would return null, is not reached from
	 * this class.
	 */
	@Override
	public Object clone() {
		Song o = null;
		try {
			o = (Song) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}
}
