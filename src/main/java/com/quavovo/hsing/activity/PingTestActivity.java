/*
 * Hidden connection test that opens a TCP connection to each host in Analytics.layoutArray and
 * lists how long each took. onClick reads the host list on the UI thread, disables the start
 * button, and runs every connect on a ThreadPoolManager worker. Each result is posted back to the
 * UI thread as its own line, and the button comes back on after the last host. The volatile
 * destroyed flag, set in onDestroy, stops the worker between hosts and keeps late lines off the
 * view.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Hidden network check (five taps on the logo in About): connects to each host of the list that
 * About fetched from pinghosts.json (Analytics.layoutArray; "host" or "host:port", port 80 by
 * default) and lists the connect time or the failure.
 */
public class PingTestActivity extends BasicActivity implements View.OnClickListener {

    /**
     * Connect timeout per host; an unreachable host costs at most this long before it is reported
     * as failed.
     */
    private static final int TIMEOUT_MS = 5000;

    private TextView resultText;
    private TextView startButton;
    /**
     * Written on the UI thread in onDestroy and read by the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping_test);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.act_ping_test, backListener);
        resultText = (TextView) findViewById(R.id.ping_test_result_tv);
        startButton = (TextView) findViewById(R.id.ping_test_start_btn);
        startButton.setText(ResourceManager.getInstance().getString(R.string.act_ping_test));
        startButton.setOnClickListener(this);
    }

    private static ArrayList<String> readHosts() {
        ArrayList<String> hosts = new ArrayList<String>();
        // Entries may be plain strings or objects with a "host" field. Other types, missing hosts
        // and empty strings are skipped.
        JSONArray array = Analytics.layoutArray;
        for (int i = 0; array != null && i < array.length(); i++) {
            Object entry = array.opt(i);
            if (entry instanceof JSONObject) {
                entry = ((JSONObject) entry).optString("host", null);
            }
            if (entry instanceof String && ((String) entry).length() > 0) {
                hosts.add((String) entry);
            }
        }
        return hosts;
    }

    @Override
    public void onClick(View v) {
        final ArrayList<String> hosts = readHosts();
        resultText.setText("");
        if (hosts.isEmpty()) {
            resultText.setText(ResourceManager.getInstance().getString(R.string.no_data));
            return;
        }
        // Kept off while a run is going, so two runs cannot write lines into the text at the same
        // time.
        startButton.setEnabled(false);
        ThreadPoolManager.getInstance().executeShort(new Runnable() {
            @Override
            public void run() {
                for (String host : hosts) {
                    // Checked before each host, so after onDestroy at most the connect already in
                    // progress finishes.
                    if (destroyed) {
                        return;
                    }
                    appendLine(host + "  " + ping(host));
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startButton.setEnabled(true);
                    }
                });
            }
        });
    }

    private static String ping(String host) {
        String name = host;
        int port = 80;
        // Only a colon after the first character splits off a port. "host:443" connects to port
        // 443. "host:abc" fails to parse and is used whole with port 80.
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            try {
                port = Integer.parseInt(host.substring(colon + 1));
                name = host.substring(0, colon);
            } catch (NumberFormatException e) {
                name = host;
            }
        }
        // The start time is taken before the address is built. InetSocketAddress resolves the
        // name, so lookup time counts in the reported milliseconds.
        long start = System.currentTimeMillis();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(name, port), TIMEOUT_MS);
            return String.format(Locale.US, "%d ms", System.currentTimeMillis() - start);
        } catch (Exception e) {
            // The line shows only the exception type, for example SocketTimeoutException after
            // TIMEOUT_MS.
            return "failed: " + e.getClass().getSimpleName();
        } finally {
            // The socket is closed whether the connect worked or not.
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void appendLine(final String line) {
        // The worker cannot touch views, so each line is posted to the UI thread. The flag is
        // checked again there because the post can run after destroy.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    resultText.append(line + "\n");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
