// Stand-in for part of the KSY player SDK (not served by any registry): only the members KSYMediaPlayer uses.
package com.ksyun.media.player.stats;

import android.content.Context;
import android.os.Handler;

import com.ss.android.common.util.NetworkUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The player's stat records (JSON texts), queued for the SDK's upload (whose host is not known: they
 * stay queued, at most MAX_RECORDS), and the local DNS lookup the CDN check needs.
 */
public class KSYStatRecord {
    /** The message and report kind KSYMediaPlayer's handler takes the DNS answer as. */
    private static final int MEDIA_LOG_REPORT = 501;
    private static final int LOG_REPORT_GOT_LOCAL_DNS_INFO = 7;
    private static final int MAX_RECORDS = 500;
    /** The lookup service; NetworkUtils.resolveUrl points it at the API stand-in when one is set. */
    private static final String LOCAL_DNS_URL = "http://trace-ldns.ksyun.com/getlocaldns";

    private static final KSYStatRecord sInstance = new KSYStatRecord();

    private final List<String> mRecords = new ArrayList<String>();
    private Context mContext;
    private Handler mHandler;
    private String mVersion;

    public static KSYStatRecord getInstance() {
        return sInstance;
    }

    public synchronized void initStatRecord(Context context, Handler handler, String version) {
        mContext = context;
        mHandler = handler;
        mVersion = version;
    }

    public void addActionData(JSONObject record) {
        addActionData(record, false);
    }

    /** @param urgent the record tells of a fault (it is queued first) */
    public synchronized void addActionData(JSONObject record, boolean urgent) {
        if (record != null) {
            add(record.toString(), urgent);
        }
    }

    public synchronized void addActionData(String record) {
        if (record != null) {
            add(record, false);
        }
    }

    private void add(String record, boolean urgent) {
        if (urgent) {
            mRecords.add(0, record);
        } else {
            mRecords.add(record);
        }
        while (mRecords.size() > MAX_RECORDS) {
            mRecords.remove(mRecords.size() - 1);
        }
    }

    /** Looks up the client and local DNS addresses in the background; the JSON answer (or null) goes to handler. */
    public void refreshLogDnsInfo(final Handler handler) {
        if (handler == null) {
            return;
        }
        new Thread("KSYStatRecord") {
            @Override
            public void run() {
                String json = null;
                try {
                    String url = NetworkUtils.resolveUrl(LOCAL_DNS_URL, null);
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    if (connection.getResponseCode() == 200) {
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        in.close();
                        json = out.toString("UTF-8");
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    json = null;
                }
                handler.obtainMessage(MEDIA_LOG_REPORT, LOG_REPORT_GOT_LOCAL_DNS_INFO, 0, json).sendToTarget();
            }
        }.start();
    }
}
