/*
 * Handles an incoming intent that carries a data URI: it URL-decodes the URI, takes the text after
 * the notify_url_suffix string resource, and passes that text to
 * ActivityNavigator.bringAppToFront. It then closes itself inside onCreate without showing a
 * layout.
 */
package com.quavovo.hsing.activity.notify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.AppLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class NotifyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = this.getIntent();
        String url = i.getDataString();
        if(url != null){
            try {
                // Turns percent escapes back into characters, so %2F becomes /; if decoding
                // throws, url keeps its raw form.
                url = URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (url != null) {
            AppLogger.info("TEST","NOTIFY --> " + url);
            String str = "";
            try {
                // The test is index>0, not >=0: a match at position 0, or no match, splits on the
                // bare suffix instead; if that leaves no second piece, the exception is swallowed
                // and str stays empty.
                int index = url.indexOf(ResourceManager.getInstance().getString(R.string.notify_url_suffix) + "/");
                if(index>0){
                    str = url.split(ResourceManager.getInstance().getString(R.string.notify_url_suffix) + "/")[1];
                }else {
                    str = url.split(ResourceManager.getInstance().getString(R.string.notify_url_suffix))[1];
                }
            } catch (Exception ignored) {
            }
            ActivityNavigator.bringAppToFront(str);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
