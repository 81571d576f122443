/*
 * Collects quality metrics for each video playback into a JSON object and reports them as a
 * "video_playq" event from a background task. Player callbacks such as onPrepared, onPlayerInfo,
 * onPlaybackStop, finishPlay and setErrorCode write load, start, end and error fields into the
 * current stats object. reportAndReset then hands that object to PlayStatsTask and clears the
 * instance until initStats or restartStats creates a new one. Before sending, the task may add
 * client IP, local DNS IP, serving IP and CDN reachability results, each gated by bits of the
 * settings' video statistics flag. Client and DNS IPs live in static fields shared by all
 * instances, and DnsParseTask refreshes them on connectivity changes.
 */
package com.ss.android.newmedia.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.ss.android.common.BackgroundTask;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.ListDiffUtils;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoStatistics {
   /**
    * The client and local DNS IPs are cached statically across instances, and PlayStatsTask
    * fetches them again only while localDnsIp is empty.
    */
   private static String clientIp;
   private static String localDnsIp;
   private Context appContext;
   private VideoStatistics.ConnectivityReceiver connectivityReceiver;
   /**
    * Stays false until the first connectivity broadcast after registration, so that first
    * broadcast never triggers a DNS refresh.
    */
   private boolean connectivityChanged = false;
   /**
    * Holds the current session's metrics. It is null between reportAndReset and the next
    * initStats, and during that time most put methods do nothing.
    */
   private JSONObject stats;
   private BaseAppData settings;
   /**
    * True on API 17 and above, and decides whether playback start is taken from player info events
    * or from onPrepared.
    */
   private boolean sdkSupported = false;
   /**
    * Counts player info events with code 701 in the session. The count is sent as "bc" and also
    * decides whether network lookups run.
    */
   private int rebufferCount = 0;
   /**
    * Set by onNetworkTimeout and passed to PlayStatsTask, where it turns on the CDN diagnosis.
    */
   private boolean timedOut = false;
   private String videoUrl;

   public VideoStatistics(Context context, String videoId) {
      this.settings = BaseAppData.inst();
      this.appContext = context.getApplicationContext();
      // initStats also registers the connectivity receiver, and only reportAndReset unregisters
      // it, so each instance must eventually reach reportAndReset.
      this.initStats(videoId);
      this.sdkSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
   }

   /**
    * Stores key/value under the "ex" sub-object and creates that object on first use; for example
    * {"v":"a"} plus ("network_error","timeout") becomes
    * {"v":"a","ex":{"network_error":"timeout"}}. A null json or empty key is ignored. If "ex"
    * holds a non-object, the JSONException is printed and nothing is stored.
    */
   public static void putExtra(JSONObject json, String key, Object value) {
      if(json != null && !StringUtils.isEmpty(key)) {
         try {
            JSONObject extra;
            if(json.has("ex")) {
               extra = json.getJSONObject("ex");
            } else {
               extra = null;
            }

            JSONObject target = extra;
            if(extra == null) {
               target = new JSONObject();
               json.put("ex", target);
            }

            target.put(key, value);
         } catch (JSONException e) {
            e.printStackTrace();
            return;
         }
      }

   }

   /**
    * Works like putExtra but one level deeper: the value lands at ex.group.key, and the ex and
    * group objects are created as needed. For example, ("error","DNS_ERR","ERR:5") yields
    * ex:{error:{DNS_ERR:"ERR:5"}}, which PlayStatsTask.hasErrorInfo later detects.
    */
   public static void putNestedExtra(JSONObject json, String group, String key, Object value) {
      if(json != null && !StringUtils.isEmpty(group) && !StringUtils.isEmpty(key)) {
         try {
            JSONObject extra;
            if(json.has("ex")) {
               extra = json.getJSONObject("ex");
            } else {
               extra = null;
            }

            JSONObject target = extra;
            if(extra == null) {
               target = new JSONObject();
               json.put("ex", target);
            }

            JSONObject groupJson = null;
            if(target.has(group)) {
               groupJson = target.getJSONObject(group);
            }

            // Reuses the json parameter to hold the group object; the caller's own reference is
            // not affected.
            json = groupJson;
            if(groupJson == null) {
               json = new JSONObject();
               target.put(group, json);
            }

            json.put(key, value);
         } catch (JSONException e) {
            e.printStackTrace();
            return;
         }
      }

   }

   /**
    * Fills result[0] with the client IP, result[1] with the local DNS server IP and result[2] with
    * "ERR:<code>" on failure, so callers must pass at least three slots; a null or shorter array
    * is left untouched. The JSON lookup service is tried first, and the diagnosis page is used
    * only when either IP is still empty. It makes network requests and is called only from the
    * background tasks below.
    */
   public static void fetchDnsIps(String[] result) {
      if(result != null && result.length >= 3) {
         fetchLocalDns(result);
         if(TextUtils.isEmpty(result[0]) || TextUtils.isEmpty(result[1])) {
            // Fall back to the diagnosis page, whose result sits two iframes deep.
            try {
               String page = NetworkUtils.executeGet(204800, "http://tools.fastweb.com.cn/Index/Diag", false, false);
               if(StringUtils.isEmpty(page)) {
                  return;
               }

               // Takes the text between the first double quote after the first "<iframe" and the
               // next quote as the frame URL. If that text is not a valid URL, the fallback stops.
               int frameStart = page.indexOf("\"", page.indexOf("<iframe")) + 1;
               String frameUrl = page.substring(frameStart, page.indexOf("\"", frameStart));
               if(!ListDiffUtils.isValidUrl(frameUrl)) {
                  return;
               }

               String framePage = NetworkUtils.executeGet(204800, frameUrl, false, false);
               if(StringUtils.isEmpty(framePage)) {
                  return;
               }

               int innerStart = framePage.indexOf("\"", framePage.indexOf("<iframe")) + 1;
               String innerUrl = framePage.substring(innerStart, framePage.indexOf("\"", innerStart));
               if(!ListDiffUtils.isValidUrl(innerUrl)) {
                  return;
               }

               String innerPage = NetworkUtils.executeGet(204800, innerUrl, false, false);
               if(StringUtils.isEmpty(innerPage)) {
                  return;
               }

               Matcher matcher = matchIpAddress(innerPage);
               if(matcher == null) {
                  return;
               }

               if(matcher.find()) {
                  result[0] = matcher.group();
               }

               if(!matcher.find()) {
                  return;
               }

               result[1] = matcher.group();
            } catch (Exception e) {
               e.printStackTrace();
               Logger.e("VideoStatistics", "error fetch DNSIP : " + e.toString());
               // Only positive error codes are recorded; any other code leaves result[2] as it
               // was.
               int errorCode = AppLog.getExceptionErrorCode(e, null);
               if(errorCode > 0) {
                  result[2] = "ERR:" + errorCode;
               }
            }
         }
      }

   }

   // Reads the serving IP from the redirect target, or from the Fw-Via header when HEAD probing is on.
   private static void fetchServerIp(String url, String[] result) {
      if(ListDiffUtils.isValidUrl(url)) {
         String serverIp = "";
         String finalUrl = url;
         int errorCode;
         try {
            HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();
            // Redirects are not followed, so the Location header of the first response can be
            // read; in GET mode the IP is parsed from that redirect target.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            String location;
            // GET is used unless flag bit 4 is set and the URL contains the fixed host substring.
            // Only in that case does a HEAD request read Fw-Via and keep the input URL as the
            // final URL.
            if((BaseAppData.inst().getVideoStatisticsFlag() & 4) <= 0 || !url.contains("video.cdn.example")) {
               Logger.d("VideoStatistics", "Get SI by GET");
               connection.setRequestMethod("GET");
               connection.connect();
               location = connection.getHeaderField("location");
               Matcher matcher = matchIpAddress(location);
               if(matcher != null && matcher.find()) {
                  serverIp = matcher.group();
               }
            } else {
               Logger.d("VideoStatistics", "Get SI by HEAD");
               connection.setRequestMethod("HEAD");
               connection.connect();
               String via = connection.getHeaderField("Fw-Via");
               if(!StringUtils.isEmpty(via)) {
                  Matcher matcher = matchIpAddress(via);
                  if(matcher != null && matcher.find()) {
                     serverIp = matcher.group();
                  }
               }

               location = url;
            }

            // In GET mode finalUrl becomes the Location header, which is null when the response
            // carries none.
            finalUrl = location;
            connection.disconnect();
            // The value -1 marks success. On an exception serverIp stays empty, finalUrl stays the
            // input URL, and a positive code from AppLog is written to result[2].
            errorCode = -1;
         } catch (MalformedURLException e) {
            e.printStackTrace();
            errorCode = AppLog.getExceptionErrorCode(e, null);
         } catch (ProtocolException e) {
            e.printStackTrace();
            errorCode = AppLog.getExceptionErrorCode(e, null);
         } catch (Exception e) {
            e.printStackTrace();
            errorCode = AppLog.getExceptionErrorCode(e, null);
         }

         // result needs at least three slots; an invalid URL leaves it untouched.
         result[0] = serverIp;
         result[1] = finalUrl;
         if(errorCode > 0) {
            result[2] = "ERR:" + errorCode;
         }
      }

   }

   /**
    * Writes one key:value line for each top-level field to the debug log. Any exception while
    * reading drops the whole dump, so a partial one is never logged.
    */
   private static void logStats(JSONObject json) {
      if(json != null) {
         Iterator keys = json.keys();
         StringBuffer buffer = new StringBuffer();

         StringBuffer output;
         try {
            while(true) {
               if(!keys.hasNext()) {
                  break;
               }

               String key = (String)keys.next();
               if(key != null) {
                  StringBuffer line = buffer.append(key).append(':');
                  Object value = json.get(key);
                  line.append(String.valueOf(value)).append("\n");
               }
            }

            output = buffer;
         } catch (Exception e) {
            output = null;
         }

         if(output != null) {
            Logger.d("VideoStatistics", "video statistics: \n" + output.toString());
         }
      }

   }

   /**
    * Queries a remote service that returns JSON with ClientIP and LocalDnsIP. optString gives an
    * empty string for a missing key. Any failure returns silently and leaves result as it was, so
    * fetchDnsIps can try its fallback.
    */
   private static void fetchLocalDns(String[] result) {
      if(result != null && result.length >= 2) {
         try {
            String response = NetworkUtils.executeGet(204800, "http://trace-ldns.ksyun.com/getlocaldns", false, false);
            if(TextUtils.isEmpty(response)) {
               return;
            }

            JSONObject json = new JSONObject(response);
            if(json == null) {
               return;
            }

            result[0] = json.optString("ClientIP");
            result[1] = json.optString("LocalDnsIP");
         } catch (Exception e) {
            return;
         }
      }

   }

   private void removeStat(String key) {
      if(!StringUtils.isEmpty(key) && this.stats != null) {
         try {
            this.stats.remove(key);
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      }

   }

   private static Matcher matchIpAddress(String text) {
      Matcher matcher = null;
      if(!StringUtils.isEmpty(text)) {
         Pattern pattern = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
         if(pattern != null) {
            matcher = pattern.matcher(text);
         }
      }

      return matcher;
   }

   /**
    * Registers only when flag bit 1 is set. The receiver object is reused if one is held, and
    * unregisterConnectivityReceiver clears it.
    */
   private void registerConnectivityReceiver() {
      Logger.d("VideoStatistics", "registerConnectivityReceiver");
      boolean enabled = (this.settings.getVideoStatisticsFlag() & 1) > 0;

      if(enabled) {
         if(this.connectivityReceiver == null) {
            this.connectivityReceiver = new VideoStatistics.ConnectivityReceiver();
         }

         IntentFilter filter = new IntentFilter();
         filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
         this.appContext.registerReceiver(this.connectivityReceiver, filter);
      }

   }

   /**
    * Does nothing when no receiver is held, so repeated reportAndReset calls never unregister
    * twice.
    */
   private void unregisterConnectivityReceiver() {
      Logger.d("VideoStatistics", "unregisterConnectivityReceiver");
      if(this.connectivityReceiver != null) {
         this.appContext.unregisterReceiver(this.connectivityReceiver);
         this.connectivityReceiver = null;
      }

   }

   /**
    * For an incomplete play, stamps "et" if playback had started ("vt" present); otherwise it
    * stamps "lt" unless one already exists. It then reports, and a completed play is reported
    * unchanged.
    */
   public void finishPlay(boolean completed) {
      if(!completed) {
         if(this.hasStat("vt")) {
            this.putCurrentTime("et");
         } else if(!this.hasStat("lt")) {
            this.putCurrentTime("lt");
         }
      }

      this.reportAndReset();
   }

   /**
    * Returns false for a missing stats object or an empty key, so every check made after
    * reportAndReset returns false.
    */
   public boolean hasStat(String key) {
      return this.stats != null && !StringUtils.isEmpty(key) && this.stats.has(key);
   }

   /**
    * Replaces any existing stats with a new object holding the schema version, video id, network
    * type and operator name, then registers the receiver. The assignment comes first because
    * putString skips writes while stats is null.
    */
   public void initStats(String videoId) {
      this.stats = new JSONObject();
      this.putString("sv", "1.0");
      this.putString("v", videoId);
      this.putString("n", NetworkUtils.getNetworkTypeName(this.appContext));
      this.putString("m", NetworkUtils.getNetworkOperatorName(this.appContext));
      this.registerConnectivityReceiver();
   }

   /**
    * Marks the session for CDN diagnosis in PlayStatsTask and records the cause under
    * ex.network_error.
    */
   public void onNetworkTimeout() {
      this.timedOut = true;
      putExtra(this.stats, "network_error", "timeout");
   }

   /**
    * Code 701 counts a stall. On API 17 and above, code 702 or 3 marks playback start; below that
    * these codes are ignored and onPrepared marks the start instead.
    */
   public void onPlayerInfo(int what, int extra) {
      if(what == 701) {
         ++this.rebufferCount;
      } else if(what == 702) {
         if(this.sdkSupported) {
            this.markVideoStart();
         }
      } else if(this.sdkSupported && what == 3) {
         this.markVideoStart();
      }

   }

   // Without render-start info from the player, playback start is marked here instead.
   public void onPrepared() {
      if(!this.sdkSupported) {
         this.markVideoStart();
      }

   }

   public void onPlaybackStop(boolean completed) {
      if(this.hasStat("vt")) {
         this.putCurrentTime("et");
      } else {
         this.recordPlayEvent();
      }

      // The stall count is written as "bc" only for sessions that both started and ended.
      if(this.hasStat("vt") && this.hasStat("et") && this.rebufferCount > 0) {
         this.putTimestamp("bc", (long)this.rebufferCount);
      }

      this.reportAndReset();
   }

   public void putCurrentTime(String key) {
      this.putTimestamp(key, System.currentTimeMillis());
   }

   /**
    * Stores the value under ex.error, which makes PlayStatsTask run the CDN diagnosis when
    * diagnosis is enabled.
    */
   public void putError(String key, Object value) {
      try {
         putNestedExtra(this.stats, "error", key, value);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Unlike the other setters, this recreates stats when it is null, so values put after
    * reportAndReset go into a new object that only a later reportAndReset will report.
    */
   public void putStat(String key, Object value) {
      if(this.stats == null) {
         this.stats = new JSONObject();
      }

      putExtra(this.stats, key, value);
   }

   public void putString(String key, String value) {
      if(!StringUtils.isEmpty(key) && value != null && this.stats != null) {
         try {
            this.stats.put(key, value);
         } catch (JSONException e) {
            e.printStackTrace();
            return;
         }
      }

   }

   /**
    * Also used for counts; negative values, empty keys and a missing stats object are ignored.
    */
   public void putTimestamp(String key, long value) {
      if(!StringUtils.isEmpty(key) && value >= 0L && this.stats != null) {
         try {
            this.stats.put(key, value);
         } catch (JSONException e) {
            e.printStackTrace();
            return;
         }
      }

   }

   /**
    * Before playback starts the current time goes to "lt", and after it the time goes to "et".
    */
   public void recordPlayEvent() {
      if(!this.hasStat("vt")) {
         this.putCurrentTime("lt");
      } else {
         this.putCurrentTime("et");
      }

   }

   public void recordPlayTime() {
      this.putCurrentTime("pt");
   }

   /**
    * Passes the stats object itself to PlayStatsTask, then drops this instance's reference so
    * later writes cannot reach the queued report. The receiver is unregistered even when there is
    * no stats object.
    */
   public void reportAndReset() {
      this.unregisterConnectivityReceiver();
      if(this.stats != null) {
         (new VideoStatistics.PlayStatsTask(this.appContext, this.stats, this.videoUrl, this.rebufferCount, this.timedOut)).start();
         this.timedOut = false;
         this.stats = null;
         this.rebufferCount = 0;
         this.videoUrl = null;
      }
   }

   /**
    * Ends and reports the current session, then starts a new one with the given URL and a fresh
    * "pt". If the old session had a positive "pt", it is carried over as ex.retry_pt; for example,
    * an old pt of 12345 gives ex:{retry_pt:12345}.
    */
   public void restartStats(String videoId, String url) {
      long previousPlayTime;
      if(this.stats == null) {
         previousPlayTime = 0L;
      } else {
         // Read before reportAndReset, because that call clears stats.
         previousPlayTime = this.stats.optLong("pt");
      }

      this.recordPlayEvent();
      this.reportAndReset();
      this.rebufferCount = -1;
      this.stats = null;
      // Cleared so the first connectivity broadcast of the new session again only sets the flag.
      this.connectivityChanged = false;
      this.initStats(videoId);
      this.setVideoUrl(url);
      this.recordPlayTime();
      if(this.stats != null && previousPlayTime > 0L) {
         putExtra(this.stats, "retry_pt", Long.valueOf(previousPlayTime));
      }

   }

   /**
    * Maps a player error code to a report type, uses 1000 for unlisted codes, and stores the type
    * as "errt". For example, -1004 gives 2003, or 7003 with "br":1 if "vt" was already recorded.
    * Nothing is stored without a stats object.
    */
   public void setErrorCode(int code) {
      int errorType;
      switch(code) {
      case -3648:
         errorType = 2007;
         break;
      case -1106:
         errorType = 2008;
         break;
      case -1011:
         errorType = 2004;
         break;
      case -1008:
         errorType = 2009;
         break;
      case -1007:
         errorType = 2012;
         break;
      case -1004:
         errorType = 2003;
         break;
      case -110:
         errorType = 2006;
         break;
      case -101:
         errorType = 2005;
         break;
      case -38:
         errorType = 2001;
         break;
      case -19:
         errorType = 2002;
         break;
      case -1:
         errorType = 2010;
         break;
      case 48:
         errorType = 2011;
         break;
      default:
         errorType = 1000;
      }

      if(this.stats != null) {
         try {
            code = errorType;
            // Errors after playback started are offset by 5000 and flagged with "br".
            if(this.hasStat("vt")) {
               code = errorType + 5000;
               this.stats.put("br", 1);
            }

            this.stats.put("errt", code);
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Keeps the URL only when it is valid and a session is active. The stored URL later becomes the
    * target of the server IP lookup, and storing it clears the timeout flag.
    */
   public void setVideoUrl(String url) {
      if(ListDiffUtils.isValidUrl(url) && this.stats != null) {
         this.timedOut = false;
         this.videoUrl = url;
         this.putString("vu", url);
      }

   }

   /**
    * Removing "lt" stops a session from carrying both stamps, because later steps branch on "vt"
    * and treat "lt" as a trigger for lookups. A repeated call moves "vt" to the later time.
    */
   public void markVideoStart() {
      if(this.hasStat("lt")) {
         this.removeStat("lt");
      }

      this.putCurrentTime("vt");
   }

   private class ConnectivityReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // The first broadcast after registration only sets the flag, and each later connectivity
         // change starts a DnsParseTask to refresh the shared IPs.
         if("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()) && VideoStatistics.this.connectivityChanged) {
            (new VideoStatistics.DnsParseTask()).start();
         }

         VideoStatistics.this.connectivityChanged = true;
      }
   }

   /**
    * Overwrites both shared IP fields with a fresh lookup, which can leave them empty or null when
    * it fails, and discards any error code.
    */
   public static class DnsParseTask extends BackgroundTask {
      @Override
      public void run() {
         Logger.d("VideoStatistics", "parse new DNSIP");
         String[] result = new String[3];
         VideoStatistics.fetchDnsIps(result);
         VideoStatistics.clientIp = result[0];
         VideoStatistics.localDnsIp = result[1];
      }
   }

   public static class PlayStatsTask extends BackgroundTask {
      private Context context;
      /**
       * Receives the session's timeout flag; this flag or an ex.error entry makes the CDN
       * diagnosis run.
       */
      private boolean cdnCheckEnabled = false;
      private int stallCount;
      private JSONObject stats;
      private String url;

      public PlayStatsTask(Context context, JSONObject stats, String url, int stallCount, boolean cdnCheckEnabled) {
         this.context = context;
         this.stats = stats;
         this.url = url;
         this.stallCount = stallCount;
         this.cdnCheckEnabled = cdnCheckEnabled;
      }

      private boolean hasField(String key) {
         return this.stats != null && !StringUtils.isEmpty(key) && this.stats.has(key);
      }

      /**
       * True once ex.error exists, whether from putError or from a DNS or server error recorded
       * earlier in run.
       */
      private boolean hasErrorInfo() {
         return this.hasField("ex") && this.stats.optJSONObject("ex") != null && this.stats.optJSONObject("ex").has("error");
      }

      @Override
      public void run() {
         boolean fetchDns = false;
         // Lookups run only for troubled sessions, meaning at least one stall or an "lt" stamp.
         // Each lookup also needs its own flag bit: 1 for DNS and 2 for the server.
         if((BaseAppData.inst().getVideoStatisticsFlag() & 1) > 0 && (this.stallCount > 0 || this.hasField("lt"))) {
            fetchDns = true;
         }

         String[] dnsResult = new String[3];
         // Cached IPs are reused, so the lookup runs only while no local DNS IP is known. Its
         // error is stored as ex.error.DNS_ERR.
         if(fetchDns && TextUtils.isEmpty(VideoStatistics.localDnsIp)) {
            Logger.d("VideoStatistics", "fetchDNSIP");
            VideoStatistics.fetchDnsIps(dnsResult);
            VideoStatistics.clientIp = dnsResult[0];
            VideoStatistics.localDnsIp = dnsResult[1];

            try {
               if(this.stats != null && !StringUtils.isEmpty(dnsResult[2])) {
                  VideoStatistics.putNestedExtra(this.stats, "error", "DNS_ERR", dnsResult[2]);
               }
            } catch (Exception e) {
               Logger.e("VideoStatistics", "error when fetch DNSIP : " + e.toString());
            }
         }

         try {
            if(this.stats != null && !StringUtils.isEmpty(VideoStatistics.clientIp)) {
               this.stats.put("ip", VideoStatistics.clientIp);
            }

            if(this.stats != null && !StringUtils.isEmpty(VideoStatistics.localDnsIp)) {
               this.stats.put("dns", VideoStatistics.localDnsIp);
            }
         } catch (Exception e) {
            ;
         }

         String[] serverResult = new String[3];
         boolean fetchServer = false;
         try {
            if((BaseAppData.inst().getVideoStatisticsFlag() & 2) > 0 && (this.stallCount > 0 || this.hasField("lt"))) {
               fetchServer = true;
            }

            if(fetchServer) {
               Logger.d("VideoStatistics", "fetch ServerIP");
               VideoStatistics.fetchServerIp(this.url, serverResult);
               if(this.stats != null && !StringUtils.isEmpty(serverResult[0])) {
                  this.stats.put("si", serverResult[0]);
               }

               if(this.stats != null && !StringUtils.isEmpty(serverResult[1])) {
                  // Overwrites "vu" with the final URL from the lookup, such as the redirect
                  // target.
                  this.stats.put("vu", serverResult[1]);
               }

               if(this.stats != null && !StringUtils.isEmpty(serverResult[2])) {
                  VideoStatistics.putNestedExtra(this.stats, "error", "SIP_ERR", serverResult[2]);
               }
            }
         } catch (Exception e) {
            ;
         }

         // Diagnosis reads the final URL from the server lookup, so without that lookup both
         // checks are skipped and "errt" becomes 1000. Its outcome replaces any "errt" set earlier
         // by setErrorCode.
         if((this.cdnCheckEnabled || this.hasErrorInfo()) && BaseAppData.inst().isVideoDiagnosisEnabled()) {
            // 1: the CDN host could not be resolved, 2: the HEAD request to the CDN failed.
            int errorType = 1000;
            try {
               if(!TextUtils.isEmpty(serverResult[1])) {
                  Uri uri = Uri.parse(serverResult[1]);
                  String host;
                  if(uri != null) {
                     host = uri.getHost();
                  } else {
                     host = null;
                  }

                  if(!StringUtils.isEmpty(host)) {
                     if(this.stats != null && !TextUtils.isEmpty(host)) {
                        VideoStatistics.putNestedExtra(this.stats, "cdn_info", "cdn_host", host);
                     }

                     // Records the resolved address under ex.cdn_info next to the host.
                     InetAddress address = InetAddress.getByName(host);
                     if(address != null) {
                        String hostAddress = address.getHostAddress();
                        if(this.stats != null && !TextUtils.isEmpty(hostAddress)) {
                           VideoStatistics.putNestedExtra(this.stats, "cdn_info", "cdn_address", hostAddress);
                        }
                     } else {
                        errorType = 1;
                     }
                  }
               }
            } catch (Exception e) {
               errorType = 1;
            }

            int result;
            // For example, a HEAD response of 404 yields errt 2, while a 200 leaves errt at 1000.
            if(errorType != 1) {
               HttpURLConnection connection = null;
               try {
                  if(!TextUtils.isEmpty(serverResult[1])) {
                     connection = (HttpURLConnection)(new URL(serverResult[1])).openConnection();
                     connection.setRequestMethod("HEAD");
                     connection.connect();
                     int responseCode = connection.getResponseCode();
                     if(responseCode != HttpURLConnection.HTTP_OK) {
                        errorType = 2;
                     }
                  }

                  result = errorType;
               } catch (Exception e) {
                  result = 2;
               } finally {
                  if(connection != null) {
                     connection.disconnect();
                  }
               }
            } else {
               result = errorType;
            }

            try {
               this.stats.put("errt", result);
            } catch (JSONException e) {
               ;
            }
         }

         // The finished object is logged for debugging and then sent as the "video_playq" event.
         VideoStatistics.logStats(this.stats);
         if(this.stats != null) {
            AppLog.logEvent(this.context, "video_playq", this.stats);
         }

      }
   }
}
