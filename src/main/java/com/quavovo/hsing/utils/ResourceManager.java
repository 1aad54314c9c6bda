/*
 * Serves strings, integers and string arrays from XML value files unpacked into the values
 * directory, and falls back to the app's packaged resources. reloadOverrides parses the locale's
 * strings_encore.xml and integers.xml into static maps keyed by R ids, which it finds by
 * reflection on the element names. checkValuesUpdate asks the server for a language package URL,
 * downloads it when its file name differs from the stored one, and installs it off the main
 * thread. Each finished update path posts event 150 and reapplies the locale. The getters skip the
 * maps while useSystemResources is true; before reloadOverrides runs, the null maps throw inside
 * their try blocks, so lookups fall back as well.
 */
package com.quavovo.hsing.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.DownloadManager;
import com.quavovo.hsing.utils.http.FileDownloader;
import com.quavovo.hsing.zip.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class ResourceManager implements FileDownloader.DownloadListener{
    private Context context;
    /**
     * When true, every getter reads packaged resources only; it is set from R.bool.local and
     * forced true when no strings file can be opened.
     */
    private boolean useSystemResources;

    private static volatile ResourceManager instance = null;

    /**
     * Static maps shared by the singleton: integers are kept as text and parsed on each read,
     * strings as String and arrays as String[]. Strings and arrays share one map, which is why the
     * getters cast inside try blocks.
     */
    private static Map<Integer, Object> stringOverrides;
    private static Map<Integer, Object> integerOverrides;

    /**
     * Tags which element the current text in loadStringOverrides belongs to; they are compared
     * only there.
     */
    private int STRING_TYPE = 111;
    private int ARRAY_TYPE = 222;


    private ResourceManager(Context context) {
        this.context = context;
        this.useSystemResources = (this.context.getResources().getBoolean(R.bool.local));
    }

    /**
     * Double-checked locking on the volatile field; whichever of getInstance or initInstance runs
     * first fixes the Context for the life of the process.
     */
    public static ResourceManager getInstance() {
        if (instance == null) {
            synchronized (ResourceManager.class) {
                if (instance == null) {
                    instance = new ResourceManager(HSingApplication.getInstance());
                }
            }
        }

        return instance;
    }

    /**
     * Tries the most specific folder first: for a locale with language zh and country CN it checks
     * values-zh-rCN, then values-zh, then values. It returns null if none exists, and unlike the
     * strings variant it leaves the flag alone in that case.
     */
    private InputStream openIntegersStream() {
        FileInputStream inputStream = null;


        Locale locale = LocaleUtils.getLocale();
        String stringsPathApp = FileUtils.getValuesDir() + "values-" + locale.getLanguage() + "-r"
                + locale.getCountry() + "/integers.xml";

        File file = new File(stringsPathApp);
        try{
            if (file.exists()) {
                inputStream = new FileInputStream(file);
            } else {
                stringsPathApp = FileUtils.getValuesDir() + "values-" + locale.getLanguage()
                        + "/integers.xml";
                file = new File(stringsPathApp);
                if (file.exists()) {
                    inputStream = new FileInputStream(file);
                } else {
                    stringsPathApp = FileUtils.getValuesDir() + "values/integers.xml";
                    file = new File(stringsPathApp);

                    if (file.exists()) {
                        inputStream = new FileInputStream(file);
                    }
                }
            }
        }catch (Exception e) {
            this.useSystemResources = true;
        }

        return  inputStream;
    }

    /**
     * Same three-folder fallback as for integers, but a missing file also switches the getters to
     * packaged resources.
     */
    private InputStream openStringsStream() {
        FileInputStream inputStream = null;


        Locale locale = LocaleUtils.getLocale();
        String stringsPathApp = FileUtils.getValuesDir() + "values-" + locale.getLanguage() + "-r"
                + locale.getCountry() + "/strings_encore.xml";

        File file = new File(stringsPathApp);
        try{
            if (file.exists()) {
                inputStream = new FileInputStream(file);
            } else {
                stringsPathApp = FileUtils.getValuesDir() + "values-" + locale.getLanguage()
                        + "/strings_encore.xml";
                file = new File(stringsPathApp);
                if (file.exists()) {
                    inputStream = new FileInputStream(file);
                } else {
                    stringsPathApp = FileUtils.getValuesDir() + "values/strings_encore.xml";
                    file = new File(stringsPathApp);

                    if (file.exists()) {
                        inputStream = new FileInputStream(file);
                    } else {
                        this.useSystemResources = true;
                    }
                }
            }
        }catch (Exception e) {
            this.useSystemResources = true;
        }

        return  inputStream;
    }

    /**
     * Rebuilds the integer map: the first attribute of each integer tag names the entry, and the
     * next non-blank text becomes its value. Any parse failure is printed and keeps whatever
     * entries were stored before it.
     */
    private void loadIntegerOverrides() {
        if (integerOverrides == null) {
            integerOverrides = new HashMap<>();
        }

        integerOverrides.clear();
        InputStream input = null;
        try {
            input = openIntegersStream();

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "utf-8");

            String resName = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String startTag = parser.getName();
                    if ("integer".equals(startTag)) {
                        resName = parser.getAttributeValue(0);
                    }

                } else if (eventType == XmlPullParser.TEXT) {
                    String content = parser.getText();
                    // Text made only of whitespace and line breaks between tags is skipped; the
                    // parser must advance before continue or the loop would never end.
                    if (TextUtils.isEmpty(content.trim().replace("\n", ""))) {
                        eventType = parser.next();
                        continue;
                    }

                    // A name with no matching R.integer field resolves to 1. Every unknown name
                    // then shares key 1, and only the first one is kept.
                    int resId = lookupResourceId(resName, R.integer.class);
                    if (!integerOverrides.containsKey(resId)) {
                        integerOverrides.put(resId, content);
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void loadStringOverrides() {
        int resId;
        String[] data;
        if (stringOverrides == null) {
            stringOverrides = new HashMap<>();
        }

        stringOverrides.clear();
        InputStream input = null;
        try {
            input = openStringsStream();

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "utf-8");

            int resType = STRING_TYPE;
            String resName = null;
            int eventType = parser.getEventType();
            System.out.println("eventType=" + eventType);
            boolean hasArrayData = false;
            resId = 1;
            data = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String startTag = parser.getName();
                    if ("string".equals(startTag)) {
                        resName = parser.getAttributeValue(0);
                        resType = STRING_TYPE;
                    } else if ("array".equals(startTag)) {
                        resName = parser.getAttributeValue(0);
                        resType = ARRAY_TYPE;
                        try {
                            // If no packaged array has this name, data stays null and the array's
                            // items are ignored.
                            int arraylen = context.getResources().getStringArray(lookupResourceId(resName, R.array.class)).length;
                            data = new String[arraylen];
                        } catch (Exception e) {
                            data = null;
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // hasArrayData becomes true only once the last slot is filled. The end tag
                    // that follows (the closing item) then stores the array and resets the state
                    // for the next array.
                    if (hasArrayData) {
                        stringOverrides.put(resId, data);
                        StringBuffer buffer = new StringBuffer();
                        for (int i = 0; i < data.length; i++) {
                            buffer.append(data[i] + "--");
                        }
                        data = null;
                        hasArrayData = false;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    String content = parser.getText();

                    if (TextUtils.isEmpty(content.trim().replace("\n", ""))) {
                        eventType = parser.next();
                        continue;
                    }

                    // Turns the two-character escape backslash-n written in the file into a real
                    // line break.
                    content = content.replace("\\n", "\n");
                    // For array items this R.string id is only provisional; the R.array id
                    // replaces it before the array is stored.
                    resId = lookupResourceId(resName, R.string.class);

                    // The first definition of a string wins. A repeated string name is neither
                    // stored nor treated as array data, because that branch needs ARRAY_TYPE.
                    if ((resType == STRING_TYPE) && (!stringOverrides.containsKey(resId))) {
                        stringOverrides.put(resId, content);
                    } else if ((data != null) && (resType == ARRAY_TYPE)) {
                        resId = lookupResourceId(resName, R.array.class);
                        hasArrayData = fillArrayPlaceholders(data, content);
                    }
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Re-reads the flag before parsing, because a missing strings file can set it to true during
     * the parse. Strings are loaded before integers.
     */
    public void reloadOverrides() {
        this.useSystemResources = this.context.getResources().getBoolean(R.bool.local);
        loadStringOverrides();
        loadIntegerOverrides();
    }

    /**
     * 对外提供init方法，用指定的Context创建单例
     */
    public static ResourceManager initInstance(Context context){
        // If an instance already exists, the given Context is ignored.
        if (instance == null) {
            synchronized (ResourceManager.class) {
                if (instance == null) {
                    instance = new ResourceManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * An override of the wrong type or a missing one gives a null or a caught cast failure, and
     * the packaged string is used.
     */
    public String getString(int resId) {
        if (!this.useSystemResources) {
            String defValue = null;
            try{
                defValue = (String)stringOverrides.get(resId);
            }catch (Exception e){
            }
            if (defValue == null) {
                defValue = this.context.getResources().getString(resId);
            }
            return defValue;
        }
        return this.context.getResources().getString(resId);
    }

    public int getInteger(int resId){
        if (!this.useSystemResources) {
            Integer defValue = null;
            try{
                // Missing or non-numeric text throws here and is swallowed, so the packaged
                // integer is returned.
                defValue =
                        Integer.parseInt((String)integerOverrides.get(resId));
            }catch (Exception e){
            }

            if (defValue == null) {
                defValue = this.context.getResources().getInteger(resId);
            }

            return defValue;
        }

        return this.context.getResources().getInteger(resId);
    }

    /**
     * Arrays are only stored complete (see loadStringOverrides), so a partly parsed array never
     * reaches callers.
     */
    public String[] getStringArray(int resId) {
        if (!this.useSystemResources) {
            String[] values = null;
            try {
                values = (String[]) stringOverrides.get(resId);
            } catch (Exception e) {
            }
            if (values == null) {
                values = this.context.getResources().getStringArray(resId);
            }

            return values;
        }
        return this.context.getResources().getStringArray(resId);
    }

    private void onValuesDownloaded(String localPath) {
        installValuesFile(localPath);
    }

    @Override
    public void onFinished(long taskId, int errorCode, long length, String localPath) {
        if (errorCode != 0) {
            EventBus.EventMessage result = new EventBus.EventMessage(150);
            result.success = false;
            EventBus.getInstance().post(result);
            LocaleUtils.applyLocale(HSingApplication.getInstance());
        } else {
            onValuesDownloaded(localPath);
        }
    }

    @Override
    public void onProgress(long taskId, long current, long total, String localPath) {
    }

    /**
     * In the callback, the package name is the last path segment of lang_pkg: for a URL ending in
     * /lang_v2.zip it is lang_v2.zip. When that differs from key_values_name, the method downloads
     * and returns without posting, since the event comes later from onFinished or
     * installValuesFile. Otherwise, including when already up to date, it posts success false.
     */
    public void checkValuesUpdate() {
        HashMap<String, Object> param = new HashMap<>();
        param.put("action", "getConfigure");
        param.put("uid", HSingApplication.getInstance().getUid());
        param.put("platform", "android");
        param.put("version", AppUtils.getVersionName(HSingApplication.getInstance()));

        param.put("newUI", 1);
        ApiClient.request(ApiConfig.indexUrl, "getConfigure",
                ApiClient.HttpMethod.POST, param,
                new ApiClient.Callback() {
                    @Override
                    public void onResult(int code, String data, int seq, Object extra) {
                        EventBus.EventMessage result  = new EventBus.EventMessage(150);
                        if(code == 200) {
                            try {
                                JSONObject json = new JSONObject(data);
                                if (ResponseParser.hasNoCode(json)) {
                                    String response = json.optJSONObject("response_data").toString();
                                    JSONObject jsonObj = new JSONObject(response);
                                    String url = jsonObj.optString("lang_pkg");
                                    AppLogger.error("ValuesFileUrl:", url);
                                    // An empty URL splits to one empty segment, so valuesName is
                                    // empty and the branch below reports failure.
                                    String valuesName = url.split("/")[url.split("/").length - 1];
                                    String localValuesName = AppPrefs.getInstance().getString("key_values_name", "");
                                    if (!TextUtils.isEmpty(valuesName) && !localValuesName.equals(valuesName)) {
                                        downloadValues(url ,valuesName);
                                        return;
                                    } else {
                                        result.success = false;
                                    }
                                } else {
                                    result.success = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                result.success = false;
                            }
                        }else {
                            result.success = false;
                        }
                        EventBus.getInstance().post(result);
                        LocaleUtils.applyLocale(HSingApplication.getInstance());
                    }
                }, 0, null);
    }

    /**
     * Saves into the download directory with this instance as listener, so onFinished receives the
     * result.
     */
    private void downloadValues(String url ,String name){
        DownloadManager.getInstance().downloadFile(url, 0L, name,
                FileUtils.getDownloadDir(), this, true, false, null, false);

    }

    /**
     * Runs on the short-task pool. It wipes the whole values directory before unzipping, so files
     * from an earlier package do not linger. It then deletes the zip and its .temp sibling and
     * records the file name so the same package is not fetched again. It posts event 150 with the
     * outcome and reapplies the locale either way.
     */
    public void installValuesFile( String localPath) {
        ThreadPoolManager.getInstance().executeShort( new Runnable() {
            @Override
            public void run() {
                EventBus.EventMessage result = new EventBus.EventMessage(150);
                try {
                    FileUtils.deleteDir( new File(FileUtils.getValuesDir()));
                    ZipUtil.unzip(localPath, FileUtils.getValuesDir());

                    File zipFile = new File(localPath);
                    if (zipFile.exists()) {
                        zipFile.delete();
                    }

                    File tempFile = new File(localPath + ".temp");
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    String valuesName = localPath.split("/")[localPath.split("/").length - 1];
                    AppPrefs.getInstance().putString2("key_values_name",valuesName);
                    result.success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    result.success = false;
                }
                EventBus.getInstance().post(result);
                LocaleUtils.applyLocale(HSingApplication.getInstance());
            }
        });

    }

     /**
      * Fills only the first empty slot and returns true only if that slot is the last. For a
      * length-3 array, the first two calls return false and the third returns true. A reference
      * missing from stringOverrides leaves a null slot, which counts as empty, so the next item
      * writes into that same slot.
      */
     private boolean fillArrayPlaceholders(String[] array, String originData){
        for (int i = 0; i < array.length; i++) {
            if (TextUtils.isEmpty(array[i])) {
                String text = originData.replace("@string/", "");
                int resourId = lookupResourceId(text, R.string.class);
                array[i] = ((String) stringOverrides.get(resourId));
                // is finished
                if (i + 1 == array.length) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Reads the static int field with the given name from an R inner class; the object argument is
     * ignored for static fields. An unknown name prints a stack trace and returns 1.
     */
    private int lookupResourceId(String name , Class<?> cls){
        Field f = null;
        int id = 1;
        try {
            f = cls.getDeclaredField(name);
            id = f.getInt(f);
        }catch (Exception e){
            e.printStackTrace();
        }
        return id;
    }

}
