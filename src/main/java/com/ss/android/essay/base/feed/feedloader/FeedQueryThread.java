/*
 * Loads one page of feed items for a FeedQuery, first from the local EssayDatabase and, when that
 * yields nothing, from the server. Server entries are parsed into EssayItem objects by their
 * "type" field and stored back into the database per list type. The query is then filled with the
 * items, time bounds and paging flags. run() calls queryFeed on the query given to the constructor
 * and posts that same object to the handler with code 10 or 11, so the handler reads both the
 * results and errorCode from it. pageSize and pendingEssays are instance state written during a
 * call, so one instance should not run two queries at once.
 */
package com.ss.android.essay.base.feed.feedloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.ss.android.common.ApiUtils;
import com.ss.android.common.applog.AppLog;
import com.ss.android.common.util.BaseThread;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.UrlBuilder;
import com.ss.android.essay.base.activity.ActivityCache;
import com.ss.android.essay.base.activity.model.ActivityInfo;
import com.ss.android.essay.base.app.AppData;
import com.ss.android.essay.base.db.EssayDatabase;
import com.ss.android.essay.base.feed.data.AdEssay;
import com.ss.android.essay.base.feed.data.Essay;
import com.ss.android.essay.base.feed.data.EssayItem;
import com.ss.android.essay.base.feed.data.FeedItemExtra;
import com.ss.android.essay.base.feed.data.FeedPoll;
import com.ss.android.essay.base.feed.data.GroupEssay;
import com.ss.android.essay.base.feed.data.LiveRef;
import com.ss.android.essay.base.feed.data.MediaArticleEssay;
import com.ss.android.essay.base.nearby.NearbyParams;
import com.ss.android.essay.base.pm.manager.MessageManager;
import com.ss.android.essay.base.pm.model.PmEvent;
import com.ss.android.newmedia.ListDiffUtils;
import com.ss.android.sdk.ItemType;
import com.ss.android.sdk.app.SessionManager;
import com.ss.android.sdk.model.Comment;
import com.ss.android.ugc.live.core.app.api.JsonUtils;
import com.ss.android.ugc.live.core.chatroom.model.Room;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 加载
 * 
 *
 */
public class FeedQueryThread  extends BaseThread {
    
    /**
     * The application context is kept instead of the caller's, so the thread holds no reference to
     * a shorter-lived context such as an Activity.
     */
    private final Context appContext;
    private final Handler handler;
    private final FeedQuery query;
    /**
     * Assigned only on the local-data path; a network-only call leaves it at 0 or at the value set
     * by an earlier local load on this instance.
     */
    private int pageSize;
    
    /**
     * Poll items waiting to be spliced into the final list, keyed by the index each should take
     * there; created lazily and cleared after splicing.
     */
    private SparseArray<EssayItem> pendingEssays;

    public FeedQueryThread(final Context appContext, final Handler handler, final FeedQuery query) {
        this.appContext = appContext.getApplicationContext();
        this.handler = handler;
        this.query = query;
    }

    /**
     * Returns null for an empty body. While the reply's "message" equals "retry", it sleeps for
     * "delay" milliseconds (0 when absent) and repeats the same request recursively. getString
     * throws when a non-empty reply has no "message" key, and that exception reaches queryFeed's
     * catch.
     */
    private JSONObject requestJson(final String url) throws Throwable {
        final String data = NetworkUtils.executeGet(512000, url);
        JSONObject json = null;
        if (!StringUtils.isEmpty(data)) {
            json = new JSONObject(data);
            // the server asks to retry after the given delay
            if ("retry".equals(json.getString("message"))) {
                Thread.sleep(json.optInt("delay"));
                return requestJson(url);
            }
        }
        return json;
    }
    
    /**
     * Returns true with query.essays and the time bounds filled, or false with query.errorCode
     * set. Local data is tried first, and the server is contacted only when local loading is not
     * wanted or returns no rows.
     */
    public boolean queryFeed(FeedQuery query) {
        int error;
        try {
            final EssayDatabase db = EssayDatabase.getInstance(appContext);
            List<EssayItem> essays = null;
            
            boolean supportedType = AppData.isSpecialList(query.type);
            // Local rows are consulted only for initial or explicitly local loads, and only for
            // the list types AppData.isSpecialList accepts.
            boolean needLocalData = query.fromLocal || query.initial;
            
            //加载 本地数据
            if (needLocalData) {
                // For example, with a network and maxTime 0 a page is 50 rows and offline it is
                // 200; any positive maxTime forces 20 in either case.
                pageSize = NetworkUtils.isNetworkAvailable(appContext) ? 50 : 200;
                if (query.maxTime > 0) {
                    pageSize = 20;
                }
                if (supportedType) {
                    // Types 54 and 61 ask for query.count rows rather than pageSize, while
                    // fullPage below still compares against pageSize.
                    if (query.type == 54) {
                        essays = db.loadRecommendedEssays(query.recommendId, query.count);
                    }else if (query.type == 50 || query.type == 63) {
                        int key = query.getCategoryKey();
                        essays = db.queryFeedList(key, query.maxTime, pageSize);
                    }else if (query.type == 61) {
                        essays = db.queryFeedList(query.getFeedKey(), query.maxTime, query.count);
                        // For type 61 the stored activity is passed through ActivityCache, and the
                        // instance cache() returns becomes query.extra.
                        final ActivityInfo info = db.getActivity(query.getActivityId());
                        query.extra = ActivityCache.getInstance(appContext).cache(info);
                    }else if (query.type == 62) {
                        essays = db.queryCommentList(query.maxTime, pageSize);
                    }else if (query.type == 64) {
                        Logger.d("ExecuteTime", "thread " + Thread.currentThread().getId() + " db query start time " + String.valueOf(System.currentTimeMillis()));
                        essays = db.queryFeedList(query.contentType, query.maxTime, pageSize);
                        Logger.d("ExecuteTime", "thread " + Thread.currentThread().getId() + " db query finish time " + String.valueOf(System.currentTimeMillis()));
                    }
                }
            }
            // A non-empty local result ends the call here without any request; a null or empty
            // result falls through to the network path.
            if (essays != null && ! essays.isEmpty()) {
                // fullPage is true only when exactly pageSize rows came back, e.g. 50 rows on a
                // 50-row page.
                if (essays.size() == pageSize) {
                    query.fullPage = true;
                } else {
                    query.fullPage = false;
                }
                // The bounds are the online times of the first and last rows in the order the
                // database returned them.
                query.firstTime = essays.get(0).getOnlineTime();
                query.lastTime = essays.get(essays.size() - 1).getOnlineTime();
                
                String lastRead = null;
                int key;
                // Type 64 keys its last-read id by contentType, which is the same key its rows are
                // queried and stored under.
                if (query.type == 64) {
                    key = query.contentType;
                } else {
                    key = query.getCategoryKey();
                }
                lastRead = db.getLastReadGroupId(key);
                
                // restorePosition becomes the index of the row whose key equals the last-read id.
                // If none matches, including when lastRead is null, it keeps its previous value.
                int idx = 0;
                for (EssayItem tmp : essays) {
                    if (tmp.key.equals(lastRead)) {
                        query.restorePosition = idx;
                        break;
                    }
                    idx += 1;
                }
                if (Logger.debug()) {
                    Logger.d("EssayQueryThread", "query local data has more " + query.hasMore);
                }
                // On this path query.hasMore is not assigned; it keeps whatever value the query
                // already carried.
                query.local = true;
                query.essays = essays;
                return true;// 从本地载入
            }
            
            JSONObject json = null;
            final JSONArray data;
            String url = null;
            boolean needUserId = false;
            boolean isTopic = false;
            // Types 53, 55 and 57 set needUserId and then fall through to share the URL of 52, 54
            // and 56. Types 58, 59 and any unlisted type leave url null.
            switch (query.type) {
                case 50:
                    url = "http://api.essay.example/2/essay/zone/feed/";
                    if (query.categoryId > 0 && query.level > 0) {
                        url = "http://api.essay.example/neihan/stream/category/data/v2/";
                    }
                    break;
                case 51:
                    url = "http://api.essay.example/2/essay/zone/ugc/recent/";
                    break;
                case 53:
                    needUserId = true;
                    // falls through
                case 52:
                    url = "http://api.essay.example/2/essay/zone/user/posts/";
                    break;
                case 55:
                    needUserId = true;
                    // falls through
                case 54:
                    url = "http://api.essay.example/neihan/user/favorites/v2/";
                    break;
                case 57:
                    needUserId = true;
                    // falls through
                case 56:
                    url = "http://api.essay.example/2/essay/zone/user/comments/";
                    break;
                case 58:
                case 59:
                    break;
                case 60:
                    url = "http://api.essay.example/2/essay/zone/topic/";
                    break;
                case 61:
                    url = "http://api.essay.example/api/2/essay/zone/activity/feed/";
                    isTopic = true;
                    break;
                case 62:
                    url = "http://api.essay.example/api/2/essay/zone/god_comments/";
                    break;
                case 63:
                    url = SessionManager.DONGTAI_LIST_URL;
                    break;
                case 64:
                    url = "http://api.essay.example/neihan/stream/mix/v1/";
                    break;
                default:
                    break;
            }
            // With no endpoint the query fails with code 18 before any request is made, the same
            // code an invalid user id gets below.
            if (url == null) {
                query.errorCode = 18;
                return false;
            }
            final UrlBuilder builder = new UrlBuilder(url);
            builder.addIntParam("mpic",1);
            builder.addIntParam("webp",1);
            builder.addIntParam("essence",1);
            if (query.type >= 1000) {
                builder.addIntParam("list_id", query.type);
            }
            // Types that need a user id fail with code 18 unless query.id is positive, so no
            // request is sent with user_id 0.
            if (needUserId) {
                if (query.id > 0) {
                    builder.addLongParam("user_id", query.id);
                } else {
                    error = 18;
                    Logger.w("EssayQueryThread", "invalid user_id: " + query.id);
                    query.errorCode = error;
                    return false;
                }
            }
            
            // Type 51 sends category_id on its own; every other type sends category_id and level
            // only together, so a category with level 0 is dropped.
            if (query.categoryId >= 1) {
                if (query.type == 51) {
                    builder.addIntParam("category_id", query.categoryId);
                } else {
                    if (query.level >= 1) {
                        builder.addIntParam("category_id", query.categoryId);
                        builder.addIntParam("level", query.level);
                    }
                }
            }
            
            if (query.contentType != 0) {
                builder.addIntParam("content_type", query.contentType);
            }
            
            // The current message cursor is always sent; the reply's has_new_message flag below is
            // checked against it.
            builder.addLongParam("message_cursor", MessageManager.getInstance().getMessageCursor());
            if (query.nearby) {
                new NearbyParams().applyTo(builder);
            }
            // offset is sent only together with a non-empty topic.
            if (!StringUtils.isEmpty(query.topic)) {
                builder.addStringParam("topic", query.topic);
                builder.addIntParam("offset", query.offset);
            }
            
            // isTopic is set only for type 61, which reuses query.id as the activity_id.
            if (isTopic) {
                builder.addLongParam("activity_id", query.id);
                builder.addIntParam("order_type", query.orderType);
            }
            
            builder.addIntParam("count", query.count);
            // Zero or negative bounds are left out, so an initial load sends neither min_time nor
            // max_time.
            if (query.minTime > 0) {
                builder.addLongParam("min_time", query.minTime); 
            }
            if (query.maxTime > 0) {
                builder.addLongParam("max_time", query.maxTime);
            }
            builder.addIntParam("screen_width", ToastUtils.getScreenWidth(appContext));
            url = builder.build();
            // The common AppLog parameters are appended to the already built URL, after all
            // query-specific parameters.
            url = AppLog.addCommonParams(url,true);
            json = requestJson(url);
            // A null body or an unsuccessful reply gives error 17 through the else branch;
            // exceptions are handled by the catch instead.
            if (json != null && ApiUtils.isSuccess(json)) {
                // For type 51 the array and metadata are read from the top-level object; every
                // other type first unwraps the "data" object and then reads its "data" array.
                if (query.type != 51) {
                    json = json.getJSONObject("data");
                    if (query.type == 60) {
                        query.totalCount = json.optInt("total_count");
                        query.reviewCount = json.optInt("review_count");
                    }
                }
                // has_new_message makes this load post a PmEvent carrying the current message
                // cursor through MessageManager.
                if (ApiUtils.optBoolean(json, "has_new_message", false)) {
                    final MessageManager mmg = MessageManager.getInstance();
                    PmEvent event = new PmEvent();
                    event.type = 4;
                    event.msgCursor = mmg.getMessageCursor();
                    event.source = 60;
                    mmg.sendEvent(event);
                }
                
                data = json.getJSONArray("data");
                final JSONObject activity = json.optJSONObject("activity");
                long minTime = json.optLong("min_time");
                
                // Only type 63 copies the server's min_time back into the query, presumably as the
                // lower bound of the next request.
                if (query.type == 63) {
                    query.minTime = minTime;
                }

                long maxTime = json.optLong("max_time");
                boolean hasMore = ApiUtils.hasMore(json, true);
                String tip = json.optString("tip");
                // A returned activity is passed through ActivityCache, exposed as query.extra and
                // persisted, so a later local type-61 load finds it with db.getActivity.
                if (isTopic && activity != null) {
                    long actId = activity.optLong("id");
                    if (actId >= 0) {
                        final ActivityInfo info = new ActivityInfo(actId);
                        info.parseJson(activity);
                        final ActivityInfo retInfo = ActivityCache.getInstance(appContext).cache(info);
                        query.extra = retInfo;
                        db.saveActivity(retInfo);
                    }
                }
                
                final int len = data.length();
                JSONObject obj, extra;
                int type;
                long onlineTime, displayTime;
                // These track the range of positive online_time values only, taken before any
                // fallback to createTime; 0 means none was seen. For example, online times 300, 0
                // and 100 give max 300 and min 100, and the zero entry is ignored.
                long maxOnlineTime = 0, minOnlineTime = 0;
                final List<EssayItem> list = new ArrayList<EssayItem>();
                for (int i = 0; i < len; i++) {
                    obj = data.getJSONObject(i);
                    type = obj.optInt("type");
                    onlineTime = obj.optLong("online_time");
                    if (onlineTime > 0) {
                        if (maxOnlineTime > 0) {
                            maxOnlineTime = maxOnlineTime < onlineTime ? onlineTime : maxOnlineTime;
                        } else {
                            maxOnlineTime = onlineTime;
                        }
                        if (minOnlineTime > 0) {
                            minOnlineTime = minOnlineTime <= onlineTime ? minOnlineTime : onlineTime;
                        } else {
                            minOnlineTime = onlineTime;
                        }
                    }
                    displayTime = obj.optLong("display_time");
                    
                    // Group entries without a group object, with group_id 0 or less, or without a
                    // "type" field are skipped without error.
                    if (type == 1) {
                        // group item
                        extra = obj.optJSONObject("group");
                        JSONArray comments = obj.optJSONArray("comments");
                        if (extra != null) {
                            final long groupId = extra.optLong("group_id");
                            
                            if (groupId > 0) {
                                final int essayType = extra.optInt("type", -1);
                                if (essayType >= 0) {
                                    final int mediaType = extra.optInt("media_type", -1);
                                    Essay essay = null;
                                    // Only an article whose media_type is the simple-article value
                                    // becomes a MediaArticleEssay; every other group becomes a
                                    // plain Essay.
                                    if (essayType == ItemType.ARTICLE.getValue()
                                            && mediaType == Essay.MEDIA_TYPE.MEDIA_SIMPLE_ARTICLE.getValue()) {
                                        essay = new MediaArticleEssay(groupId);
                                    } else {
                                        essay = new Essay(groupId);
                                    }
                                    essay.parseJson(extra);
                                    if (comments != null) {
                                        essay.setGodComments(comments.toString());
                                    }

                                    final boolean categoryVisible = ApiUtils.optBoolean(extra, "category_visible", false);

                                    // For type 54 the essay is flagged as a favorite and takes the
                                    // entry's raw online_time, which may still be 0 because the
                                    // createTime fallback comes after.
                                    if (query.type == 54) {
                                        essay.isFavorite = true;
                                        essay.onlineTime = onlineTime;
                                    }
                                    // Fallback chain: a missing online_time takes the essay's
                                    // createTime, and a missing display_time takes the resulting
                                    // online time.
                                    if (onlineTime <= 0) {
                                        onlineTime = essay.createTime;
                                    }
                                    if (displayTime <= 0)
                                        displayTime = onlineTime;
                                    final String key = essay.getKey();
                                    final FeedItemExtra extraFeedItem = new FeedItemExtra();
                                    extraFeedItem.setOnlineTime(onlineTime);
                                    extraFeedItem.setDisplayTime(displayTime);
                                    extraFeedItem.setCategoryNameVisible(categoryVisible);
                                    // Review status and its description are copied only for type
                                    // 52, the status from the group and the description from the
                                    // entry itself.
                                    if (query.type == 52) {
                                        extraFeedItem.setStatus(extra.optInt("status"));
                                        extraFeedItem.setStatusDesc(obj.optString("status_desc"));
                                    }
                                    if (query.type == 63) {
                                        extraFeedItem.setGroupId(essay.groupId);
                                    }
                                    extraFeedItem.parseJson(extra);
                                    extraFeedItem.setItemType(1);
                                    final EssayItem item = new EssayItem(key, essay, extraFeedItem);
                                    list.add(item);
                                }
                            }
                        }
                    } else if (type == 2) {
                        // comment item
                        extra = obj.optJSONObject("comment");
                        // A comment entry is kept only when both its comment and a group with a
                        // positive group_id are present; the item is keyed by the comment id
                        // rather than the group key.
                        if (extra != null) {
                            final Comment comment = new Comment();
                            comment.parseJson(extra);
                            extra = obj.optJSONObject("group");
                            if (extra != null) {
                                final long groupId = extra.optLong("group_id");
                                if (groupId > 0) {
                                    comment.groupId = groupId;
                                    final Essay essay = new Essay(groupId);
                                    essay.parseJson(extra);
                                    if (onlineTime <= 0) {
                                        onlineTime = essay.createTime;
                                    }
                                    if (displayTime <= 0)
                                        displayTime = onlineTime;
                                    final long key = comment.id;
                                    final FeedItemExtra extraFeedItem = new FeedItemExtra();
                                    extraFeedItem.setOnlineTime(onlineTime);
                                    extraFeedItem.setDisplayTime(displayTime);
                                    final EssayItem item = new EssayItem(String.valueOf(key), essay, extraFeedItem, comment);
                                    list.add(item);
                                }
                                
                            }
                        }
                    } else if (type == 5) {
                        // ad item
                        extra = obj.getJSONObject("ad");
                        final long id = extra.optLong("id");
                        if (id >= 0) {
                            final AdEssay ad = new AdEssay(id);
                            ad.parseJson(extra);
                            final FeedItemExtra extraFeedItem = new FeedItemExtra();
                            extraFeedItem.setOnlineTime(onlineTime);
                            extraFeedItem.setDisplayTime(displayTime);
                            extraFeedItem.setItemType(2);
                            final EssayItem item = new EssayItem(String.valueOf(id), ad, extraFeedItem);
                            list.add(item);
                        }
                    } else if(type == 7){
                        // group essay item
                        extra = obj.optJSONObject("group");
                        if (extra != null) {
                            final long groupId = extra.optLong("group_id");
                            
                            if (groupId > 0) {
                                GroupEssay essay = new GroupEssay(groupId);
                                essay.parseJson(extra);
                                if (onlineTime <= 0) {
                                    onlineTime = essay.createTime;
                                }
                                if (displayTime <= 0)
                                    displayTime = onlineTime;
                                final String key = essay.getKey();
                                final FeedItemExtra extraFeedItem = new FeedItemExtra();
                                extraFeedItem.setOnlineTime(onlineTime);
                                extraFeedItem.setDisplayTime(displayTime);
                                final EssayItem item = new EssayItem(key, essay, extraFeedItem);
                                list.add(item);
                            }
                        }
                    } else if(type == 8) {
                        // live room item
                        extra = obj.optJSONObject("room");
                        // The room is converted through JsonUtils from the object's JSON text.
                        // Unlike the other entries, a missing online_time gets no createTime
                        // fallback here.
                        if (extra != null) {
                            LiveRef ref = new LiveRef();
                            Room room = JsonUtils.fromJson(extra.toString(), Room.class);
                            ref.setRefType(1);
                            ref.setPartType(LiveRef.PartType.MIX);
                            ref.setRoom(room);
                            final FeedItemExtra extraFeedItem = new FeedItemExtra();
                            extraFeedItem.setOnlineTime(onlineTime);
                            extraFeedItem.setDisplayTime(displayTime);
                            extraFeedItem.parseJson(extra);
                            ref.extra = extraFeedItem;
                            list.add(ref);
                        }
                    } else if (type == 9) {
                        // poll item, inserted at its position after the list is stored
                        FeedPoll poll = FeedPoll.fromJson(obj);
                        if (poll != null) {
                            final FeedItemExtra extraFeedItem = new FeedItemExtra();
                            extraFeedItem.setOnlineTime(onlineTime);
                            extraFeedItem.setDisplayTime(displayTime);
                            extraFeedItem.setPoll(true);
                            EssayItem pollItem = new EssayItem(9, "", poll, extraFeedItem);
                            if (pendingEssays == null) {
                                pendingEssays = new SparseArray();
                            }
                            pendingEssays.put(list.size() + pendingEssays.size(), pollItem);
                        }
                    }
                }
                // Types 50, 63 and 64 first delete the stored rows inside [minOnlineTime,
                // maxOnlineTime] and then insert, so a refetched range replaces its old rows
                // instead of duplicating them. Types not listed here are not stored at all.
                if (!list.isEmpty()) {
                    if (query.type == 54) {
                        db.cacheFeedItems(list);
                    } else if (query.type == 50 || query.type == 63) {
                        db.deleteListItemsInRange(query.getCategoryKey(), maxOnlineTime, minOnlineTime);
                        db.insertFeedListItems(list, query.getCategoryKey());
                    } else if (query.type == 61) {
                        db.insertFeedListItems(list, query.getFeedKey());
                    } else if (query.type == 62) {
                        db.insertCommentList(list);
                    } else if (query.type == 64) {
                        db.deleteListItemsInRange(query.contentType, maxOnlineTime, minOnlineTime);
                        db.insertFeedListItems(list, query.contentType);
                    }
                }
                
                List<EssayItem> finalList = list;
                // Type 54 returns the list reloaded from the database rather than the parsed one,
                // so polls are then spliced into that list.
                if (query.type == 54) {
                    finalList = db.loadRecommendedEssays(query.recommendId, query.count);
                }
                
                // Keys are visited in ascending order and already count earlier polls, so each
                // insert lands at its intended index. Continuing the example, inserting at 2 then
                // at 4 turns a, b, c into a, b, poll, c, poll. A key beyond the list size is
                // dropped.
                if (pendingEssays != null && pendingEssays.size() != 0) {
                    int n = pendingEssays.size();
                    int pos = 0;
                    for (int i = 0; i < n; i++) {
                        pos = pendingEssays.keyAt(i);
                        if (pos <= finalList.size()) {
                            finalList.add(pos, pendingEssays.valueAt(i));
                        }
                    }
                    pendingEssays.clear();
                }

                // The server bounds widen the page's range. For example, items online from 100 to
                // 300 with min_time 350 and max_time 80 give firstTime 350 and lastTime 80.
                if (minTime > maxOnlineTime) {
                    maxOnlineTime = minTime;
                }
                if (maxTime > 0 && maxTime < minOnlineTime) {
                    minOnlineTime = maxTime;
                }

                query.firstTime = maxOnlineTime;
                query.lastTime = minOnlineTime;
                query.local = false;
                query.essays = finalList;
                if (Logger.debug()) {
                    Logger.d("EssayQueryThread", "data has more ? " + hasMore);
                }
                query.hasMore = hasMore;
                query.tip = tip;
                if (finalList.isEmpty()) {
                    query.hasMore = false;// 无数据不提供后续分页
                }
                return true;
            } else {
                error = 17;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            error = ListDiffUtils.checkApiException(appContext, e);
        }
        
        query.errorCode = error;
        return false;
    }

    @Override
    public void run() {
        final long start = System.currentTimeMillis();
        Logger.d("ExecuteTime", "thread " + Thread.currentThread().getId() + " start time " + String.valueOf(start));
        // 10 on success, 11 on failure
        final int msgType = queryFeed(query) ? 10 : 11;
        // The query itself goes along as obj, so the handler reads the items, time bounds and
        // errorCode from it.
        Message msg = handler.obtainMessage(msgType);
        msg.obj = query;
        handler.sendMessage(msg);
    }
}
