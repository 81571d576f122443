/*
 * Records network monitoring events as "mon" logs in the local log database. updateConfig turns
 * server config into API match patterns, DNS hosts and a DNS interval, and swaps each list field
 * whole. reportDnsIfNeeded resolves those hosts at most once per clamped interval. onApiResult
 * matches each finished request against the patterns: it writes sampled records at once and folds
 * errors into errorEntries, keyed by status and pattern. flushErrorEntries later drains those
 * entries once their window passes, or all of them when forced. errorEntries is locked on the map
 * itself and random on itself, and every record is built by buildErrorJson and written by
 * insertMonLog.
 */
package com.ss.android.common.applog;

import android.content.Context;
import android.os.SystemClock;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network monitor event reporter - includes DNS resolution reporting and API error reporting
 */
class NetworkReporter {

    // ==================================================================
    // DNS Report state
    // ==================================================================

    /** List of hosts to resolve DNS for */
    private List<String> dnsHosts;
    /** DNS report interval in seconds */
    private long dnsReportInterval;
    /** Last DNS report time in milliseconds */
    private long lastDnsReportTime;

    // ==================================================================
    // Instance fields
    // ==================================================================

    private final Context context;
    /**
     * Shared by callers of onApiResult, so nextDouble is taken while holding this object's lock.
     */
    private Random random = new Random();

    /** Configured API patterns for monitoring */
    private List<ApiPattern> apiPatterns;
    /** Pending (unflushed) error entries */
    private HashMap<String, ErrorEntry> errorEntries = new HashMap<>();

    /**
     * The context is used for the connectivity check, the database and the network type; both
     * pattern lists stay null until updateConfig supplies them, so nothing is reported before
     * then.
     */
    NetworkReporter(Context context) {
        this.context = context;
    }

    // ==================================================================
    // DNS Report
    // ==================================================================

    /**
     * Check if DNS report is needed and if so, resolve hosts and insert log.
     * @return the time of the new dns report, or 0 if no report is needed
     */
    long reportDnsIfNeeded() {
        // The field is read once, so the loop works on one list even if updateConfig replaces the
        // field meanwhile.
        List<String> hosts = dnsHosts;
        if (hosts == null || hosts.isEmpty()) {
            return 0;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return 0;
        }
        long reportInterval = dnsReportInterval;
        // Clamps the configured seconds to 10 minutes through 48 hours; an unset interval of 0
        // becomes 600.
        if (reportInterval < 600) {
            reportInterval = 600;
        } else if (reportInterval > 172800) {
            reportInterval = 172800;
        }
        long now = System.currentTimeMillis();
        // With interval 600 and a last report at T, a call at T+599999 ms returns 0 and one at
        // T+600000 proceeds; the initial 0 lets the first call report.
        if (now - lastDnsReportTime < reportInterval * 1000) {
            return 0;
        }

        // Set before resolving, so a run that throws still waits a full interval before the next
        // try.
        lastDnsReportTime = now;
        try {
            JSONObject json = new JSONObject();
            JSONArray resolveResult = new JSONArray();
            JSONArray ip;
            JSONObject hostEntry;
            for (String host : hosts) {
                ip = new JSONArray();
                try {
                    // A host that fails to resolve still gets an entry, with an empty ip array.
                    InetAddress address[] = InetAddress.getAllByName(host);
                    if (address != null) {
                        for (int i = 0; i < address.length; i++) {
                            ip.put(address[i].getHostAddress());
                            // The break comes after the put, so indexes 0 through 6 are kept: at
                            // most seven addresses per host.
                            if (i > 5) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }

                hostEntry = new JSONObject();
                hostEntry.put("host", host);
                hostEntry.put("ip", ip);
                resolveResult.put(hostEntry);
            }
            json.put("resolve_result", resolveResult);
            insertMonLog("dns_report", json.toString());
        } catch (Throwable t) {
        }
        // Returned even if the insert failed, since only the gate time is reported.
        return lastDnsReportTime;
    }

    /**
     * Set the last DNS report time.
     */
    void setLastDnsReportTime(long time) {
        // Sets the gate that reportDnsIfNeeded compares against; a future value delays reports
        // until the interval after it has passed.
        lastDnsReportTime = time;
    }

    // ==================================================================
    // Config update
    // ==================================================================

    void updateConfig(JSONObject data, boolean settingChanged) {
        // Null config turns off both API and DNS reporting; dnsReportInterval keeps its old value.
        if (data == null) {
            apiPatterns = null;
            dnsHosts = null;
            return;
        }

        ArrayList<ApiPattern> newApiPatterns = new ArrayList<>();
        try {
            // getJSONObject and getString throw on a malformed entry, which ends parsing there,
            // but patterns already added are kept.
            JSONArray arr = data.optJSONArray("api_report");
            if (arr != null && arr.length() > 0) {
                int count = arr.length();
                for (int i = 0; i < count; i++) {
                    JSONObject jo = arr.getJSONObject(i);
                    String pattern = jo.getString("pattern");
                    // A missing sample_ratio or error_interval defaults to 0, which later turns
                    // off sampling or aggregation for that pattern.
                    if (!StringUtils.isEmpty(pattern)
                            && pattern.length() >= 5) { // Ignore patterns shorter than 5 characters
                        newApiPatterns.add(new ApiPattern(pattern,
                                jo.optDouble("sample_ratio", 0.0), // sample_ratio
                                jo.optLong("error_interval"), // error_interval
                                jo.optInt("report_server_error"))); // report_server_error
                    }
                }
            }
        } catch (Exception e) {
        }
        // Null rather than an empty list, so onApiResult returns at its null check.
        if (!newApiPatterns.isEmpty()) {
            apiPatterns = newApiPatterns;
        } else {
            apiPatterns = null;
        }

        ArrayList<String> newDnsHosts = new ArrayList<>();
        try {
            JSONArray arr = data.optJSONArray("dns_report_list");
            if (arr != null && arr.length() > 0) {
                int count = arr.length();
                for (int i = 0; i < count; i++) {
                    String host = arr.getString(i);
                    if (!StringUtils.isEmpty(host)
                            && host.indexOf('.') > 0) {
                        newDnsHosts.add(host);
                    }
                }
            }
        } catch (Exception e) {
        }
        if (!newDnsHosts.isEmpty()) {
            dnsHosts = newDnsHosts;
        } else {
            dnsHosts = null;
        }

        // A missing key gives 0, which reportDnsIfNeeded raises to 600 seconds.
        dnsReportInterval = data.optLong("dns_report_interval");
    }

    // ==================================================================
    // API Error Report
    // ==================================================================

    /**
     * Flush pending error log entries to database.
     */
    void flushErrorEntries(boolean forceFlush) {
        try {
            // Window ages use the monotonic clock, matching firstSeenRealtime; the record
            // timestamp is wall-clock seconds.
            long now = SystemClock.elapsedRealtime();
            long timestamp = System.currentTimeMillis() / 1000; // second
            synchronized (errorEntries) {
                for (Iterator<Map.Entry<String, ErrorEntry>> it = errorEntries.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, ErrorEntry> entry = it.next();
                    ErrorEntry errorEntry = entry.getValue();
                    // Strictly older than the window: with a 30000 ms window and first sight at
                    // realtime 1000, the entry leaves on the first call after 31000.
                    if (forceFlush || now - errorEntry.firstSeenRealtime > errorEntry.intervalMs) {
                        // Removal goes through the iterator during iteration; the next error with
                        // this key starts a new entry with a fresh window and count.
                        it.remove();
                        // The record carries the last uri, ip and requestTime seen, plus the
                        // number of hits merged into it.
                        JSONObject json = buildErrorJson(timestamp, errorEntry.uri,
                                errorEntry.requestTime, errorEntry.statusCode, errorEntry.ip,
                                errorEntry.count);
                        if (json != null) {
                            insertMonLog("api_error", json.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles API sample and error reporting for a finished request.
     *
     * @param ok                 Whether the request succeeded; if true the status is
     *                           taken as 200.
     * @param uri                The url of interest.
     * @param requestTime        Time spent to perform this request.
     * @param e                  Throwable thrown when sending request, null if there's no
     *                           exception.
     * @param remoteAddr         Source of the ip when none could be taken from the
     *                           exception, may be null.
     */
    void onApiResult(boolean ok, String uri, long requestTime, Throwable e,
            NetworkUtils.RemoteAddrRef remoteAddr) {

        if (StringUtils.isEmpty(uri)) {
            return;
        }

        List<ApiPattern> currentPatterns = apiPatterns;
        if (currentPatterns == null) {
            return;
        }

        // Trim params after "?" from uri
        int mark = uri.indexOf('?');
        // Cuts tracking parameters: "/api/feed?iid=5&x=1" has mark 9, no "&iid=", and "?iid=" is
        // found at 9, giving "/api/feed". The "?iid=" search starts at mark-1 so it can match at
        // the '?' itself. A '?' at index 0 skips trimming.
        if (mark > 0) {
            int cut = uri.indexOf("&iid=", mark);
            if (cut < 0) {
                cut = uri.indexOf("?iid=", mark - 1);
            }
            if (cut < 0) {
                cut = uri.indexOf("channel=", mark);
            }
            if (cut > 0) {
                uri = uri.substring(0, cut);
            }
        }

        // Latch the first matching rule
        ApiPattern matchedRule = null;
        // Substring match in config order; the first matching pattern wins, so earlier patterns
        // shadow later ones.
        for (ApiPattern rule : currentPatterns) {
            if (uri.indexOf(rule.pattern) >= 0) {
                matchedRule = rule;
                break;
            }
        }

        if (matchedRule == null) {
            return;
        }

        // Determine status code
        int statusCode = 200;
        // One-element array, so parseStatusCode can also hand back an address.
        String[] ip = new String[1];
        if (!ok) {
            statusCode = ApiErrorParser.parseStatusCode(e, ip);
            // Status 304 is not reported.
            if (statusCode == 304) {
                return;
            }
        }
        // The caller's address is used only when none came from the exception.
        if (StringUtils.isEmpty(ip[0]) && remoteAddr != null) {
            ip[0] = remoteAddr.value;
        }

        long timestamp = System.currentTimeMillis() / 1000; // second

        // Runs for successes as well as failures; a ratio of 0.1 writes about one in ten matches
        // at once as api_sample, and count 0 leaves the count field out.
        if (matchedRule.sampleRatio > 0.0 && matchedRule.sampleRatio <= 1.0) {
            double randVal;
            synchronized (random) {
                randVal = random.nextDouble();
            }

            if (randVal <= matchedRule.sampleRatio) {
                JSONObject json = buildErrorJson(timestamp, uri, requestTime, statusCode, ip[0], 0);
                if (json != null) {
                    insertMonLog("api_sample", json.toString());
                }
            }
        }

        // Statuses under 200 are always aggregated, 4xx and 5xx only when reportServerError is
        // positive, and other 3xx never.
        if (statusCode < 200 || (statusCode >= 400 && matchedRule.reportServerError > 0)) {
            long interval = matchedRule.errorInterval;
            // Limits the window to 0 through 120 seconds: 300 becomes 120, giving intervalMs
            // 120000, and 0 or less turns aggregation off.
            if (interval < 0) {
                interval = 0;
            } else if (interval > 120) { // Cap at 2 minutes (120s)
                interval = 120;
            }
            if (interval <= 0) {
                return;
            }
            try {
                // Same form as ErrorEntry.key, so hits on different URLs under one pattern and
                // status share an entry.
                String key = statusCode + "_" + matchedRule.pattern;
                synchronized (errorEntries) {
                    ErrorEntry errorEntry = errorEntries.get(key);
                    if (errorEntry == null) {
                        errorEntry = new ErrorEntry(matchedRule.pattern, statusCode, interval * 1000);
                        errorEntries.put(key, errorEntry);
                    }
                    // Later hits overwrite uri, ip, timestamp and requestTime, while the window
                    // stays fixed at the first hit.
                    errorEntry.count++;
                    errorEntry.ip = ip[0];
                    errorEntry.timestamp = timestamp;
                    errorEntry.uri = uri;
                    errorEntry.requestTime = requestTime;
                }
            } catch (Throwable t) {
            }
        }
    }

    // ==================================================================
    // Shared helpers
    // ==================================================================

    /**
     * Build error log JSON
     */
    private JSONObject buildErrorJson(long timestamp, String uri, long requestTime,
            int statusCode, String ip, int count) {
        // requestTime and count are added only when positive, and ip only when non-empty; if a put
        // fails, null is returned and both callers skip the record.
        JSONObject result;
        try {
            result = new JSONObject();
            result.put("timestamp", timestamp);
            result.put("uri", uri);
            if (requestTime > 0) {
                result.put("request_time", requestTime);
            }
            result.put("status", statusCode);
            if (!StringUtils.isEmpty(ip)) {
                result.put("ip", ip);
            }
            if (count > 0) {
                result.put("count", count);
            }
        } catch (Exception e) {
            return null;
        }
        try {
            // A failure here drops only network_type and keeps the rest of the record.
            result.put("network_type", NetworkUtils.getNetworkType(context).getValue());
        } catch (Exception e) {
            // Ignore
        }
        return result;
    }

    /**
     * Insert monitor log into database
     */
    private void insertMonLog(String monType, String logData) {
        // Empty data is skipped, and database errors are logged, not rethrown, so callers never
        // see them.
        if (!StringUtils.isEmpty(logData)) {
            try {
                long id = LogDatabase.getInstance(context).insertMonLog(monType, logData);
                if (Logger.debug()) {
                    Logger.d("AppLog", "insert mon log: " + id + " " + monType + " " + logData);
                }
            } catch (Exception e) {
                Logger.w("AppLog", "insertMonlog exception: " + e);
            }
        }
    }

    // ==================================================================
    // Inner classes
    // ==================================================================

    static class ApiPattern {

        final String pattern;

        /**
         * Sampling applies only when this is in (0, 1].
         */
        final double sampleRatio;

        /**
         * Seconds; onApiResult clamps this to at most 120, and 0 or less turns off error
         * aggregation.
         */
        final long errorInterval;

        /**
         * A positive value also aggregates 4xx and 5xx statuses.
         */
        final int reportServerError;

        public ApiPattern(String pattern, double sampleRatio, long errorInterval,
                int reportServerError) {
            this.pattern = pattern;
            this.sampleRatio = sampleRatio;
            this.errorInterval = errorInterval;
            this.reportServerError = reportServerError;
        }
    }

    /**
     * One pending error bucket per status and pattern; the mutable fields are changed only while
     * holding the errorEntries lock.
     */
    static class ErrorEntry {

        /**
         * Same "status_pattern" form as the key onApiResult uses in errorEntries.
         */
        final String key;

        final String pattern;

        final int statusCode;

        /**
         * Time interval in milli seconds
         */
        final long intervalMs;

        String uri;

        String ip;

        /**
         * Incremented once per hit; flushErrorEntries reads it into the record's count field.
         */
        volatile int count = 0;

        /**
         * Start of the aggregation window, on the clock flushErrorEntries compares against.
         */
        final long firstSeenRealtime;

        long requestTime;

        long timestamp;

        public ErrorEntry(String pattern, int statusCode, long intervalMs) {
            this.pattern = pattern;
            this.statusCode = statusCode;
            this.key = statusCode + "_" + pattern;
            this.intervalMs = intervalMs;
            this.firstSeenRealtime = SystemClock.elapsedRealtime();
        }
    }
}
