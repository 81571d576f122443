/*
 * Keeps an on-device SQLite cache for the essay feed. Essays and ads live in essay_meta, and their
 * membership and order in each list live in list_item; comments, activities, channels, banners,
 * categories and private messages have their own tables. Callers reach the single instance through
 * getInstance. Most public methods lock that instance and call checkDatabase, which may first run
 * the hourly cleanIfDue prune, then either read rows by column position into model objects or
 * upsert models turned into ContentValues, usually inside a transaction. Some small updates are
 * posted through postOperation with an ss_op_key whose value selects a branch in handleOperation.
 * The static column arrays fix the cursor positions every reader method depends on, and
 * EssayOpenHelper creates and upgrades the schema those arrays name.
 */
package com.ss.android.essay.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import com.ss.android.common.util.ListUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.essay.base.activity.model.ActivityInfo;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.channel.data.ChannelCategory;
import com.ss.android.essay.base.channel.data.ChannelItem;
import com.ss.android.essay.base.feed.data.AdEssay;
import com.ss.android.essay.base.feed.data.Essay;
import com.ss.android.essay.base.feed.data.EssayItem;
import com.ss.android.essay.base.feed.data.FeedItemExtra;
import com.ss.android.essay.base.followfans.data.FollowFansManager;
import com.ss.android.essay.base.pm.data.PmMessage;
import com.ss.android.essay.base.pm.data.PmSession;
import com.ss.android.newmedia.BaseDBHelper;
import com.ss.android.newmedia.ItemStore;
import com.ss.android.newmedia.data.BannerItem;
import com.ss.android.newmedia.data.ImageInfo;
import com.ss.android.sdk.ItemType;
import com.ss.android.sdk.SpipeItem;
import com.ss.android.sdk.model.Comment;
import com.ss.android.utility.HashUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EssayDatabase extends BaseDBHelper
{
  /**
   * Order is load-bearing. essayFromCursor reads positions 0 to 43 and returns 44, and
   * adFromCursor reads the 23 ad_ columns at 44 to 66. queryFeedList and queryCommentList start
   * their own columns at essayColumns.length, which is 67. Inserting, removing or reordering an
   * entry shifts every one of those indexes, so all the readers must change with it.
   */
  static final String[] essayColumns = { "item_id", "tag", "category_id", "level", "behot_time", "share_url", "digg_count", "bury_count", "repin_count", "comment_count", "user_digg", "user_bury", "user_repin", "user_repin_time", "content", "has_hot_comments", "label", "is_gif", "user", "large_image", "middle_image", "stats_timestamp", "activity_str", "is_video", "video_url", "can_share", "play_times", "video_duration", "video_360p", "video_480p", "video_720p", "god_comments", "is_anonymous", "category_name", "is_multi_image", "thumb_image_list", "large_image_list", "is_staff", "show_counts", "audit_tag_list", "predict_tag_list", "neihan_hot_url", "neihan_hot_url_label", "share_count", "ad_open_url", "ad_display_info", "ad_web_url", "ad_download_url", "ad_display_type", "ad_display_image_width", "ad_display_image_height", "ad_package_name", "ad_source", "ad_display_image", "ad_type", "ad_track_url", "ad_hide_if_exists", "ad_author_name", "ad_author_avatar_url", "ad_label", "ad_gif_image_url", "ad_log_extra", "ad_end_time", "ad_button_text", "ad_phone_number", "ad_show_style", "ad_dislike_reason" };
  /**
   * activityFromCursor reads this projection by position 0 to 11, so the entries must stay in that
   * order; activityToValues writes the same column names back.
   */
  static final String[] activityColumns = { "", "title", "content", "category_id", "banner", "share_url", "creater_str", "user_count", "content_count", "status", "start_time", "end_time" };
  /**
   * commentFromCursor reads the first 13 entries in this order, from comment_id through
   * comment_status. queryCommentList reads the last two, the online and display times, at length
   * minus 2 and length minus 1.
   */
  public static final String[] commentColumns = { "comment_id", "comment_group_id", "comment_content", "comment_user_id", "comment_user_name", "comment_user_avatar_url", "comment_user_verified", "comment_digg_count", "comment_bury_count", "comment_user_digg", "comment_user_bury", "comment_create_time", "comment_status", "comment_online_time", "comment_display_time" };
  public static final String[] bannerColumns = { "", "", "", "", "", "", "" };
  /**
   * channelItemFromCursor reads positions 0 to 21 in this order. Position 15, valid_flag, is
   * selected but skipped on read; it only matters to the stale-row pass in saveChannelsAndBanners.
   */
  public static final String[] channelColumns = { "", "tag", "name", "icon_url", "post_rule_id", "report_rule_id", "place_holder", "pre_set_text", "is_subscribed", "is_discovery", "intro", "topic", "subscribe_count", "subscribe_time", "visible", "valid_flag", "small_icon", "today_update_count", "total_essay_count", "is_recommend", "has_enter", "display_order" };
  /**
   * pmSessionFromCursor maps these six positions in order to the session id, content, time, user
   * name, avatar and new message count.
   */
  public static final String[] pmSessionColumns = { "pm_session_id", "pm_session_content", "pm_session_time", "pm_session_user_name", "pm_session_user_avatar", "pm_session_new_msg_count" };
  /**
   * pmMessageFromCursor reads positions 0 to 13 of this projection in order, so each user's name
   * and avatar must stay after that user's type and id columns.
   */
  public static final String[] pmColumns = { "", "content_type", "text", "send_time", "from_type", "from_id", "from_user_name", "from_user_avatar", "to_type", "", "to_user_name", "to_user_avatar", "status", "content" };
  /**
   * This and essayColumnsList hold the same comma-separated essay column list; listQuerySql uses
   * this one and commentQuerySql the other.
   */
  static final String essayColumnsJoined = TextUtils.join(",", essayColumns);
  static final String essayColumnsList = TextUtils.join(",", essayColumns);
  static final String commentColumnsJoined = TextUtils.join(",", commentColumns);
  /**
   * Selects all 67 essay columns followed by 11 list_item columns, from online time through item
   * type, which queryFeedList reads in that order. The three placeholders bind the list id, an
   * exclusive upper bound on list_online_time and the row limit, and rows come newest first, the
   * order idx_time indexes. Because this is an inner join, list rows whose essay_meta row was
   * pruned drop out of the result.
   */
  static final String listQuerySql = new StringBuilder().append("SELECT ").append(essayColumnsJoined).append(", ").append("list_online_time").append(", ").append("list_display_time").append(", ").append("list_value_int").append(", ").append("list_value_str").append(", ").append("list_catetory_name_visibility").append(", ").append("list_dongtai_user_id").append(", ").append("list_allow_dislike").append(", ").append("list_dislike_reason").append(", ").append("list_quick_comment").append(", ").append("list_is_neihan_hot").append(", ").append("list_item_type").append(" FROM ").append("list_item").append(" JOIN ").append("essay_meta").append(" ON ").append("list_item").append(".").append("list_id").append(" = ? ").append(" AND ").append("list_item").append(".").append("list_online_time").append(" < ? ").append(" AND ").append("list_item").append(".").append("list_item_id").append(" = ").append("essay_meta").append(".").append("item_id").append(" ").append(" ORDER BY ").append("list_item").append(".").append("list_online_time").append(" DESC LIMIT ?").toString();
  /**
   * Puts the essay columns first and the comment columns after them, so essayFromCursor can read
   * from position 0 and commentFromCursor from essayColumns.length. The two placeholders bind an
   * exclusive upper bound on comment_online_time and the row limit, and rows come newest first.
   */
  static final String commentQuerySql = new StringBuilder().append("SELECT ").append(essayColumnsList).append(",").append(commentColumnsJoined).append(" FROM ").append("essay_meta").append(" JOIN ").append("comment").append("").append("item_id").append(" = ").append("comment_group_id").append(" AND ").append("comment_online_time").append(" < ? ORDER BY ").append("comment_online_time").append(" DESC LIMIT ?").toString();
  /**
   * Guards only creation and release of the singleton; database work locks the instance itself
   * instead.
   */
  private static final Object instanceLock = new Object();
  private static EssayDatabase instance;
  final String idWhere;
  final String essayIdWhere;
  final String listItemWhere;
  final String commentIdWhere;
  final String emptyWhere;
  long defaultTime;
  /**
   * The single handler that getItemHandler returns for every item type and that is passed to the
   * base queryItems and insertItems calls.
   */
  final ItemStore.ItemHandler<Essay> essayLoaderCallback;
  /**
   * Wall-clock milliseconds when cleanIfDue last started a prune. Starting at 0 means the first
   * ready checkDatabase call prunes.
   */
  private long lastCleanTime = 0L;

  /**
   * Private, so the only way in is getInstance, which passes the application context.
   */
  private EssayDatabase(Context context)
  {
    super(context);
    idWhere = "";
    essayIdWhere = "item_id=?";
    listItemWhere = "list_id=? AND list_item_id=?";
    commentIdWhere = "comment_id=?";
    emptyWhere = "";
    defaultTime = 0L;
    essayLoaderCallback = new EssayItemHandler(this);
  }

  /**
   * Builds the channel_info row for the upsert in saveChannelsAndBanners. valid_flag is always 1
   * here, which marks the row as refreshed in the current save. has_enter is never written, so an
   * update keeps the value set by updateHasEnter and a fresh insert leaves it unset.
   */
  private ContentValues channelItemToValues(ChannelItem item)
  {
    ContentValues values = new ContentValues();
    values.put("", Integer.valueOf(item.id));
    values.put("name", item.name);
    values.put("tag", item.event_tag);
    values.put("icon_url", item.icon);
    values.put("post_rule_id", Integer.valueOf(item.rule_id));
    values.put("report_rule_id", Integer.valueOf(item.report_id));
    values.put("place_holder", item.place_holder);
    values.put("pre_set_text", item.preset_text);
    values.put("is_subscribed", Integer.valueOf(item.is_subscribed ? 1 : 0));
    values.put("is_discovery", Integer.valueOf(item.is_discovery ? 1 : 0));
    values.put("intro", item.intro);
    values.put("topic", item.hot_topic);
    values.put("subscribe_count", Integer.valueOf(item.subscribe_count));
    values.put("subscribe_time", Long.valueOf(item.subscribe_time));
    values.put("visible", Integer.valueOf(item.isVisible ? 1 : 0));
    values.put("valid_flag", Integer.valueOf(1));
    values.put("small_icon", item.smallIcon);
    values.put("today_update_count", Integer.valueOf(item.today_update_count));
    values.put("total_essay_count", Integer.valueOf(item.total_essay_count));
    values.put("is_recommend", Integer.valueOf(item.isRecommend ? 1 : 0));
    values.put("display_order", Integer.valueOf(item.order));
    return values;
  }

  /**
   * Builds the essay_meta row for an ad from only the media, thumbnail list and ad_ columns plus
   * last_use_time. last_use_time is refreshed on each save, so the age-based prune in
   * cleanOldEssays treats the ad as recent. item_id is added only for an insert, because an update
   * already finds the row through its where clause. ad_end_time is stored as received:
   * queryFeedList multiplies it by 1000 to compare with the millisecond clock, and cleanOldEssays
   * compares it with seconds.
   */
  private ContentValues adToValues(AdEssay ad, boolean update)
  {
    ContentValues values = new ContentValues();
    values.put("last_use_time", Long.valueOf(System.currentTimeMillis()));
    if (!update)
      values.put("item_id", Long.valueOf(ad.itemId));
    values.put("large_image", ad.largeImageJson);
    values.put("middle_image", ad.middleImageJson);
    // ContentValues stores a Boolean as 1 or 0 in SQLite, and essayFromCursor reads it back with
    // getInt above zero.
    values.put("is_video", Boolean.valueOf(ad.isVideo));
    values.put("video_duration", Integer.valueOf(ad.videoDuration));
    values.put("video_360p", ad.video360pJson);
    values.put("video_480p", ad.video480pJson);
    values.put("thumb_image_list", ad.getThumbImageListJson());
    values.put("ad_open_url", ad.adOpenUrl);
    values.put("ad_display_info", ad.adDisplayInfo);
    values.put("ad_web_url", ad.adWebUrl);
    values.put("ad_download_url", ad.adDownloadUrl);
    values.put("ad_display_type", Integer.valueOf(ad.adDisplayType));
    values.put("ad_display_image_width", Integer.valueOf(ad.adDisplayImageWidth));
    values.put("ad_display_image_height", Integer.valueOf(ad.adDisplayImageHeight));
    values.put("ad_package_name", ad.adPackageName);
    values.put("ad_source", ad.adSource);
    values.put("ad_display_image", ad.adDisplayImage);
    values.put("ad_type", ad.adType);
    values.put("ad_track_url", ad.adTrackUrl);
    values.put("ad_hide_if_exists", Integer.valueOf(ad.adHideIfExists ? 1 : 0));
    values.put("ad_author_name", ad.adAuthorName);
    values.put("ad_author_avatar_url", ad.adAuthorAvatarUrl);
    values.put("ad_label", ad.adLabel);
    values.put("ad_gif_image_url", ad.adGifImageUrl);
    values.put("ad_log_extra", ad.adLogExtra);
    values.put("ad_end_time", Long.valueOf(ad.adEndTime));
    values.put("ad_button_text", ad.adButtonText);
    values.put("ad_phone_number", ad.adPhoneNumber);
    values.put("ad_show_style", Integer.valueOf(ad.adShowStyle));
    values.put("ad_dislike_reason", ad.adDislikeReason);
    return values;
  }

  /**
   * session_id is the user id from getSessionUser. insertPmMessages uses the same id as the
   * pm_session key, and queryPmMessages filters messages on it.
   */
  private ContentValues pmMessageToValues(PmMessage message)
  {
    ContentValues values = new ContentValues();
    values.put("session_id", Long.valueOf(message.getSessionUser().userId));
    values.put("content_type", Integer.valueOf(message.contentType));
    values.put("text", message.text);
    values.put("send_time", Long.valueOf(message.sendTime));
    values.put("modify_time", Long.valueOf(message.modifyTime));
    values.put("from_type", Integer.valueOf(message.fromType));
    values.put("from_id", Long.valueOf(message.fromId));
    values.put("from_user_name", message.fromUser.name);
    values.put("from_user_avatar", message.fromUser.avatar);
    values.put("to_type", Integer.valueOf(message.toType));
    values.put("", Long.valueOf(message.toId));
    values.put("to_user_name", message.toUser.name);
    values.put("to_user_avatar", message.toUser.avatar);
    values.put("status", Integer.valueOf(message.status));
    values.put("content", message.contentJson);
    return values;
  }

  private ContentValues bannerToValues(BannerItem banner)
  {
    ContentValues values = new ContentValues();
    values.put("action", banner.action);
    values.put("url_list", banner.image.mUrlList);
    values.put("url", banner.image.mUri);
    values.put("", Integer.valueOf(banner.id));
    values.put("img_height", Integer.valueOf(banner.image.mHeight));
    values.put("img_width", Integer.valueOf(banner.image.mWidth));
    values.put("", banner.tip);
    return values;
  }

  /**
   * Fills every comment column except the online and display times, which come from the feed item
   * and are added by insertCommentList before the write.
   */
  private ContentValues commentToValues(Comment comment)
  {
    ContentValues values = new ContentValues();
    values.put("comment_id", Long.valueOf(comment.id));
    values.put("comment_group_id", Long.valueOf(comment.groupId));
    values.put("comment_content", comment.text);
    values.put("comment_user_id", Long.valueOf(comment.userId));
    values.put("comment_user_name", comment.userName);
    values.put("comment_user_avatar_url", comment.avatarUrl);
    values.put("comment_user_verified", Integer.valueOf(comment.userVerified ? 1 : 0));
    values.put("comment_digg_count", Integer.valueOf(comment.diggCount));
    values.put("comment_bury_count", Integer.valueOf(comment.buryCount));
    values.put("comment_user_digg", Integer.valueOf(comment.userDigg ? 1 : 0));
    values.put("comment_user_bury", Integer.valueOf(comment.userBury ? 1 : 0));
    values.put("comment_create_time", Long.valueOf(comment.createTime));
    values.put("comment_status", Integer.valueOf(comment.status));
    return values;
  }

  /**
   * Creates the instance lazily under instanceLock with the application context, so the long-lived
   * singleton keeps no reference to a shorter-lived context. Later calls return the same object
   * whatever context they pass.
   */
  public static EssayDatabase getInstance(Context context)
  {
    synchronized (instanceLock)
    {
      if (instance == null)
        instance = new EssayDatabase(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Reads 13 consecutive columns starting at start, in commentColumns order from comment_id to
   * comment_status. In queryCommentList start is 67, so the id is at 67 and the status at 79. The
   * online and display times at 80 and 81 are left to the caller.
   */
  private Comment commentFromCursor(Cursor cursor, int start)
  {
    Comment comment = new Comment();
    int index = start;
    comment.id = cursor.getLong(index++);
    comment.groupId = cursor.getLong(index++);
    comment.text = cursor.getString(index++);
    comment.userId = cursor.getLong(index++);
    comment.userName = cursor.getString(index++);
    comment.avatarUrl = cursor.getString(index++);
    comment.userVerified = cursor.getInt(index++) > 0;
    comment.diggCount = cursor.getInt(index++);
    comment.buryCount = cursor.getInt(index++);
    comment.userDigg = cursor.getInt(index++) > 0;
    comment.userBury = cursor.getInt(index) > 0;
    index++;
    comment.createTime = cursor.getLong(index++);
    comment.status = cursor.getInt(index);
    return comment;
  }

  /**
   * Closes the database under instanceLock but keeps the reference, so a later getInstance returns
   * this same object rather than a new one.
   */
  public static void releaseInstance()
  {
    synchronized (instanceLock)
    {
      if (instance != null)
        instance.closeDatabase();
    }
  }

  /**
   * Reads the seven banner columns by position. The image key is not read from a column; it is
   * computed from the stored uri with HashUtils.md5.
   */
  private BannerItem bannerFromCursor(Cursor cursor)
  {
    BannerItem banner = new BannerItem();
    banner.id = cursor.getInt(0);
    banner.image.mWidth = cursor.getInt(1);
    banner.image.mHeight = cursor.getInt(2);
    banner.action = cursor.getString(3);
    banner.image.mUri = cursor.getString(4);
    banner.image.mUrlList = cursor.getString(5);
    banner.tip = cursor.getString(6);
    banner.image.mKey = HashUtils.md5(banner.image.mUri);
    return banner;
  }

  /**
   * Reads the columns in channelColumns order into locals, then builds the item. Position 15 is
   * skipped. The has_enter column at 20 is the only place hasEnter is loaded, since
   * channelItemToValues never writes it.
   */
  private ChannelItem channelItemFromCursor(Cursor cursor)
  {
    int id = cursor.getInt(0);
    String tag = cursor.getString(1);
    String name = cursor.getString(2);
    String icon = cursor.getString(3);
    int ruleId = cursor.getInt(4);
    int reportId = cursor.getInt(5);
    String placeHolder = cursor.getString(6);
    String presetText = cursor.getString(7);
    boolean subscribed = cursor.getInt(8) > 0;
    boolean discovery = cursor.getInt(9) > 0;
    String intro = cursor.getString(10);
    String hotTopic = cursor.getString(11);
    int subscribeCount = cursor.getInt(12);
    long subscribeTime = cursor.getLong(13);
    boolean visible = cursor.getInt(14) > 0;
    String smallIcon = cursor.getString(16);
    int todayUpdateCount = cursor.getInt(17);
    int totalEssayCount = cursor.getInt(18);
    boolean recommend = cursor.getInt(19) > 0;
    boolean hasEnter = cursor.getInt(20) > 0;
    int order = cursor.getInt(21);
    ChannelItem item = new ChannelItem(id);
    item.name = name;
    item.icon = icon;
    item.place_holder = placeHolder;
    item.preset_text = presetText;
    item.rule_id = ruleId;
    item.report_id = reportId;
    item.event_tag = tag;
    item.is_subscribed = subscribed;
    item.is_discovery = discovery;
    item.intro = intro;
    item.hot_topic = hotTopic;
    item.subscribe_count = subscribeCount;
    item.subscribe_time = subscribeTime;
    item.isVisible = visible;
    item.smallIcon = smallIcon;
    item.today_update_count = todayUpdateCount;
    item.total_essay_count = totalEssayCount;
    item.isRecommend = recommend;
    item.hasEnter = hasEnter;
    item.order = order;
    return item;
  }

  /**
   * Prunes the comment table by online time. The query skips the 2000 newest rows and takes the
   * next one, then every row at or before that row's time is deleted. With 2500 rows the probe
   * lands on the 2001st newest and 500 rows go, plus any newer rows tied at that same time. With
   * 2000 rows or fewer the probe finds nothing, onlineTime stays 0 and nothing is removed. It
   * takes no lock of its own and is called from cleanOldEssays.
   */
  private void cleanOldComments()
  {
    Cursor cursor = null;
    try
    {
      // keep the newest 2000 comments
      cursor = database.query("comment", new String[] { "comment_online_time" }, null, null, null, null, "comment_online_time DESC", "2000, 1");
      long onlineTime = 0L;
      if (cursor.moveToFirst())
        onlineTime = cursor.getLong(0);
      cursor.close();
      cursor = null;
      if (onlineTime > 0L)
      {
        int count = database.delete("comment", "comment_online_time <= ?", new String[] { String.valueOf(onlineTime) });
        if (Logger.debug())
          Logger.d("DBHelper", "doCleanDB delete comment list item count " + count);
      }
    }
    catch (Exception e)
    {
      Logger.e("DBHelper", "clean comment cause exception: " + e);
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Deletes the rows of the list whose id AppData.combineId(3, 8) yields that belong to the given
   * user id, leaving essay_meta untouched. A negative id or an unready database deletes nothing
   * and returns 0; otherwise it returns the number of rows removed.
   */
  public int deleteItemsByUserId(long userId)
  {
    int count = 0;
    synchronized (this)
    {
      if (userId >= 0L && checkDatabase())
      {
        int listId = AppData.combineId(3, 8);
        count = database.delete("list_item", "list_item.list_id = ? AND list_item.list_dongtai_user_id = ? ", new String[] { String.valueOf(listId), String.valueOf(userId) });
      }
    }
    return count;
  }

  /**
   * Builds the essay_meta row for a plain essay. item_id is included only on insert, and
   * last_use_time is always the current time so the prune keeps recently saved essays.
   * stats_timestamp is written only when positive, so an update keeps a stored timestamp instead
   * of overwriting it with 0. activity_id is written only when an activity is attached. A null hot
   * url or label is written as empty text rather than NULL.
   */
  protected ContentValues essayToValues(Essay essay, boolean update)
  {
    ContentValues values = new ContentValues();
    values.put("last_use_time", Long.valueOf(System.currentTimeMillis()));
    if (!update)
      values.put("item_id", Long.valueOf(essay.itemId));
    values.put("user_repin", Integer.valueOf(boolToInt(essay.userRepin)));
    values.put("user_repin_time", Long.valueOf(essay.userRepinTime));
    values.put("user_digg", Integer.valueOf(boolToInt(essay.userDigg)));
    values.put("user_bury", Integer.valueOf(boolToInt(essay.userBury)));
    values.put("tag", essay.tag);
    values.put("category_id", Long.valueOf(essay.categoryId));
    values.put("level", Integer.valueOf(essay.level));
    values.put("behot_time", Long.valueOf(essay.behotTime));
    values.put("share_url", essay.shareUrl);
    values.put("digg_count", Integer.valueOf(essay.diggCount));
    values.put("bury_count", Integer.valueOf(essay.buryCount));
    values.put("repin_count", Integer.valueOf(essay.repinCount));
    values.put("comment_count", Integer.valueOf(essay.commentCount));
    values.put("content", essay.content);
    values.put("has_hot_comments", Integer.valueOf(essay.hasHotComments ? 1 : 0));
    values.put("label", Integer.valueOf(essay.label));
    values.put("is_gif", Integer.valueOf(essay.isGif ? 1 : 0));
    values.put("user", essay.userJson);
    values.put("large_image", essay.largeImageJson);
    values.put("middle_image", essay.middleImageJson);
    if (essay.statsTimestamp > 0L)
      values.put("stats_timestamp", Long.valueOf(essay.statsTimestamp));
    if (essay.activity != null)
      values.put("activity_id", Long.valueOf(essay.activity.itemId));
    values.put("activity_str", essay.activityStr);
    values.put("is_video", Boolean.valueOf(essay.isVideo));
    values.put("can_share", Integer.valueOf(essay.canShare ? 1 : 0));
    values.put("play_times", Integer.valueOf(essay.playTimes));
    values.put("video_duration", Integer.valueOf(essay.videoDuration));
    values.put("video_360p", essay.video360pJson);
    values.put("video_480p", essay.video480pJson);
    values.put("video_720p", essay.video720pJson);
    values.put("god_comments", essay.getGodCommentsJson());
    values.put("is_anonymous", Integer.valueOf(essay.isAnonymous ? 1 : 0));
    values.put("category_name", essay.categoryName);
    values.put("is_multi_image", Integer.valueOf(essay.isMultiImage ? 1 : 0));
    values.put("thumb_image_list", essay.getThumbImageListJson());
    values.put("large_image_list", essay.getLargeImageListJson());
    values.put("is_staff", Integer.valueOf(essay.isStaff ? 1 : 0));
    values.put("show_counts", Integer.valueOf(essay.showCounts));
    values.put("audit_tag_list", essay.getAuditTagListJson());
    values.put("predict_tag_list", essay.getPredictTagListJson());
    values.put("neihan_hot_url", essay.neihanHotUrl == null ? "" : essay.neihanHotUrl);
    values.put("neihan_hot_url_label", essay.neihanHotUrlLabel == null ? "" : essay.neihanHotUrlLabel);
    values.put("share_count", Integer.valueOf(essay.getShareCount()));
    return values;
  }

  /**
   * AdEssay is tested first because an AdEssay is also an Essay. Reversing the checks would send
   * ads through essayToValues and drop their ad_ columns. Any other item type yields null.
   */
  @Override
  protected ContentValues itemToValues(SpipeItem item, boolean update)
  {
    if (item instanceof AdEssay)
      return adToValues((AdEssay) item, update);
    if (item instanceof Essay)
      return essayToValues((Essay) item, update);
    return null;
  }

  /**
   * Reads activityColumns positions 0 to 11. The raw banner and creator JSON strings are kept on
   * the object so activityToValues can store them again. Each is parsed only when non-empty, and a
   * parse error is printed and leaves that part unset while the rest of the row still loads.
   */
  protected ActivityInfo activityFromCursor(Cursor cursor)
  {
    ActivityInfo activity = new ActivityInfo(cursor.getLong(0));
    activity.title = cursor.getString(1);
    activity.content = cursor.getString(2);
    activity.categoryId = cursor.getInt(3);
    activity.bannerJson = cursor.getString(4);
    if (!StringUtils.isEmpty(activity.bannerJson))
    {
      try
      {
        activity.banner = activity.parseBanner(new JSONObject(activity.bannerJson));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    activity.shareUrl = cursor.getString(5);
    activity.creatorJson = cursor.getString(6);
    if (!StringUtils.isEmpty(activity.creatorJson))
    {
      try
      {
        activity.parseCreator(new JSONObject(activity.creatorJson));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    activity.userCount = cursor.getInt(7);
    activity.contentCount = cursor.getInt(8);
    activity.status = cursor.getInt(9);
    activity.startTime = cursor.getLong(10);
    activity.endTime = cursor.getLong(11);
    return activity;
  }

  /**
   * Returns the same essay handler whatever type is asked for.
   */
  @Override
  protected ItemStore.ItemHandler<?> getItemHandler(ItemType type)
  {
    return essayLoaderCallback;
  }

  /**
   * Returns the last_position_group_id stored for the list by updateLastReadGroupId. It returns an
   * empty string when there is no row or the query throws. It queries without calling
   * checkDatabase, so it never triggers the hourly prune.
   */
  public String getLastReadGroupId(int listId)
  {
    synchronized (this)
    {
      String groupId = "";
      Cursor cursor = null;
      try
      {
        cursor = database.query("essay_list_info", new String[] { "last_position_group_id" }, "list_id=?", new String[] { String.valueOf(listId) }, null, null, null);
        if (cursor.moveToFirst())
          groupId = cursor.getString(0);
        cursor.close();
        cursor = null;
      }
      catch (Exception e)
      {
        Logger.w("DBHelper", "getLastReadGroupId exception " + e.toString());
      }
      finally
      {
        if (cursor != null)
          cursor.close();
      }
      return groupId;
    }
  }

  /**
   * Reads one page of a feed list, newest first. A maxTime of 0 or less becomes a fixed ceiling so
   * no online time is excluded, and a count of 0 or less becomes 500. Rows whose list_item_type is
   * 2 are read as ads and the rest as plain essays, and each gets a FeedItemExtra built from the
   * list columns. An exception stops the loop and is logged, and the items gathered so far are
   * still returned.
   */
  public List<EssayItem> queryFeedList(int listId, long maxTime, int count)
  {
    synchronized (this)
    {
      List<EssayItem> list = new ArrayList<EssayItem>();
      if (checkDatabase())
      {
        if (maxTime <= 0L)
          maxTime = 1125899906842624L;
        if (count <= 0)
          count = 500;
        Cursor cursor = null;
        try
        {
          cursor = database.rawQuery(listQuerySql, new String[] { String.valueOf(listId), String.valueOf(maxTime), String.valueOf(count) });
          while (cursor.moveToNext())
          {
            // list_item columns follow the essay_meta columns
            int index = essayColumns.length;
            // With 67 essay columns, the list columns sit at positions 67 to 77: online time at
            // 67, display time at 68, value int at 69, value string at 70, category name
            // visibility at 71, and so on up to the item type at 77.
            long onlineTime = cursor.getLong(index++);
            long displayTime = cursor.getLong(index++);
            int valueInt = cursor.getInt(index++);
            String valueStr = cursor.getString(index++);
            int nameVisibility = cursor.getInt(index++);
            // Position 72 is list_dongtai_user_id. It is read only to move the index past it, and
            // the extra never receives that value.
            cursor.getInt(index++);
            boolean allowDislike = cursor.getInt(index++) > 0;
            String dislikeReason = cursor.getString(index++);
            boolean quickComment = cursor.getInt(index++) > 0;
            boolean neihanHot = cursor.getInt(index++) > 0;
            int itemType = cursor.getInt(index);
            Essay essay;
            // Type 2 is the value insertFeedListItems writes for cellType 5. Those rows go through
            // adFromCursor, which also reads the ad_ columns at positions 44 to 66.
            if (itemType == 2)
            {
              essay = adFromCursor(cursor);
            }
            else
            {
              Pair<Essay, Integer> pair = essayFromCursor(cursor);
              essay = pair == null ? null : pair.first;
            }
            FeedItemExtra extra = new FeedItemExtra();
            extra.setOnlineTime(onlineTime);
            extra.setDisplayTime(displayTime);
            extra.setValueInt(valueInt);
            extra.setValueStr(valueStr);
            // Only a stored value of exactly 1 makes the category name visible.
            extra.setCategoryNameVisible(nameVisibility == 1);
            extra.setAllowDislike(allowDislike);
            extra.setDislikeReason(dislikeReason);
            extra.setQuickComment(quickComment);
            extra.setNeihanHot(neihanHot);
            extra.setItemType(itemType);
            if (itemType == 2)
            {
              // expired ads are skipped
              if (((AdEssay) essay).adEndTime * 1000L >= System.currentTimeMillis())
                list.add(new EssayItem(essay.getKey(), (AdEssay) essay, extra));
              // The continue keeps an ad from also being added by the plain-essay line below.
              continue;
            }
            list.add(new EssayItem(essay.getKey(), essay, extra));
          }
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "queryList exception " + e);
        }
        finally
        {
          if (cursor != null)
          {
            try
            {
              cursor.close();
            }
            catch (Exception ignored)
            {
            }
          }
        }
      }
      return list;
    }
  }

  /**
   * Returns up to count activities whose start_time is below maxTime, latest start first. A
   * maxTime of 0 or less means no upper bound, and a count of 0 or less means 30. The read runs in
   * a transaction, and an exception is printed and leaves whatever was already read in the list.
   */
  public List<ActivityInfo> queryActivities(long maxTime, int count)
  {
    synchronized (this)
    {
      List<ActivityInfo> list = new ArrayList<ActivityInfo>();
      if (checkDatabase())
      {
        if (maxTime <= 0L)
          maxTime = 1125899906842624L;
        if (count <= 0)
          count = 30;
        database.beginTransaction();
        Cursor cursor = null;
        try
        {
          cursor = database.query("activity_item", activityColumns, "start_time < ?", new String[] { String.valueOf(maxTime) }, null, null, "start_time DESC", String.valueOf(count));
          while (cursor.moveToNext())
            list.add(activityFromCursor(cursor));
          cursor.close();
          cursor = null;
          database.setTransactionSuccessful();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        finally
        {
          database.endTransaction();
          if (cursor != null)
            cursor.close();
        }
      }
      return list;
    }
  }

  /**
   * Returns every channel row in the order the table yields them. Each one is also added to map
   * unless map already holds that id, so entries the caller put there first are kept. map must not
   * be null when the table has rows. Exceptions are not caught here; the cursor is still closed on
   * the way out.
   */
  public List<ChannelItem> queryChannels(Map<Integer, ChannelItem> map)
  {
    synchronized (this)
    {
      ArrayList<ChannelItem> list = new ArrayList<ChannelItem>();
      if (checkDatabase())
      {
        Cursor cursor = null;
        try
        {
          cursor = database.query("channel_info", channelColumns, null, null, null, null, null);
          while (cursor.moveToNext())
          {
            ChannelItem item = channelItemFromCursor(cursor);
            list.add(item);
            if (!map.containsKey(item.id))
              map.put(item.id, item);
          }
        }
        finally
        {
          if (cursor != null)
            cursor.close();
        }
      }
      return list;
    }
  }

  /**
   * Removes one item from one list. The essay_meta row stays, so the essay can still appear in
   * other lists.
   */
  public void deleteListItem(int listId, long itemId)
  {
    synchronized (this)
    {
      if (checkDatabase())
        database.delete("list_item", "list_item.list_id = ?  AND list_item.list_item_id = ? ", new String[] { String.valueOf(listId), String.valueOf(itemId) });
    }
  }

  /**
   * Both bounds are inclusive: maxTime 200 and minTime 100 remove the rows of that list with
   * online times 100 through 200. A minTime above maxTime removes nothing.
   */
  public void deleteListItemsInRange(int listId, long maxTime, long minTime)
  {
    synchronized (this)
    {
      if (checkDatabase())
        database.delete("list_item", "list_item.list_id = ?  AND list_item.list_online_time <= ?  AND list_item.list_online_time >= ? ", new String[] { String.valueOf(listId), String.valueOf(maxTime), String.valueOf(minTime) });
    }
  }

  /**
   * Applies an update that one of the methods below posted through postOperation, with the
   * ss_op_key value choosing the branch. Null or empty values are ignored. Keys not handled here,
   * such as 1 from updateEssayStats and updateCommentCount, go to the base class.
   */
  @Override
  protected void handleOperation(int opKey, ContentValues values)
  {
    if (values == null || values.size() == 0)
      return;
    switch (opKey)
    {
    // Posted by updateLastReadGroupId. It updates the essay_list_info row for the list and inserts
    // one when no row matched.
    case 101:
    {
      long listId = values.getAsLong("list_id");
      if (database.update("essay_list_info", values, "list_id=?", new String[] { String.valueOf(listId) }) <= 0)
        database.insert("essay_list_info", null, values);
      return;
    }
    // Posted by updateCommentUserAction. It only updates, so a comment not yet in the table is not
    // created.
    case 102:
    {
      long commentId = values.getAsLong("comment_id");
      database.update("comment", values, "comment_id=?", new String[] { String.valueOf(commentId) });
      return;
    }
    // Posted by updatePmNewMsgCount. A session with no row is not created.
    case 103:
    {
      long sessionId = values.getAsLong("pm_session_id");
      database.update("pm_session", values, "pm_session_id = ?", new String[] { String.valueOf(sessionId) });
      return;
    }
    // Posted by clearPmData. Neither delete has a where clause, so each empties its table.
    case 104:
      database.delete("", null, null);
      database.delete("pm_session", null, null);
      return;
    // Posted by deletePmSession. It removes the session row, then the messages whose session_id
    // matches, binding the same argument array for both.
    case 105:
    {
      long sessionId = values.getAsLong("pm_session_id");
      String[] args = new String[] { String.valueOf(sessionId) };
      database.delete("pm_session", "pm_session_id = ?", args);
      database.delete("", "session_id = ?", args);
      return;
    }
    // Posted by updateSubscription. Like the next case, it only updates channel_info and never
    // inserts.
    case 106:
    {
      int channelId = values.getAsInteger("");
      database.update("channel_info", values, "", new String[] { String.valueOf(channelId) });
      return;
    }
    // Posted by updateHasEnter; this is the only path in this class that writes has_enter.
    case 107:
    {
      int channelId = values.getAsInteger("");
      database.update("channel_info", values, "", new String[] { String.valueOf(channelId) });
      return;
    }
    default:
      super.handleOperation(opKey, values);
    }
  }

  /**
   * Does not write the database directly. The values are posted, and the upsert happens when
   * handleOperation runs key 101.
   */
  public void updateLastReadGroupId(int listId, String groupId)
  {
    synchronized (this)
    {
      ContentValues values = new ContentValues();
      values.put("ss_op_key", Integer.valueOf(101));
      values.put("list_id", Integer.valueOf(listId));
      values.put("last_position_group_id", groupId);
      postOperation(values);
    }
  }

  /**
   * Posts key 107, the only path in this class that changes has_enter.
   */
  public void updateHasEnter(int channelId, boolean hasEnter)
  {
    synchronized (this)
    {
      ContentValues values = new ContentValues(3);
      values.put("ss_op_key", Integer.valueOf(107));
      values.put("", Integer.valueOf(channelId));
      values.put("has_enter", Integer.valueOf(hasEnter ? 1 : 0));
      postOperation(values);
    }
  }

  /**
   * Posts key 106. Unlike updateChannelSubscription, the caller supplies the subscribe time and
   * gets no result back.
   */
  public void updateSubscription(int channelId, boolean subscribed, long subscribeTime)
  {
    synchronized (this)
    {
      ContentValues values = new ContentValues(3);
      values.put("ss_op_key", Integer.valueOf(106));
      values.put("", Integer.valueOf(channelId));
      values.put("is_subscribed", Integer.valueOf(subscribed ? 1 : 0));
      values.put("subscribe_time", Long.valueOf(subscribeTime));
      postOperation(values);
    }
  }

  /**
   * A digg sets comment_user_digg, otherwise comment_user_bury is set. Only one flag is set to 1
   * per call and neither is ever cleared here. The write goes through key 102.
   */
  public void updateCommentUserAction(long commentId, boolean digg)
  {
    synchronized (this)
    {
      ContentValues values = new ContentValues();
      values.put("ss_op_key", Integer.valueOf(102));
      values.put("comment_id", Long.valueOf(commentId));
      if (digg)
        values.put("comment_user_digg", Integer.valueOf(1));
      else
        values.put("comment_user_bury", Integer.valueOf(1));
      postOperation(values);
    }
  }

  /**
   * Upserts one activity by id in its own transaction: it updates first and inserts when no row
   * changed. Null is ignored and checkDatabase is not called. An exception is printed and rolls
   * the transaction back.
   */
  public void saveActivity(ActivityInfo activity)
  {
    synchronized (this)
    {
      if (activity == null)
        return;
      long id = activity.itemId;
      ContentValues values = activityToValues(activity);
      database.beginTransaction();
      try
      {
        if (database.update("activity_item", values, "", new String[] { String.valueOf(id) }) <= 0)
          database.insert("activity_item", null, values);
        database.setTransactionSuccessful();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        database.endTransaction();
      }
    }
  }

  /**
   * Posts a stats update with key 1 for the base class to apply; nothing is posted once the helper
   * is closed or for a null essay. user is included only when non-empty, so this update cannot
   * blank the stored user JSON. The essay's own statsTimestamp is sent as is.
   */
  public void updateEssayStats(Essay essay)
  {
    synchronized (this)
    {
      if (!closed && essay != null)
      {
        ContentValues values = new ContentValues();
        values.put("ss_op_key", Integer.valueOf(1));
        values.put("op_item_type", Integer.valueOf(essay.itemType.getValue()));
        values.put("item_id", Long.valueOf(essay.itemId));
        values.put("tag", essay.tag);
        if (!StringUtils.isEmpty(essay.userJson))
          values.put("user", essay.userJson);
        values.put("digg_count", Integer.valueOf(essay.diggCount));
        values.put("bury_count", Integer.valueOf(essay.buryCount));
        values.put("comment_count", Integer.valueOf(essay.commentCount));
        values.put("stats_timestamp", Long.valueOf(essay.statsTimestamp));
        postOperation(values);
      }
    }
  }

  /**
   * Posts key 105, which removes the session and its messages. A null session or an unready
   * database posts nothing.
   */
  public void deletePmSession(PmSession session)
  {
    synchronized (this)
    {
      if (session != null && checkDatabase())
      {
        long sessionId = session.getSessionId();
        ContentValues values = new ContentValues();
        values.put("ss_op_key", Integer.valueOf(105));
        values.put("pm_session_id", Long.valueOf(sessionId));
        postOperation(values);
      }
    }
  }

  /**
   * Saves channels and banners in one transaction; nothing happens when the database is unready or
   * both arguments are null. saveBanners opens a nested transaction on the same thread and
   * swallows its own errors without marking success. A banner failure therefore also rolls back
   * the channel changes when this transaction ends.
   */
  public void saveChannelsAndBanners(LinkedHashMap<Integer, ChannelItem> channels, List<BannerItem> banners)
  {
    synchronized (this)
    {
      if (checkDatabase() && (channels != null || banners != null))
      {
        database.beginTransaction();
        try
        {
          if (channels != null)
          {
            // One argument array is reused for every channel's update.
            String[] args = new String[1];
            for (ChannelItem item : channels.values())
            {
              ContentValues values = channelItemToValues(item);
              args[0] = String.valueOf(item.id);
              if (database.update("channel_info", values, "", args) <= 0)
                database.insert("channel_info", null, values);
            }
            // rows not refreshed in the previous save are dropped, the rest are marked stale
            database.delete("channel_info", "valid_flag <> ?", new String[] { "1" });
            // Trace: a channel saved in one call ends with flag 0. In the next call it is set back
            // to 1 if present; if absent, it is still 0 when the delete runs and is removed. So
            // after each save only the channels from that save remain, all with flag 0.
            ContentValues values = new ContentValues(1);
            values.put("valid_flag", Integer.valueOf(0));
            database.update("channel_info", values, null, null);
          }
          if (banners != null)
            saveBanners(banners);
          database.setTransactionSuccessful();
        }
        catch (Exception e)
        {
          Logger.d("DBHelper", "insertChannelList cause exception " + e.toString());
        }
        finally
        {
          database.endTransaction();
        }
      }
    }
  }

  /**
   * Upserts each activity by id in one transaction; a null or empty list returns at once.
   * checkDatabase is not called, and an exception is printed and undoes the whole batch.
   */
  public void saveActivities(List<ActivityInfo> list)
  {
    synchronized (this)
    {
      if (list == null || list.isEmpty())
        return;
      String[] args = new String[1];
      database.beginTransaction();
      try
      {
        for (ActivityInfo activity : list)
        {
          ContentValues values = activityToValues(activity);
          args[0] = String.valueOf(activity.itemId);
          if (database.update("activity_item", values, "", args) <= 0)
            database.insert("activity_item", null, values);
        }
        database.setTransactionSuccessful();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        database.endTransaction();
      }
    }
  }

  /**
   * Saves one page of feed items for listId inside one transaction. Each valid item may get a
   * list_item row with its online time and flags. Its essay is merged with any stored copy before
   * essay_meta is updated or inserted. The essays passed in are changed in place: statsTimestamp
   * is set, and user state and counts may be raised from the stored row. Any exception is logged
   * and the transaction ends without success, so the whole page is rolled back.
   */
  public void insertFeedListItems(List<? extends EssayItem> list, long listId)
  {
    synchronized (this)
    {
      if (list == null || list.isEmpty() || !checkDatabase())
        return;
      long start = System.currentTimeMillis();
      Cursor cursor = null;
      try
      {
        String[] listArgs = new String[2];
        listArgs[0] = String.valueOf(listId);
        // listArgs[1] is overwritten with each item's id before any update uses it.
        listArgs[1] = "0";
        String[] itemArgs = new String[1];
        long now = System.currentTimeMillis();
        database.beginTransaction();
        for (EssayItem item : list)
        {
          if (item == null)
            continue;
          Essay essay = item.essay;
          // Null essays, ids of 0 or below, and ARTICLE items are skipped and stored nowhere.
          if (essay == null || essay.itemId <= 0L || essay.itemType == ItemType.ARTICLE)
            continue;
          // One timestamp is used for the whole batch; because it is positive, essayToValues
          // always writes it.
          essay.statsTimestamp = now;
          itemArgs[0] = String.valueOf(essay.itemId);
          ContentValues values = new ContentValues();
          // Only cellType 1 and 5 become list_item rows. Other cell types store just the essay, so
          // they never appear in queryFeedList for this list.
          if (item.cellType == 1 || item.cellType == 5)
          {
            listArgs[1] = String.valueOf(essay.itemId);
            values.put("list_online_time", Long.valueOf(item.getOnlineTime()));
            values.put("list_display_time", Long.valueOf(item.getDisplayTime()));
            values.put("list_value_int", Integer.valueOf(item.getValueInt()));
            values.put("list_value_str", item.getValueStr());
            values.put("list_catetory_name_visibility", Integer.valueOf(item.isCategoryNameVisible() ? 1 : 0));
            values.put("list_dongtai_user_id", Long.valueOf(item.getDongtaiUserId()));
            values.put("list_allow_dislike", Integer.valueOf(item.isAllowDislike() ? 1 : 0));
            values.put("list_dislike_reason", item.getDislikeReason());
            values.put("list_quick_comment", Integer.valueOf(item.isQuickComment() ? 1 : 0));
            values.put("list_is_neihan_hot", Integer.valueOf(item.isNeihanHot() ? 1 : 0));
            // cellType 5 is stored as type 2, which queryFeedList reads back through adFromCursor;
            // cellType 1 is stored as 1.
            values.put("list_item_type", Integer.valueOf(item.cellType == 5 ? 2 : 1));
            if (database.update("list_item", values, "list_id=? AND list_item_id=?", listArgs) <= 0)
            {
              // The key columns are added only for the insert, because the update already found
              // its row by the same pair in the where clause.
              values.put("list_id", Long.valueOf(listId));
              values.put("list_item_id", Long.valueOf(essay.itemId));
              database.insert("list_item", null, values);
            }
          }
          // The stored row supplies the user state and counts that are merged in before writing.
          cursor = database.query("essay_meta", new String[] { "user_repin", "user_digg", "user_bury", "digg_count", "bury_count", "user_repin_time" }, "item_id=?", itemArgs, null, null, null, "1");
          boolean exists;
          if (cursor.moveToNext())
          {
            // keep the user's state and the larger counts already stored
            essay.userRepin = cursor.getInt(0) > 0;
            // Digg and bury flags only go from false to true here, so a refresh never undoes a
            // local action.
            if (cursor.getInt(1) > 0)
              essay.userDigg = true;
            if (cursor.getInt(2) > 0)
              essay.userBury = true;
            int diggCount = cursor.getInt(3);
            int buryCount = cursor.getInt(4);
            // Counts keep the larger of the stored and incoming values: stored 12 with incoming 10
            // keeps 12, while incoming 15 replaces it.
            if (diggCount > essay.diggCount)
              essay.diggCount = diggCount;
            if (buryCount > essay.buryCount)
              essay.buryCount = buryCount;
            // Repin state and time are taken outright from the stored row, so the incoming item's
            // values are discarded whenever a row exists.
            essay.userRepinTime = cursor.getLong(5);
            exists = true;
          }
          else
          {
            exists = false;
          }
          cursor.close();
          cursor = null;
          if (exists)
          {
            // itemToValues sends ads to adToValues and plain essays to essayToValues; update mode
            // leaves item_id out.
            ContentValues essayValues = itemToValues(essay, true);
            database.update("essay_meta", essayValues, "item_id=?", itemArgs);
          }
          else
          {
            ContentValues essayValues = itemToValues(essay, false);
            database.insert("essay_meta", null, essayValues);
          }
        }
        database.setTransactionSuccessful();
      }
      catch (Exception e)
      {
        Logger.w("DBHelper", "insertList exception " + e);
      }
      finally
      {
        if (cursor != null)
        {
          try
          {
            cursor.close();
          }
          catch (Exception ignored)
          {
          }
        }
        try
        {
          // Commits only if setTransactionSuccessful ran; an error from ending the transaction is
          // ignored.
          database.endTransaction();
        }
        catch (Exception ignored)
        {
        }
      }
      if (Logger.debug())
      {
        long end = System.currentTimeMillis();
        Logger.d("DBHelper", "insertList time (ms): " + (end - start) + " " + list.size());
      }
    }
  }

  /**
   * Writes the subscription at once rather than through postOperation. The time is now when
   * subscribing and 0 when unsubscribing. It returns true only when a row was updated, and false
   * when none matched or the database is unready; it never inserts.
   */
  public boolean updateChannelSubscription(ChannelItem item, boolean subscribed)
  {
    synchronized (this)
    {
      if (!checkDatabase())
        return false;
      int subscribedValue = subscribed ? 1 : 0;
      long subscribeTime = subscribed ? System.currentTimeMillis() : 0L;
      String id = String.valueOf(String.valueOf(item.id));
      ContentValues values = new ContentValues();
      values.put("is_subscribed", Integer.valueOf(subscribedValue));
      values.put("subscribe_time", Long.valueOf(subscribeTime));
      return database.update("channel_info", values, "", new String[] { id }) > 0;
    }
  }

  /**
   * Builds the activity_item row with the column names in activityColumns, writing the banner and
   * creator JSON strings as held on the object.
   */
  protected ContentValues activityToValues(ActivityInfo activity)
  {
    ContentValues values = new ContentValues();
    values.put("", Long.valueOf(activity.itemId));
    values.put("title", activity.title);
    values.put("content", activity.content);
    values.put("category_id", Integer.valueOf(activity.categoryId));
    values.put("banner", activity.bannerJson);
    values.put("share_url", activity.shareUrl);
    values.put("creater_str", activity.creatorJson);
    values.put("user_count", Integer.valueOf(activity.userCount));
    values.put("content_count", Integer.valueOf(activity.contentCount));
    values.put("status", Integer.valueOf(activity.status));
    values.put("start_time", Long.valueOf(activity.startTime));
    values.put("end_time", Long.valueOf(activity.endTime));
    return values;
  }

  /**
   * Called by the base helper to open the connection. getWritableDatabase runs
   * EssayOpenHelper.onCreate for a new file, or onUpgrade when the stored version is below 21.
   */
  @Override
  protected SQLiteDatabase openDatabase(Context context)
  {
    return new EssayOpenHelper(context).getWritableDatabase();
  }

  /**
   * Returns the activity with the given id, or null when there is none or the database is unready.
   * Query errors are not caught, though the cursor is still closed.
   */
  public ActivityInfo getActivity(long id)
  {
    synchronized (this)
    {
      if (!checkDatabase())
        return null;
      Cursor cursor = null;
      try
      {
        cursor = database.query("activity_item", activityColumns, "", new String[] { String.valueOf(id) }, null, null, null);
        if (cursor.moveToFirst())
          return activityFromCursor(cursor);
        return null;
      }
      finally
      {
        if (cursor != null)
          cursor.close();
      }
    }
  }

  protected PmSession pmSessionFromCursor(Cursor cursor)
  {
    PmSession session = new PmSession(cursor.getLong(0));
    session.setContent(cursor.getString(1));
    session.setTime(cursor.getLong(2));
    session.setUserName(cursor.getString(3));
    session.setUserAvatar(cursor.getString(4));
    session.setNewMsgCount(cursor.getInt(5));
    return session;
  }

  /**
   * Loads essays through the base queryItems with the essay handler and wraps each one for the
   * feed. The online time is the essay's userRepinTime, the display time is its behotTime, and the
   * category name is always shown. A null or empty result gives an empty list.
   */
  public List<EssayItem> loadRecommendedEssays(long maxTime, int count)
  {
    synchronized (this)
    {
      List essays = queryItems(essayLoaderCallback, null, maxTime, count);
      List<EssayItem> list = new ArrayList<EssayItem>();
      if (essays != null && essays.size() != 0)
      {
        for (Essay essay : (List<Essay>) essays)
        {
          FeedItemExtra extra = new FeedItemExtra();
          extra.setOnlineTime(essay.userRepinTime);
          extra.setDisplayTime(essay.behotTime);
          extra.setCategoryNameVisible(true);
          list.add(new EssayItem(essay.getKey(), essay, extra));
        }
      }
      return list;
    }
  }

  /**
   * Unwraps the essay from each item and hands the list to the base insertItems with the essay
   * handler; a null or empty input passes an empty list. Unlike most methods here, it takes no
   * lock itself.
   */
  public void cacheFeedItems(List<EssayItem> list)
  {
    List<Essay> essays = new ArrayList<Essay>();
    if (list != null && list.size() > 0)
    {
      for (EssayItem item : list)
        essays.add(item.essay);
    }
    insertItems(essayLoaderCallback, essays);
  }

  /**
   * Any method that checks readiness here may also start the hourly prune. The first call after
   * the hour therefore runs cleanOldEssays before its own work.
   */
  @Override
  protected boolean checkDatabase()
  {
    boolean ready = super.checkDatabase();
    if (ready)
      cleanIfDue();
    return ready;
  }

  /**
   * Reads pmColumns positions 0 to 13 and rebuilds both users from their id, name and avatar
   * columns; a status of 5 also copies the row id into localId. A non-null content JSON gives the
   * url, and for content type 2 also the large and thumb images and the gif flag. Bad JSON is
   * printed and leaves those fields unset.
   */
  protected PmMessage pmMessageFromCursor(Cursor cursor)
  {
    PmMessage message = new PmMessage();
    message.id = cursor.getLong(0);
    message.contentType = cursor.getInt(1);
    message.text = cursor.getString(2);
    message.sendTime = cursor.getLong(3);
    message.fromType = cursor.getInt(4);
    message.fromId = cursor.getLong(5);
    String fromName = cursor.getString(6);
    String fromAvatar = cursor.getString(7);
    PmMessage.PmUser fromUser = new PmMessage.PmUser();
    fromUser.userId = message.fromId;
    fromUser.name = fromName;
    fromUser.avatar = fromAvatar;
    message.fromUser = fromUser;
    message.toType = cursor.getInt(8);
    message.toId = cursor.getLong(9);
    String toName = cursor.getString(10);
    String toAvatar = cursor.getString(11);
    PmMessage.PmUser toUser = new PmMessage.PmUser();
    toUser.userId = message.toId;
    toUser.name = toName;
    toUser.avatar = toAvatar;
    message.toUser = toUser;
    message.status = cursor.getInt(12);
    if (5 == message.status)
      message.localId = message.id;
    message.contentJson = cursor.getString(13);
    if (message.contentJson != null)
    {
      try
      {
        JSONObject object = new JSONObject(message.contentJson);
        message.url = object.optString("url");
        if (message.contentType == 2)
        {
          message.largeImage = ImageInfo.fromJson(object.optJSONObject("large_image"), false);
          message.thumbImage = ImageInfo.fromJson(object.optJSONObject("thumb_image"), false);
          message.isGif = object.optBoolean("is_gif");
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    return message;
  }

  /**
   * Runs cleanOldEssays at most once per hour (3,600,000 ms). The time is recorded before
   * cleaning, so a prune that fails is not retried until the hour has passed. Example: with
   * lastCleanTime at 0 the first call cleans, a call 1,800,000 ms later is skipped, and one
   * 3,600,001 ms later cleans again. It has no lock of its own; callers that reach it through
   * checkDatabase hold the instance lock.
   */
  public void cleanIfDue()
  {
    long now = System.currentTimeMillis();
    if (now - lastCleanTime > 3600000L)
    {
      lastCleanTime = now;
      cleanOldEssays();
      long end = System.currentTimeMillis();
      if (Logger.debug())
        Logger.d("DBHelper", "try clean db time " + (end - now));
    }
  }

  /**
   * Deletes the messages of one session in a transaction. A session id of 0 or below does nothing,
   * and an exception is logged and rolled back.
   */
  public void deletePmMessages(long sessionId)
  {
    synchronized (this)
    {
      if (sessionId > 0L && checkDatabase())
      {
        try
        {
          database.beginTransaction();
          database.delete("", "", new String[] { String.valueOf(sessionId) });
          database.setTransactionSuccessful();
        }
        catch (Exception e)
        {
          Logger.d("DBHelper", "delete pm cause exception" + e.toString());
        }
        finally
        {
          database.endTransaction();
        }
      }
    }
  }

  /**
   * Posts key 103, so only an existing session row is updated.
   */
  public void updatePmNewMsgCount(long sessionId, int count)
  {
    synchronized (this)
    {
      ContentValues values = new ContentValues();
      values.put("ss_op_key", Integer.valueOf(103));
      values.put("pm_session_id", Long.valueOf(sessionId));
      values.put("pm_session_new_msg_count", Integer.valueOf(count));
      postOperation(values);
    }
  }

  /**
   * Replaces the whole banner table: every row is deleted and each banner inserted. An empty list
   * clears the table and a null list leaves it as is. Failures are swallowed and roll the
   * replacement back.
   */
  public void saveBanners(List<BannerItem> list)
  {
    synchronized (this)
    {
      if (checkDatabase() && list != null)
      {
        database.beginTransaction();
        try
        {
          // scroll_banner_info has no primary key, so clearing it first keeps a re-save from
          // duplicating rows.
          database.delete("scroll_banner_info", null, null);
          for (BannerItem banner : list)
          {
            ContentValues values = bannerToValues(banner);
            database.insert("scroll_banner_info", null, values);
          }
          database.setTransactionSuccessful();
        }
        catch (Exception ignored)
        {
        }
        finally
        {
          database.endTransaction();
        }
      }
    }
  }

  /**
   * Builds an ad from an essay_meta row. essayFromCursor reads the shared columns and reports
   * where the ad_ columns begin, position 44. The media fields are copied, and the image and video
   * JSON is parsed again into the ad's own fields. The 23 ad_ columns are then read in
   * essayColumns order up to position 66, and adId is set equal to the item id.
   */
  protected AdEssay adFromCursor(Cursor cursor)
  {
    Pair<Essay, Integer> pair = essayFromCursor(cursor);
    if (pair == null || pair.first == null)
      return null;
    Essay essay = pair.first;
    AdEssay ad = new AdEssay(essay.itemId);
    int index = pair.second;
    ad.isVideo = essay.isVideo;
    ad.videoDuration = essay.videoDuration;
    if (!StringUtils.isEmpty(essay.largeImageJson))
    {
      try
      {
        ad.largeImage = ad.parseImage(new JSONObject(essay.largeImageJson), false, true);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    if (!StringUtils.isEmpty(essay.middleImageJson))
    {
      try
      {
        ad.middleImage = ad.parseImage(new JSONObject(essay.middleImageJson), false, false);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    if (!StringUtils.isEmpty(essay.video360pJson))
    {
      try
      {
        ad.video360p = ad.parseVideo(new JSONObject(essay.video360pJson));
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    if (!StringUtils.isEmpty(essay.video480pJson))
    {
      try
      {
        ad.video480p = ad.parseVideo(new JSONObject(essay.video480pJson));
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    ad.setImageLists(essay.getThumbImageListJson(), essay.getThumbImageListJson());
    ad.adId = ad.itemId;
    // ad columns follow the essay columns
    ad.adOpenUrl = cursor.getString(index++);
    ad.adDisplayInfo = cursor.getString(index++);
    ad.adWebUrl = cursor.getString(index++);
    ad.adDownloadUrl = cursor.getString(index++);
    ad.adDisplayType = cursor.getInt(index++);
    ad.adDisplayImageWidth = cursor.getInt(index++);
    ad.adDisplayImageHeight = cursor.getInt(index++);
    ad.adPackageName = cursor.getString(index++);
    ad.adSource = cursor.getString(index++);
    ad.adDisplayImage = cursor.getString(index++);
    ad.adType = cursor.getString(index++);
    ad.adTrackUrl = cursor.getString(index++);
    ad.adHideIfExists = cursor.getInt(index++) > 0;
    ad.adAuthorName = cursor.getString(index++);
    ad.adAuthorAvatarUrl = cursor.getString(index++);
    ad.adLabel = cursor.getString(index++);
    ad.adGifImageUrl = cursor.getString(index++);
    ad.adLogExtra = cursor.getString(index++);
    ad.adEndTime = cursor.getLong(index++);
    ad.adButtonText = cursor.getString(index++);
    ad.adPhoneNumber = cursor.getString(index++);
    ad.adShowStyle = cursor.getInt(index++);
    ad.setAdDislikeReason(cursor.getString(index));
    return ad;
  }

  /**
   * Returns all banners in table order, or an empty list when the database is unready. Errors
   * propagate after the cursor is closed.
   */
  public ArrayList<BannerItem> queryBanners()
  {
    synchronized (this)
    {
      ArrayList<BannerItem> list = new ArrayList<BannerItem>();
      if (checkDatabase())
      {
        Cursor cursor = null;
        try
        {
          cursor = database.query("scroll_banner_info", bannerColumns, null, null, null, null, null);
          if (cursor != null)
          {
            while (cursor.moveToNext())
              list.add(bannerFromCursor(cursor));
          }
        }
        finally
        {
          if (cursor != null)
            cursor.close();
        }
      }
      return list;
    }
  }

  /**
   * Returns the count most recent messages of a session by send_time, newest first. count goes
   * straight into LIMIT, so 0 gives no rows, and a negative value, which SQLite treats as no
   * limit, gives all of them. Errors are logged and keep the rows already read.
   */
  public List<PmMessage> queryPmMessages(long sessionId, int count)
  {
    synchronized (this)
    {
      List<PmMessage> list = new ArrayList<PmMessage>();
      if (checkDatabase())
      {
        Cursor cursor = null;
        try
        {
          database.beginTransaction();
          cursor = database.query("", pmColumns, "session_id = ?", new String[] { String.valueOf(sessionId) }, null, null, "send_time DESC", String.valueOf(count));
          while (cursor.moveToNext())
            list.add(pmMessageFromCursor(cursor));
          database.setTransactionSuccessful();
        }
        catch (Exception e)
        {
          Logger.d("DBHelper", "queryPMList cause exception " + e.toString());
        }
        finally
        {
          database.endTransaction();
          if (cursor != null)
            cursor.close();
        }
      }
      return list;
    }
  }

  /**
   * Saves messages and keeps each conversation's session row current, all in one transaction. A
   * row stored under the message's localId decides the path. If that row exists and the status is
   * not 5, the local row is deleted and the message inserted. If it exists and the status is 5,
   * the message is not written. Without a local row, the message is updated by id, or inserted
   * when no row matched. An exception is logged and rolls the whole batch back.
   */
  public void insertPmMessages(List<PmMessage> list)
  {
    synchronized (this)
    {
      if (!checkDatabase() || ListUtils.isEmpty(list))
        return;
      Cursor cursor = null;
      try
      {
        database.beginTransaction();
        for (PmMessage message : list)
        {
          ContentValues values = pmMessageToValues(message);
          long id = message.id;
          String[] localArgs = new String[] { String.valueOf(message.localId) };
          cursor = database.query("", new String[] { "status" }, "", localArgs, null, null, null);
          if (cursor.moveToFirst())
          {
            // a locally sent message is replaced by the server copy
            if (5 != message.status)
            {
              database.delete("", "", localArgs);
              values.put("", Long.valueOf(message.id));
              database.insert("", null, values);
            }
          }
          else if (database.update("", values, "", new String[] { String.valueOf(id) }) <= 0)
          {
            values.put("", Long.valueOf(message.id));
            database.insert("", null, values);
          }
          cursor.close();
          cursor = null;

          // The session is keyed by getSessionUser's user id. With no session time stored, a
          // session row is inserted with this message as its preview. Otherwise only a newer
          // message replaces it: with a stored time of 100, send time 90 leaves it alone, while
          // 120 updates content, time, name and avatar. The new message count is not changed here.
          PmMessage.PmUser user = message.getSessionUser();
          long sessionId = user.userId;
          String[] sessionArgs = new String[] { String.valueOf(sessionId) };
          cursor = database.query("pm_session", new String[] { "pm_session_time" }, "pm_session_id = ?", sessionArgs, null, null, null);
          long sessionTime = 0L;
          if (cursor.moveToFirst())
            sessionTime = cursor.getLong(0);
          ContentValues sessionValues = new ContentValues();
          sessionValues.put("pm_session_content", message.text);
          sessionValues.put("pm_session_time", Long.valueOf(message.sendTime));
          sessionValues.put("pm_session_user_name", user.name);
          sessionValues.put("pm_session_user_avatar", user.avatar);
          if (sessionTime <= 0L)
          {
            sessionValues.put("pm_session_id", Long.valueOf(sessionId));
            database.insert("pm_session", null, sessionValues);
          }
          else if (sessionTime < message.sendTime)
          {
            database.update("pm_session", sessionValues, "pm_session_id = ?", sessionArgs);
          }
          cursor.close();
          cursor = null;
        }
        database.setTransactionSuccessful();
      }
      catch (Exception e)
      {
        Logger.d("DBHelper", "insertPMList cause exception");
      }
      finally
      {
        database.endTransaction();
        if (cursor != null)
          cursor.close();
      }
    }
  }

  /**
   * Reads essayColumns positions 0 to 43 into a new Essay and returns it with 44, the first
   * position after them, where adFromCursor continues. The user, image, activity and video columns
   * hold JSON that is parsed only when non-empty; a parse error is printed and leaves just that
   * field unset. The three user action columns are read as longs and count as set when above zero.
   */
  protected Pair<Essay, Integer> essayFromCursor(Cursor cursor)
  {
    Essay essay = new Essay(cursor.getLong(0));
    essay.tag = cursor.getString(1);
    essay.categoryId = cursor.getLong(2);
    essay.level = cursor.getInt(3);
    essay.behotTime = cursor.getLong(4);
    essay.shareUrl = cursor.getString(5);
    essay.diggCount = cursor.getInt(6);
    essay.buryCount = cursor.getInt(7);
    essay.repinCount = cursor.getInt(8);
    essay.commentCount = cursor.getInt(9);
    essay.userDigg = cursor.getLong(10) > 0L;
    essay.userBury = cursor.getLong(11) > 0L;
    essay.userRepin = cursor.getLong(12) > 0L;
    essay.userRepinTime = cursor.getLong(13);
    essay.content = cursor.getString(14);
    essay.hasHotComments = cursor.getInt(15) > 0;
    essay.label = cursor.getInt(16);
    essay.isGif = cursor.getInt(17) > 0;
    String user = cursor.getString(18);
    String largeImage = cursor.getString(19);
    String middleImage = cursor.getString(20);
    essay.statsTimestamp = cursor.getLong(21);
    String activity = cursor.getString(22);
    if (!StringUtils.isEmpty(user))
    {
      try
      {
        essay.parseUser(new JSONObject(user));
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    if (!StringUtils.isEmpty(largeImage))
    {
      try
      {
        essay.largeImage = essay.parseImage(new JSONObject(largeImage), false, true);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    if (!StringUtils.isEmpty(middleImage))
    {
      try
      {
        essay.middleImage = essay.parseImage(new JSONObject(middleImage), false, false);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    if (!StringUtils.isEmpty(activity))
    {
      try
      {
        essay.activity = essay.parseActivity(new JSONObject(activity));
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    essay.isVideo = cursor.getInt(23) > 0;
    essay.videoUrl = cursor.getString(24);
    essay.canShare = cursor.getInt(25) > 0;
    essay.playTimes = cursor.getInt(26);
    essay.videoDuration = cursor.getInt(27);
    String video360p = cursor.getString(28);
    String video480p = cursor.getString(29);
    String video720p = cursor.getString(30);
    if (!StringUtils.isEmpty(video360p))
    {
      try
      {
        essay.video360p = essay.parseVideo(new JSONObject(video360p));
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    if (!StringUtils.isEmpty(video480p))
    {
      try
      {
        essay.video480p = essay.parseVideo(new JSONObject(video480p));
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    if (!StringUtils.isEmpty(video720p))
    {
      try
      {
        essay.video720p = essay.parseVideo(new JSONObject(video720p));
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    essay.setGodComments(cursor.getString(31));
    essay.isAnonymous = cursor.getInt(32) > 0;
    essay.categoryName = cursor.getString(33);
    essay.isMultiImage = cursor.getInt(34) > 0;
    essay.setImageLists(cursor.getString(35), cursor.getString(36));
    essay.isStaff = cursor.getInt(37) > 0;
    essay.showCounts = cursor.getInt(38);
    essay.setAuditTagList(cursor.getString(39));
    essay.setPredictTagList(cursor.getString(40));
    essay.neihanHotUrl = cursor.getString(41);
    essay.neihanHotUrlLabel = cursor.getString(42);
    essay.setShareCount(cursor.getInt(43));
    // second value: index of the first column after the essay columns
    return Pair.create(essay, 44);
  }

  /**
   * Prunes in four steps, each with its own exception handling so a failure in one does not stop
   * the next: essay_meta by last use, expired ads, list_item by online time, then comments. It
   * takes no lock and is called from cleanIfDue.
   */
  public void cleanOldEssays()
  {
    Cursor cursor = null;
    try
    {
      // keep the newest 5000 essays that are not repinned
      cursor = database.query("essay_meta", new String[] { "last_use_time" }, "user_repin != 1", null, null, null, "last_use_time DESC", "5000, 1");
      // The query skips the 5000 most recently used non-repinned rows and returns the next row's
      // time. That row and every older non-repinned row are then deleted, while repinned essays
      // are never removed here. Rows whose user_repin is NULL, as on an ad inserted through
      // adToValues, fail the != 1 test in SQL, so this step neither counts nor deletes them.
      long lastUseTime = 0L;
      if (cursor.moveToFirst())
        lastUseTime = cursor.getLong(0);
      cursor.close();
      cursor = null;
      if (lastUseTime > 0L)
      {
        int count = database.delete("essay_meta", "last_use_time <= ? AND user_repin != 1", new String[] { String.valueOf(lastUseTime) });
        if (Logger.debug())
          Logger.d("DBHelper", "doCleanDB delete essay count " + count);
      }
    }
    catch (Exception e)
    {
      Logger.e("DBHelper", "clean essay cause exception: " + e);
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }

    try
    {
      // Seconds from the millisecond clock, truncated: 1,234,567 ms gives 1234. Ads whose end time
      // in seconds is below this are deleted from essay_meta. Rows with a NULL ad_end_time, which
      // includes essays stored through essayToValues, are kept.
      long nowSeconds = (long) (System.currentTimeMillis() / 1000.0);
      if (nowSeconds > 0L)
      {
        int count = database.delete("essay_meta", "ad_end_time IS NOT NULL AND ad_end_time < ?", new String[] { String.valueOf(nowSeconds) });
        if (Logger.debug())
          Logger.d("DBHelper", "doCleanDB delete essay ad list item count " + count);
      }
    }
    catch (Exception e)
    {
      Logger.e("DBHelper", "clean essay ad cause exception: " + e);
    }

    cursor = null;
    try
    {
      cursor = database.query("list_item", new String[] { "list_online_time" }, null, null, null, null, "list_online_time DESC", "5000, 1");
      // The same probe runs across all lists together. Once list_item holds more than 5000 rows,
      // the row at offset 5000 by online time and every row at or before its time is deleted,
      // whichever list it belongs to. List rows left behind by essays pruned earlier are dropped
      // by the join in listQuerySql.
      long onlineTime = 0L;
      if (cursor.moveToFirst())
        onlineTime = cursor.getLong(0);
      cursor.close();
      cursor = null;
      if (onlineTime > 0L)
      {
        int count = database.delete("list_item", "list_online_time <= ?", new String[] { String.valueOf(onlineTime) });
        if (Logger.debug())
          Logger.d("DBHelper", "doCleanDB delete essay list item count " + count);
      }
    }
    catch (Exception e)
    {
      Logger.e("DBHelper", "clean essay cause exception: " + e);
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
    // Comments are pruned last, on the same hourly schedule.
    cleanOldComments();
  }

  /**
   * Posts key 1 with op_item_type 3 and the new comment count, for the base class to apply to the
   * essay row.
   */
  public void updateCommentCount(long itemId, int count)
  {
    synchronized (this)
    {
      ContentValues values = new ContentValues(4);
      values.put("ss_op_key", Integer.valueOf(1));
      values.put("item_id", Long.valueOf(itemId));
      values.put("op_item_type", Integer.valueOf(3));
      values.put("comment_count", Integer.valueOf(count));
      postOperation(values);
    }
  }

  /**
   * Replaces the whole category table in one transaction. It returns false without touching
   * anything for null input, an unready database or an empty list. If any insert fails, it returns
   * false before setTransactionSuccessful, so endTransaction also rolls back the delete and the
   * previous categories stay. The single ContentValues is cleared after each insert and reused.
   */
  public boolean saveCategories(List<ChannelCategory> list)
  {
    synchronized (this)
    {
      if (list == null || !checkDatabase())
        return false;
      int size = list.size();
      if (size == 0)
        return false;
      try
      {
        ContentValues values = new ContentValues(5);
        database.beginTransaction();
        database.delete("category_info", null, null);
        for (int i = 0; i < size; i++)
        {
          ChannelCategory category = list.get(i);
          values.put("type", Integer.valueOf(category.type));
          values.put("name", category.name);
          values.put("list_id", Integer.valueOf(category.listId));
          values.put("url", category.url);
          values.put("umeng_event", category.umengEvent);
          values.put("refresh_interval", Long.valueOf(category.refreshInterval));
          if (database.insert("category_info", null, values) == -1L)
            return false;
          values.clear();
        }
        database.setTransactionSuccessful();
        return true;
      }
      finally
      {
        database.endTransaction();
      }
    }
  }

  /**
   * Deletes every row of the same list that deleteItemsByUserId filters and returns the number
   * removed, or -1 when the database is unready.
   */
  public int deleteRecommendItems()
  {
    synchronized (this)
    {
      if (!checkDatabase())
        return -1;
      int listId = AppData.combineId(3, 8);
      return database.delete("list_item", "list_item.list_id = ? ", new String[] { String.valueOf(listId) });
    }
  }

  /**
   * Returns comment feed items below maxTime, newest comment first. A maxTime of 0 or less means
   * no bound, and a count of 0 or less means 200. Each row yields the essay, the comment read from
   * position 67, and an extra with the comment's online and display times, keyed by the comment id
   * as text. Errors inside the loop are logged and keep the earlier items; an error from rawQuery
   * itself is not caught.
   */
  public ArrayList<EssayItem> queryCommentList(long maxTime, int count)
  {
    synchronized (this)
    {
      ArrayList<EssayItem> list = new ArrayList<EssayItem>();
      if (checkDatabase())
      {
        if (maxTime <= 0L)
          maxTime = 1125899906842624L;
        if (count <= 0)
          count = 200;
        Cursor cursor = database.rawQuery(commentQuerySql, new String[] { String.valueOf(maxTime), String.valueOf(count) });
        try
        {
          while (cursor.moveToNext())
          {
            Pair<Essay, Integer> pair = essayFromCursor(cursor);
            if (pair != null && pair.first != null)
            {
              Essay essay = pair.first;
              int start = essayColumns.length;
              Comment comment = commentFromCursor(cursor, start);
              // online and display time are the last two comment columns
              int index = start + commentColumns.length - 2;
              // 67 + 15 - 2 gives 80 for the online time, and the display time follows at 81.
              long onlineTime = cursor.getLong(index);
              long displayTime = cursor.getLong(index + 1);
              FeedItemExtra extra = new FeedItemExtra();
              extra.setOnlineTime(onlineTime);
              extra.setDisplayTime(displayTime);
              list.add(new EssayItem(String.valueOf(comment.id), essay, extra, comment));
            }
          }
        }
        catch (Exception e)
        {
          Logger.d("DBHelper", "queryCommentList cause exception " + e.toString());
        }
        finally
        {
          cursor.close();
        }
      }
      return list;
    }
  }

  /**
   * Saves comment feed items in one transaction, storing only items whose cellType is 2. The essay
   * is merged with its stored row as in insertFeedListItems, but always through essayToValues, and
   * no list_item row is written. The comment is merged the same way: digg and bury flags only turn
   * on and counts keep the larger value, while the online and display times come from the item. An
   * exception is logged and rolls the batch back.
   */
  public void insertCommentList(List<EssayItem> list)
  {
    synchronized (this)
    {
      if (!checkDatabase() || list == null)
        return;
      Cursor cursor = null;
      try
      {
        database.beginTransaction();
        for (EssayItem item : list)
        {
          if (2 != item.cellType)
            continue;
          Essay essay = item.essay;
          String[] essayArgs = new String[] { String.valueOf(essay.itemId) };
          cursor = database.query("essay_meta", new String[] { "user_repin", "user_digg", "user_bury", "digg_count", "bury_count", "user_repin_time" }, "item_id=?", essayArgs, null, null, null);
          if (cursor.moveToFirst())
          {
            essay.userRepin = cursor.getInt(0) > 0;
            if (cursor.getInt(1) > 0)
              essay.userDigg = true;
            if (cursor.getInt(2) > 0)
              essay.userBury = true;
            int diggCount = cursor.getInt(3);
            int buryCount = cursor.getInt(4);
            if (diggCount > essay.diggCount)
              essay.diggCount = diggCount;
            if (buryCount > essay.buryCount)
              essay.buryCount = buryCount;
            essay.userRepinTime = cursor.getLong(5);
            ContentValues values = essayToValues(essay, true);
            database.update("essay_meta", values, "item_id=?", essayArgs);
          }
          else
          {
            ContentValues values = essayToValues(essay, false);
            database.insert("essay_meta", null, values);
          }
          cursor.close();
          cursor = null;

          Comment comment = item.comment;
          String[] commentArgs = new String[] { String.valueOf(comment.id) };
          cursor = database.query("comment", new String[] { "comment_user_digg", "comment_user_bury", "comment_digg_count", "comment_bury_count" }, "comment_id=?", commentArgs, null, null, null);
          if (cursor.moveToFirst())
          {
            if (cursor.getInt(0) > 0)
              comment.userDigg = true;
            if (cursor.getInt(1) > 0)
              comment.userBury = true;
            int diggCount = cursor.getInt(2);
            int buryCount = cursor.getInt(3);
            if (comment.diggCount < diggCount)
              comment.diggCount = diggCount;
            if (comment.buryCount < buryCount)
              comment.buryCount = buryCount;
            ContentValues values = commentToValues(comment);
            values.put("comment_online_time", Long.valueOf(item.getOnlineTime()));
            values.put("comment_display_time", Long.valueOf(item.getDisplayTime()));
            database.update("comment", values, "comment_id=?", commentArgs);
          }
          else
          {
            ContentValues values = commentToValues(comment);
            values.put("comment_online_time", Long.valueOf(item.getOnlineTime()));
            values.put("comment_display_time", Long.valueOf(item.getDisplayTime()));
            database.insert("comment", null, values);
          }
          cursor.close();
          cursor = null;
        }
        database.setTransactionSuccessful();
      }
      catch (Exception e)
      {
        Logger.d("DBHelper", "insertCommentList cause exception " + e.toString());
      }
      finally
      {
        database.endTransaction();
        if (cursor != null)
          cursor.close();
      }
    }
  }

  /**
   * Returns the activity with the latest start_time, or null when there is none, the database is
   * unready or the read fails.
   */
  public ActivityInfo getLatestActivity()
  {
    synchronized (this)
    {
      if (!checkDatabase())
        return null;
      database.beginTransaction();
      ActivityInfo activity = null;
      Cursor cursor = null;
      try
      {
        cursor = database.query("activity_item", activityColumns, null, null, null, null, "start_time DESC");
        if (cursor.moveToFirst())
          activity = activityFromCursor(cursor);
        cursor.close();
        cursor = null;
        database.setTransactionSuccessful();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        database.endTransaction();
        if (cursor != null)
          cursor.close();
      }
      return activity;
    }
  }

  /**
   * Clears the repin flag and time on every repinned essay and returns how many rows changed, or
   * -1 when the database is unready. Once cleared, those rows fall under the 5000-row prune in
   * cleanOldEssays.
   */
  public int resetRepinStatus()
  {
    synchronized (this)
    {
      if (!checkDatabase())
        return -1;
      ContentValues values = new ContentValues(2);
      values.put("user_repin", Integer.valueOf(0));
      values.put("user_repin_time", Integer.valueOf(0));
      return database.update("essay_meta", values, "user_repin > ?", new String[] { "0" });
    }
  }

  /**
   * Posts key 104, which empties both private message tables.
   */
  public void clearPmData()
  {
    synchronized (this)
    {
      ContentValues values = new ContentValues();
      values.put("ss_op_key", Integer.valueOf(104));
      values.put("delete", "");
      postOperation(values);
    }
  }

  /**
   * Returns every session, most recent first by pm_session_time. Errors are logged and keep what
   * was already read.
   */
  public List<PmSession> queryPmSessions()
  {
    synchronized (this)
    {
      List<PmSession> list = new ArrayList<PmSession>();
      if (checkDatabase())
      {
        Cursor cursor = null;
        try
        {
          database.beginTransaction();
          cursor = database.query("pm_session", pmSessionColumns, null, null, null, null, "pm_session_time DESC");
          while (cursor.moveToNext())
            list.add(pmSessionFromCursor(cursor));
          database.setTransactionSuccessful();
        }
        catch (Exception e)
        {
          Logger.d("DBHelper", "queryPMSessionList cause exception " + e.toString());
        }
        finally
        {
          database.endTransaction();
          if (cursor != null)
            cursor.close();
        }
      }
      return list;
    }
  }

  /**
   * Returns null, not an empty list, when the database is unready or the table is empty, so
   * callers must check for null. Otherwise the categories come in table order.
   */
  public List<ChannelCategory> queryCategories()
  {
    synchronized (this)
    {
      if (!checkDatabase())
        return null;
      Cursor cursor = null;
      try
      {
        cursor = database.query("category_info", new String[] { "type", "name", "list_id", "url", "umeng_event", "refresh_interval" }, null, null, null, null, null);
        if (cursor == null || cursor.getCount() == 0)
          return null;
        ArrayList<ChannelCategory> list = new ArrayList<ChannelCategory>(cursor.getCount());
        while (cursor.moveToNext())
          list.add(new ChannelCategory(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getLong(5)));
        return list;
      }
      finally
      {
        if (cursor != null)
          cursor.close();
      }
    }
  }

  /**
   * Owns the schema of essay.db: onCreate builds every table at the current version, and onUpgrade
   * brings an older file up to it step by step.
   */
  private static class EssayOpenHelper extends SQLiteOpenHelper
  {
    public EssayOpenHelper(Context context)
    {
      // Raising this version needs a matching onUpgrade step and the same change in onCreate.
      // Otherwise new and upgraded installs end up with different columns.
      super(context, "essay.db", null, 21);
    }

    /**
     * All statements share one try, so a failure skips the remaining statements and is only
     * logged, not rethrown.
     */
    public void onCreate(SQLiteDatabase database)
    {
      try
      {
        // essay_meta has three columns that are not in essayColumns: user_digg_time, last_use_time
        // and activity_id. last_use_time is NOT NULL, which is why essayToValues and adToValues
        // always set it; the prune orders by it.
        database.execSQL("CREATE TABLE essay_meta ( item_id INTEGER PRIMARY KEY, tag VARCHAR, category_id INTEGER NOT NULL DEFAULT 0, level INTEGER NOT NULL DEFAULT 0, behot_time INTEGER, share_url VARCHAR, digg_count INTEGER, bury_count INTEGER, repin_count INTEGER, comment_count INTEGER , user_digg INTEGER, user_bury INTEGER, user_repin INTEGER, user_digg_time INTEGER, user_repin_time INTEGER, content TEXT, has_hot_comments INTEGER, label INTEGER, is_gif INTEGER, user VARCHAR, large_image VARCHAR, middle_image VARCHAR, stats_timestamp INTEGER NOT NULL DEFAULT 0, last_use_time INTEGER NOT NULL, activity_id INTEGER, activity_str VARCHAR, is_video INTEGER, video_url VARCHAR, can_share INTEGER NOT NULL DEFAULT 1, play_times INTEGER, video_duration INTEGER, video_360p VARCHAR, video_480p VARCHAR, video_720p VARCHAR, god_comments VARCHAR, is_anonymous INTEGER, category_name VARCHAR, is_multi_image INTEGER, thumb_image_list VARCHAR, large_image_list VARCHAR, is_staff INTEGER, show_counts INTEGER, audit_tag_list VARCHAR, predict_tag_list VARCHAR, neihan_hot_url VARCHAR, neihan_hot_url_label VARCHAR, share_count INTEGER, ad_open_url VARCHAR, ad_display_info VARCHAR, ad_web_url VARCHAR, ad_download_url VARCHAR, ad_display_type INTEGER, ad_display_image_width INTEGER, ad_display_image_height INTEGER, ad_package_name VARCHAR, ad_source VARCHAR, ad_display_image VARCHAR, ad_type VARCHAR, ad_track_url VARCHAR, ad_hide_if_exists INTEGER, ad_author_name VARCHAR, ad_author_avatar_url VARCHAR, ad_label VARCHAR, ad_gif_image_url VARCHAR, ad_log_extra VARCHAR, ad_end_time INTEGER, ad_button_text VARCHAR, ad_phone_number VARCHAR, ad_show_style INTEGER, ad_dislike_reason VARCHAR  )");
        // The composite key lets one essay belong to many lists but only once per list, which the
        // update-then-insert in insertFeedListItems relies on.
        database.execSQL("CREATE TABLE list_item ( list_id INTEGER NOT NULL, list_item_id INTEGER NOT NULL, list_online_time INTEGER NOT NULL DEFAULT 0, list_display_time INTEGER NOT NULL DEFAULT 0, list_value_int INTEGER, list_value_str VARCHAR, list_catetory_name_visibility INTEGER, list_dongtai_user_id INTEGER, list_allow_dislike INTEGER, list_dislike_reason VARCHAR, list_quick_comment INTEGER, list_is_neihan_hot INTEGER, list_item_type INTEGER,  PRIMARY KEY (list_id, list_item_id)  )");
        database.execSQL("CREATE TABLE essay_list_info ( list_id INTEGER NOT NULL, last_position_group_id VARCHAR,  PRIMARY KEY (list_id)  )");
        // Matches listQuerySql's filter on list_id and its descending order on online time.
        database.execSQL("CREATE INDEX idx_time ON list_item (list_id, list_online_time DESC)");
        database.execSQL("CREATE TABLE activity_item ( id INTEGER PRIMARY KEY, title VARCHAR, content VARCHAR, category_id INTEGER, banner VARCHAR, share_url VARCHAR, creater_str VARCHAR, user_count VARCHAR, content_count INTEGER, status INTEGER, start_time INTEGER, end_time INTEGER  )");
        database.execSQL("CREATE TABLE item_action (item_id INTEGER NOT NULL, action INTEGER NOT NULL, timestamp INTEGER NOT NULL,  PRIMARY KEY (item_id, action) );");
        database.execSQL("CREATE INDEX idx_action_time ON item_action (timestamp)");
        database.execSQL("CREATE TABLE comment ( comment_id INTEGER NOT NULL, comment_group_id INTEGER NOT NULL, comment_content VARCHAR, comment_user_id INTEGER, comment_user_name VARCHAR, comment_user_avatar_url VARCHAR, comment_user_verified INTEGER, comment_digg_count INTEGER, comment_bury_count INTEGER, comment_user_digg INTEGER, comment_user_bury INTEGER, comment_create_time INTEGER, comment_online_time INTEGER, comment_display_time INTEGER, comment_status INTEGER,  PRIMARY KEY ( comment_id ) )");
        database.execSQL("CREATE INDEX idx_rank_comment_time ON comment (comment_online_time DESC)");
        database.execSQL("CREATE TABLE channel_info ( id INTEGER NOT NULL, tag VARCHAR, name VARCHAR, icon_url VARCHAR, post_rule_id INTEGER NOT NULL DEFAULT 1, report_rule_id INTEGER NOT NULL DEFAULT 1, place_holder VARCHAR, pre_set_text VARCHAR, is_subscribed INTEGER NOT NULL DEFAULT 0, is_discovery INTEGER NOT NULL DEFAULT 1, intro VARCHAR, topic VARCHAR, subscribe_count INTEGER, subscribe_time INTEGER, visible INTEGER, valid_flag INTEGER, small_icon VARCHAR, today_update_count INTEGER, total_essay_count INTEGER, is_recommend INTEGER, has_enter INTEGER, display_order INTEGER,  PRIMARY KEY (id) )");
        // This table has no primary key, so saveBanners deletes all rows before inserting.
        database.execSQL("CREATE TABLE scroll_banner_info ( id INTEGER NOT NULL, img_width INTEGER NOT NULL, img_height INTEGER NOT NULL, action VARCHAR, url VARCHAR, tip VARCHAR, url_list VARCHAR ) ");
        database.execSQL("CREATE TABLE pm ( id INTEGER NOT NULL, session_id INTEGER, content_type INTEGER NOT NULL DEFAULT 1, text VARCHAR, send_time INTEGER NOT NULL DEFAULT 0, modify_time INTEGER NOT NULL DEFAULT 0, status INTEGER, from_type INTEGER, from_id INTEGER, from_user_name VARCHAR, from_user_avatar VARCHAR, to_type INTEGER, to_id INTEGER, to_user_name VARCHAR, to_user_avatar VARCHAR, content VARCHAR,  PRIMARY KEY (id ) )");
        database.execSQL("CREATE TABLE pm_session ( pm_session_id INTEGER NOT NULL, pm_session_content VARCHAR, pm_session_time INTEGER NOT NULL DEFAULT 0, pm_session_user_name VARCHAR, pm_session_user_avatar VARCHAR, pm_session_new_msg_count INTEGER,  PRIMARY KEY (pm_session_id ) )");
        // This table has no primary key either; saveCategories replaces the whole table each time.
        database.execSQL("CREATE TABLE category_info( type INTEGER NOT NULL, name VARCHAR NOT NULL, list_id INTEGER, url VARCHAR, umeng_event VARCHAR, refresh_interval INTEGER  )");
      }
      catch (Exception e)
      {
        Logger.e("DBHelper", "create db exception: " + e);
      }
    }

    /**
     * Steps are cumulative and gated on oldVersion alone, so one call from any older version runs
     * every later step in order. Each step has its own try, so a failing statement, such as adding
     * a column that already exists, is logged and the next step still runs. Example: from 15 it
     * creates category_info, adds the essay_meta, list_item, pm content, comment and channel
     * columns through 21, and skips refresh_interval because the new category_info already has it.
     */
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
      if (oldVersion < 6)
      {
        try
        {
          database.execSQL("CREATE TABLE item_action (item_id INTEGER NOT NULL, action INTEGER NOT NULL, timestamp INTEGER NOT NULL,  PRIMARY KEY (item_id, action) );");
          database.execSQL("CREATE INDEX idx_action_time ON item_action (timestamp)");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v6 exception: " + e);
        }
      }
      // Below 8, essay_meta, list_item, essay_list_info and activity_item are created fresh with
      // every current column. That is why the later ALTER steps on these tables require an
      // oldVersion of at least 8: on this path they would add columns that already exist.
      if (oldVersion < 8)
      {
        try
        {
          database.execSQL("DROP INDEX IF EXISTS idx_recent");
          database.execSQL("DROP INDEX IF EXISTS idx_favor");
          database.execSQL("DROP INDEX IF EXISTS idx_id");
          database.execSQL("DROP TABLE IF EXISTS essay");
          database.execSQL("DROP TABLE IF EXISTS hot_list");
          database.execSQL("CREATE TABLE essay_meta ( item_id INTEGER PRIMARY KEY, tag VARCHAR, category_id INTEGER NOT NULL DEFAULT 0, level INTEGER NOT NULL DEFAULT 0, behot_time INTEGER, share_url VARCHAR, digg_count INTEGER, bury_count INTEGER, repin_count INTEGER, comment_count INTEGER , user_digg INTEGER, user_bury INTEGER, user_repin INTEGER, user_digg_time INTEGER, user_repin_time INTEGER, content TEXT, has_hot_comments INTEGER, label INTEGER, is_gif INTEGER, user VARCHAR, large_image VARCHAR, middle_image VARCHAR, stats_timestamp INTEGER NOT NULL DEFAULT 0, last_use_time INTEGER NOT NULL, activity_id INTEGER, activity_str VARCHAR, is_video INTEGER, video_url VARCHAR, can_share INTEGER NOT NULL DEFAULT 1, play_times INTEGER, video_duration INTEGER, video_360p VARCHAR, video_480p VARCHAR, video_720p VARCHAR, god_comments VARCHAR, is_anonymous INTEGER, category_name VARCHAR, is_multi_image INTEGER, thumb_image_list VARCHAR, large_image_list VARCHAR, is_staff INTEGER, show_counts INTEGER, audit_tag_list VARCHAR, predict_tag_list VARCHAR, neihan_hot_url VARCHAR, neihan_hot_url_label VARCHAR, share_count INTEGER, ad_open_url VARCHAR, ad_display_info VARCHAR, ad_web_url VARCHAR, ad_download_url VARCHAR, ad_display_type INTEGER, ad_display_image_width INTEGER, ad_display_image_height INTEGER, ad_package_name VARCHAR, ad_source VARCHAR, ad_display_image VARCHAR, ad_type VARCHAR, ad_track_url VARCHAR, ad_hide_if_exists INTEGER, ad_author_name VARCHAR, ad_author_avatar_url VARCHAR, ad_label VARCHAR, ad_gif_image_url VARCHAR, ad_log_extra VARCHAR, ad_end_time INTEGER, ad_button_text VARCHAR, ad_phone_number VARCHAR, ad_show_style INTEGER, ad_dislike_reason VARCHAR  )");
          database.execSQL("CREATE TABLE list_item ( list_id INTEGER NOT NULL, list_item_id INTEGER NOT NULL, list_online_time INTEGER NOT NULL DEFAULT 0, list_display_time INTEGER NOT NULL DEFAULT 0, list_value_int INTEGER, list_value_str VARCHAR, list_catetory_name_visibility INTEGER, list_dongtai_user_id INTEGER, list_allow_dislike INTEGER, list_dislike_reason VARCHAR, list_quick_comment INTEGER, list_is_neihan_hot INTEGER, list_item_type INTEGER,  PRIMARY KEY (list_id, list_item_id)  )");
          database.execSQL("CREATE TABLE essay_list_info ( list_id INTEGER NOT NULL, last_position_group_id VARCHAR,  PRIMARY KEY (list_id)  )");
          database.execSQL("CREATE INDEX idx_time ON list_item (list_id, list_online_time DESC)");
          database.execSQL("CREATE TABLE activity_item ( id INTEGER PRIMARY KEY, title VARCHAR, content VARCHAR, category_id INTEGER, banner VARCHAR, share_url VARCHAR, creater_str VARCHAR, user_count VARCHAR, content_count INTEGER, status INTEGER, start_time INTEGER, end_time INTEGER  )");
          database.execSQL("DROP TABLE IF EXISTS new_essay");
          database.execSQL("DROP TABLE IF EXISTS new_gallery");
          database.execSQL("DROP TABLE IF EXISTS tag_list");
          database.execSQL("DROP TABLE IF EXISTS date_list");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v8 exception: " + e);
        }
      }
      // Only files already at 8 get activity_item and the activity columns here, because the step
      // above created them for older files.
      if (oldVersion >= 8 && oldVersion < 9)
      {
        try
        {
          database.execSQL("CREATE TABLE activity_item ( id INTEGER PRIMARY KEY, title VARCHAR, content VARCHAR, category_id INTEGER, banner VARCHAR, share_url VARCHAR, creater_str VARCHAR, user_count VARCHAR, content_count INTEGER, status INTEGER, start_time INTEGER, end_time INTEGER  )");
          database.execSQL("ALTER TABLE essay_meta ADD activity_id INTEGER");
          database.execSQL("ALTER TABLE essay_meta ADD activity_str VARCHAR");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v9 exception: " + e);
        }
      }
      if (oldVersion >= 8 && oldVersion < 10)
      {
        try
        {
          database.execSQL("ALTER TABLE essay_meta ADD is_video INTEGER");
          database.execSQL("ALTER TABLE essay_meta ADD video_url VARCHAR");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v10 exception: " + e);
        }
      }
      // Below 10, comment and channel_info are created with all current columns, so the later
      // ALTERs on them are gated on at least 10.
      if (oldVersion < 10)
      {
        try
        {
          database.execSQL("CREATE TABLE comment ( comment_id INTEGER NOT NULL, comment_group_id INTEGER NOT NULL, comment_content VARCHAR, comment_user_id INTEGER, comment_user_name VARCHAR, comment_user_avatar_url VARCHAR, comment_user_verified INTEGER, comment_digg_count INTEGER, comment_bury_count INTEGER, comment_user_digg INTEGER, comment_user_bury INTEGER, comment_create_time INTEGER, comment_online_time INTEGER, comment_display_time INTEGER, comment_status INTEGER,  PRIMARY KEY ( comment_id ) )");
          database.execSQL("CREATE INDEX idx_rank_comment_time ON comment (comment_online_time DESC)");
          database.execSQL("CREATE TABLE channel_info ( id INTEGER NOT NULL, tag VARCHAR, name VARCHAR, icon_url VARCHAR, post_rule_id INTEGER NOT NULL DEFAULT 1, report_rule_id INTEGER NOT NULL DEFAULT 1, place_holder VARCHAR, pre_set_text VARCHAR, is_subscribed INTEGER NOT NULL DEFAULT 0, is_discovery INTEGER NOT NULL DEFAULT 1, intro VARCHAR, topic VARCHAR, subscribe_count INTEGER, subscribe_time INTEGER, visible INTEGER, valid_flag INTEGER, small_icon VARCHAR, today_update_count INTEGER, total_essay_count INTEGER, is_recommend INTEGER, has_enter INTEGER, display_order INTEGER,  PRIMARY KEY (id) )");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v10 exception: " + e);
        }
      }
      if (oldVersion < 11)
      {
        try
        {
          database.execSQL("CREATE TABLE scroll_banner_info ( id INTEGER NOT NULL, img_width INTEGER NOT NULL, img_height INTEGER NOT NULL, action VARCHAR, url VARCHAR, tip VARCHAR, url_list VARCHAR ) ");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v11 exception: " + e);
        }
      }
      // Adds the video columns for files already at 8 or later; below 8 they came with the new
      // essay_meta.
      if (oldVersion >= 8 && oldVersion < 11)
      {
        try
        {
          database.execSQL("ALTER TABLE essay_meta ADD can_share INTEGER NOT NULL DEFAULT 1");
          database.execSQL("ALTER TABLE essay_meta ADD play_times INTEGER");
          database.execSQL("ALTER TABLE essay_meta ADD video_duration INTEGER");
          database.execSQL("ALTER TABLE essay_meta ADD video_360p VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD video_480p VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD video_720p VARCHAR");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v11 exception: " + e);
        }
      }
      // Files at exactly 11 get can_share set to 1 on every row. From 8 to 10 the column was just
      // added with default 1, which fills existing rows, and below 8 the table is new.
      if (oldVersion >= 11 && oldVersion < 12)
      {
        try
        {
          database.execSQL("UPDATE essay_meta SET can_share =1");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v12 exception: " + e);
        }
      }
      // Below 13 both private message tables are created with all their columns, so the later
      // content column step is gated on at least 13.
      if (oldVersion < 13)
      {
        try
        {
          database.execSQL("CREATE TABLE pm ( id INTEGER NOT NULL, session_id INTEGER, content_type INTEGER NOT NULL DEFAULT 1, text VARCHAR, send_time INTEGER NOT NULL DEFAULT 0, modify_time INTEGER NOT NULL DEFAULT 0, status INTEGER, from_type INTEGER, from_id INTEGER, from_user_name VARCHAR, from_user_avatar VARCHAR, to_type INTEGER, to_id INTEGER, to_user_name VARCHAR, to_user_avatar VARCHAR, content VARCHAR,  PRIMARY KEY (id ) )");
          database.execSQL("CREATE TABLE pm_session ( pm_session_id INTEGER NOT NULL, pm_session_content VARCHAR, pm_session_time INTEGER NOT NULL DEFAULT 0, pm_session_user_name VARCHAR, pm_session_user_avatar VARCHAR, pm_session_new_msg_count INTEGER,  PRIMARY KEY (pm_session_id ) )");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v13 exception: " + e);
        }
      }
      // small_icon is added only to a channel_info that existed before this step; below 10 the
      // table was just created with it.
      if (oldVersion >= 10 && oldVersion < 14)
      {
        try
        {
          database.execSQL("ALTER TABLE channel_info ADD small_icon VARCHAR");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v14 exception: " + e);
        }
      }
      if (oldVersion >= 8 && oldVersion < 15)
      {
        try
        {
          database.execSQL("ALTER TABLE essay_meta ADD god_comments VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD is_anonymous INTEGER");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v15 exception: " + e);
        }
      }
      if (oldVersion >= 10 && oldVersion < 15)
      {
        try
        {
          database.execSQL("ALTER TABLE channel_info ADD today_update_count INTEGER");
          database.execSQL("ALTER TABLE channel_info ADD total_essay_count INTEGER");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v15 exception: " + e);
        }
      }
      if (oldVersion < 16)
      {
        try
        {
          database.execSQL("CREATE TABLE category_info( type INTEGER NOT NULL, name VARCHAR NOT NULL, list_id INTEGER, url VARCHAR, umeng_event VARCHAR, refresh_interval INTEGER  )");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v16 exception: " + e);
        }
      }
      // Adds columns to essay_meta and list_item, then deletes the rows of the list that
      // deleteRecommendItems targets and clears FollowFansManager. All of this shares one try, so
      // if any ALTER fails, the delete and the clear are skipped.
      if (oldVersion >= 8 && oldVersion < 16)
      {
        try
        {
          database.execSQL("ALTER TABLE essay_meta ADD category_name VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD is_multi_image INTEGER");
          database.execSQL("ALTER TABLE essay_meta ADD thumb_image_list VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD large_image_list VARCHAR");
          database.execSQL("ALTER TABLE list_item ADD list_catetory_name_visibility INTEGER");
          database.execSQL("ALTER TABLE list_item ADD list_dongtai_user_id INTEGER");
          database.delete("list_item", "list_item.list_id = ? ", new String[] { String.valueOf(AppData.combineId(3, 8)) });
          FollowFansManager.getInstance().clear();
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v16 exception: " + e);
        }
      }
      if (oldVersion >= 8 && oldVersion < 17)
      {
        try
        {
          database.execSQL("ALTER TABLE essay_meta ADD is_staff INTEGER");
          database.execSQL("ALTER TABLE essay_meta ADD show_counts INTEGER");
          database.execSQL("ALTER TABLE essay_meta ADD audit_tag_list VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD predict_tag_list VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD neihan_hot_url VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD neihan_hot_url_label VARCHAR");
          database.execSQL("ALTER TABLE list_item ADD list_allow_dislike INTEGER");
          database.execSQL("ALTER TABLE list_item ADD list_dislike_reason VARCHAR");
          database.execSQL("ALTER TABLE list_item ADD list_quick_comment INTEGER");
          database.execSQL("ALTER TABLE list_item ADD list_is_neihan_hot INTEGER");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v17 exception: " + e);
        }
      }
      // pm gets content only if it existed before; below 13 it was created with that column.
      if (oldVersion >= 13 && oldVersion < 17)
      {
        try
        {
          database.execSQL("ALTER TABLE pm ADD content VARCHAR");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v17 exception: " + e);
        }
      }
      if (oldVersion >= 8 && oldVersion < 18)
      {
        try
        {
          database.execSQL("ALTER TABLE essay_meta ADD share_count INTEGER");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v18 exception: " + e);
        }
      }
      if (oldVersion >= 10 && oldVersion < 18)
      {
        try
        {
          database.execSQL("ALTER TABLE comment ADD comment_status INTEGER");
          database.execSQL("ALTER TABLE channel_info ADD is_recommend INTEGER");
          database.execSQL("ALTER TABLE channel_info ADD has_enter INTEGER");
          database.execSQL("ALTER TABLE channel_info ADD display_order INTEGER");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v18 exception: " + e);
        }
      }
      if (oldVersion >= 8 && oldVersion < 19)
      {
        try
        {
          database.execSQL("ALTER TABLE essay_meta ADD ad_open_url VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD ad_display_info VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD ad_web_url VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD ad_download_url VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD ad_display_type INTEGER");
          database.execSQL("ALTER TABLE essay_meta ADD ad_display_image_width INTEGER");
          database.execSQL("ALTER TABLE essay_meta ADD ad_display_image_height INTEGER");
          database.execSQL("ALTER TABLE essay_meta ADD ad_package_name VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD ad_source VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD ad_display_image VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD ad_type VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD ad_track_url VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD ad_hide_if_exists INTEGER");
          database.execSQL("ALTER TABLE essay_meta ADD ad_author_name VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD ad_author_avatar_url VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD ad_label VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD ad_gif_image_url VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD ad_log_extra VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD ad_end_time INTEGER");
          database.execSQL("ALTER TABLE list_item ADD list_item_type INTEGER");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v19 exception: " + e);
        }
      }
      if (oldVersion >= 8 && oldVersion < 20)
      {
        try
        {
          database.execSQL("ALTER TABLE essay_meta ADD ad_button_text VARCHAR");
          database.execSQL("ALTER TABLE essay_meta ADD ad_phone_number VARCHAR");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v20 exception: " + e);
        }
      }
      // refresh_interval is added only where category_info already existed, from 16; below 16 it
      // was just created with the column.
      if (oldVersion >= 16 && oldVersion < 20)
      {
        try
        {
          database.execSQL("ALTER TABLE category_info ADD refresh_interval INTEGER");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v20 exception: " + e);
        }
      }
      if (oldVersion >= 8 && oldVersion < 21)
      {
        try
        {
          database.execSQL("ALTER TABLE essay_meta ADD ad_show_style INTEGER");
          database.execSQL("ALTER TABLE essay_meta ADD ad_dislike_reason VARCHAR");
        }
        catch (Exception e)
        {
          Logger.w("DBHelper", "upgrade to v21 exception: " + e);
        }
      }
    }
  }
}
