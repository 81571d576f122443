/*
 * Drives NetworkReporter under Robolectric and checks the rows it writes to LogDatabase, read back
 * by type through the logs helper. setUp empties the shared log table and installs two api_report
 * rules. The essay rule samples every success and reports server errors. The user rule samples
 * nothing and drops server errors. Each test feeds results through onApiResult, then calls
 * flushErrorEntries or reportDnsIfNeeded and inspects the api_sample, api_error or dns_report rows
 * that follow.
 */
package com.ss.android.common.applog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ss.android.common.util.NetworkUtils;

import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class NetworkReporterTest {

    private Context context;
    private NetworkReporter reporter;
    private NetworkUtils.RemoteAddrRef addr;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The database is a shared instance, so it is emptied first; rows left by an earlier test
        // would otherwise break the size checks below.
        LogDatabase.getInstance(context).deleteLogs(Long.MAX_VALUE);
        reporter = new NetworkReporter(context);
        // The essay rule has sample_ratio 1.0 and report_server_error 1, while the user rule has
        // ratio 0 and flag 0, which the third test relies on; both use a 60-second error_interval,
        // matched by the 61-second clock advance below.
        reporter.updateConfig(new JSONObject("{\"api_report\":["
                + "{\"pattern\":\"/2/essay/\",\"sample_ratio\":1.0,\"error_interval\":60,\"report_server_error\":1},"
                + "{\"pattern\":\"/2/user/\",\"sample_ratio\":0,\"error_interval\":60,\"report_server_error\":0}]}"),
                true);
        addr = new NetworkUtils.RemoteAddrRef();
        addr.value = "127.0.0.1";
    }

    /**
     * Reads at most 100 rows, keeps those whose type matches and parses each value as JSON; these
     * tests stay far below that cap.
     */
    private List<JSONObject> logs(String type) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (LogDatabase.Row row : LogDatabase.getInstance(context).queryLogs(100)) {
            if (row.type.equals(type)) {
                result.add(new JSONObject(row.value));
            }
        }
        return result;
    }

    @Test
    public void sampledRequestIsLoggedWithoutItsInstallParams() throws Exception {
        // Only the first URL matches a rule, so exactly one sample is expected; the assertions
        // require iid and channel to be stripped while count stays in the uri, not copied out as
        // its own field.
        reporter.onApiResult(true, "http://api.example/2/essay/feed/?count=20&iid=99&channel=x", 120, null, addr);
        reporter.onApiResult(true, "http://api.example/other/", 80, null, addr);

        List<JSONObject> samples = logs("api_sample");
        assertEquals(1, samples.size());
        JSONObject sample = samples.get(0);
        assertEquals("http://api.example/2/essay/feed/?count=20", sample.getString("uri"));
        // A success carries no exception and is recorded as status 200.
        assertEquals(200, sample.getInt("status"));
        assertEquals(120, sample.getLong("request_time"));
        assertEquals("127.0.0.1", sample.getString("ip"));
        assertFalse(sample.has("count"));
    }

    @Test
    public void errorsOfOneStatusAreCountedAndFlushedOnceTheirIntervalPassed() throws Exception {
        String url = "http://api.example/2/essay/feed/";
        // Two 500s and one 304 for the same URL: the 500s are expected to merge into one entry
        // with count 2 and request_time 30 from the second call, and the 304 produces no row.
        reporter.onApiResult(false, url, 10, new HttpResponseException(500, "Server Error"), addr);
        reporter.onApiResult(false, url, 30, new HttpResponseException(500, "Server Error"), addr);
        reporter.onApiResult(false, url, 5, new HttpResponseException(304, "Not Modified"), addr);

        // With false nothing is written, because the 60-second interval has not yet passed.
        reporter.flushErrorEntries(false);
        assertTrue(logs("api_error").isEmpty());

        // 61 seconds takes the shadow clock just past the rules' 60-second error_interval.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        reporter.flushErrorEntries(false);
        List<JSONObject> errors = logs("api_error");
        assertEquals(1, errors.size());
        assertEquals(500, errors.get(0).getInt("status"));
        assertEquals(2, errors.get(0).getInt("count"));
        assertEquals(30, errors.get(0).getLong("request_time"));

        // A forced flush after the entry was written adds no second row, so a flushed entry is not
        // kept for a repeat.
        reporter.flushErrorEntries(true);
        assertEquals(1, logs("api_error").size());
    }

    @Test
    public void serverErrorsNeedTheRuleFlagButNetworkFailuresAlwaysCount() throws Exception {
        // This URL matches the user rule: its report_server_error 0 drops the 502 and its
        // sample_ratio 0 keeps api_sample empty, yet the timeout is still recorded with
        // ApiErrorParser.SOCKET_TIMEOUT as its status.
        String url = "http://isub.service.example/2/user/info/";
        reporter.onApiResult(false, url, 10, new HttpResponseException(502, "Bad Gateway"), addr);
        reporter.onApiResult(false, url, 15000, new SocketTimeoutException("read timed out"), addr);

        // true flushes without waiting for the interval, so no clock advance is needed here.
        reporter.flushErrorEntries(true);
        List<JSONObject> errors = logs("api_error");
        assertEquals(1, errors.size());
        assertEquals(ApiErrorParser.SOCKET_TIMEOUT, errors.get(0).getInt("status"));
        assertTrue(logs("api_sample").isEmpty());
    }

    @Test
    public void dnsReportResolvesTheListedHostsOncePerInterval() throws Exception {
        // "localhost" has no dot and is skipped; an address literal resolves without a name server
        reporter.updateConfig(new JSONObject("{\"dns_report_list\":[\"localhost\",\"127.0.0.1\"],"
                + "\"dns_report_interval\":600}"), true);

        // The first call resolves and returns a positive value; the second, still inside the
        // 600-second dns_report_interval, returns 0 and writes nothing.
        assertTrue(reporter.reportDnsIfNeeded() > 0);
        assertEquals(0, reporter.reportDnsIfNeeded());

        List<JSONObject> reports = logs("dns_report");
        assertEquals(1, reports.size());
        // Only the address literal appears in resolve_result, once as host and once as its single
        // ip.
        JSONArray result = reports.get(0).getJSONArray("resolve_result");
        assertEquals(1, result.length());
        assertEquals("127.0.0.1", result.getJSONObject(0).getString("host"));
        assertEquals("127.0.0.1", result.getJSONObject(0).getJSONArray("ip").getString(0));
    }
}
