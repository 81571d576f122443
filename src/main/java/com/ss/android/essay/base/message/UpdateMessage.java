/*
 * Notification item built from one JSON object by parse, which fills the inherited fields plus its
 * own comment, image list and display style. Missing string fields fall back to empty strings, and
 * the image-style checks return true only when at least one image was parsed.
 */
package com.ss.android.essay.base.message;

import com.ss.android.common.util.StringUtils;
import com.ss.android.newmedia.data.ImageInfo;
import com.ss.android.sdk.model.Comment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMessage
  extends BaseMessage
{
  public String content;
  private Comment comment;
  public long commentId;
  /**
   * Never null; filled only by parse.
   */
  private List<ImageInfo> images = new ArrayList();
  public long notifyId;
  private String replyComment;
  private String selfComment;
  /**
   * 1 selects the large-image style and 2 the grid; any other value leaves images shown normally.
   */
  private int showStyle;
  public int status = 0;
  
  public UpdateMessage(String id, int type, JSONObject json)
  {
    super(id, type, json);
  }
  
  /**
   * "update_id", "update_type" and "create_time" are read with get methods and throw JSONException
   * when absent; an empty id returns null instead of a message.
   */
  public static UpdateMessage parse(JSONObject json)
    throws JSONException
  {
    String updateId = json.getString("update_id");
    int type = json.getInt("update_type");
    if (StringUtils.isEmpty(updateId)) {
      return null;
    }
    UpdateMessage message = new UpdateMessage(updateId, type, json);
    message.notifyId = json.optLong("notify_id");
    message.createTime = json.getLong("create_time");
    message.updateDesc = json.optString("update_desc", "");
    message.userId = json.optLong("user_id");
    message.userScreenName = json.optString("user_screen_name", "");
    message.avatarUrl = json.optString("avatar_url", "");
    message.groupId = json.optLong("group_id");
    message.content = json.optString("content");
    // Unlike the other strings, text may remain null when the key is missing.
    message.text = json.optString("text", null);
    message.showStyle = json.optInt("show_style", 0);
    // A nested comment object wins; only without it is the top-level "comment_id" used.
    JSONObject commentJson = json.optJSONObject("comment");
    if (commentJson != null)
    {
      message.commentId = commentJson.optLong("id");
      Comment parsedComment = new Comment();
      parsedComment.parseJson(commentJson);
      message.comment = parsedComment;
    }
    else
    {
      message.commentId = json.optLong("comment_id");
    }
    message.images.clear();
    JSONArray imageList = json.optJSONArray("image_url_list");
    if (imageList != null)
    {
      for (int index = 0; index < imageList.length(); index++)
      {
        // Entries that ImageInfo.fromJson turns into null are dropped, so the list may be shorter
        // than the array.
        ImageInfo imageInfo = ImageInfo.fromJson(imageList.optJSONObject(index), false);
        if (imageInfo != null) {
          message.images.add(imageInfo);
        }
      }
    }
    message.selfComment = json.optString("self_comment", "");
    message.replyComment = json.optString("reply_comment", "");
    message.targetId = json.optLong("target_id");
    message.diggCount = json.optInt("digg_count");
    message.buryCount = json.optInt("bury_count");
    boolean userDigg = false;
    // Any positive number counts as true: 1 or 2 give true, while 0, a negative value or a missing
    // key give false.
    if (json.optInt("user_digg") > 0) {
      userDigg = true;
    }
    message.userDigg = userDigg;
    boolean userBury = false;
    if (json.optInt("user_bury") > 0) {
      userBury = true;
    }
    message.userBury = userBury;
    // Type 60 alone carries description, ugc, comment and point counts.
    if (type == 60)
    {
      message.description = json.optString("description", "");
      message.ugcCount = json.optInt("ugc_count", 0);
      message.commentCount = json.optInt("comment_count", 0);
      message.point = json.optInt("point", 0);
    }
    if (message.updateDesc == null) {
      message.updateDesc = "";
    }
    if (message.userScreenName == null) {
      message.userScreenName = "";
    }
    if (message.content == null) {
      message.content = "";
    }
    return message;
  }

  public boolean isType50()
  {
    return this.updateType == 50;
  }
  
  public boolean isType20()
  {
    return this.updateType == 20;
  }
  
  public boolean isType32()
  {
    return this.updateType == 32;
  }
  
  public boolean isType40()
  {
    return this.updateType == 40;
  }
  
  /**
   * Example: with images and showStyle 0 this is true, with showStyle 1 or 2 it is false, and with
   * no images it is false for every style.
   */
  public boolean hasNormalImages()
  {
    return (!this.images.isEmpty()) && (!isLargeImageStyle()) && (!isGridImageStyle());
  }
  
  public boolean isLargeImageStyle()
  {
    return (!this.images.isEmpty()) && (this.showStyle == 1);
  }
  
  public boolean isGridImageStyle()
  {
    return (!this.images.isEmpty()) && (this.showStyle == 2);
  }
  
  /**
   * Returns null when the message has no images.
   */
  public ImageInfo getFirstImage()
  {
    if (!this.images.isEmpty()) {
      return this.images.get(0);
    }
    return null;
  }
  
  public String getSelfComment()
  {
    return this.selfComment;
  }
  
  public String getReplyComment()
  {
    return this.replyComment;
  }
  
  public Comment getComment()
  {
    return this.comment;
  }
}
