/*
 * Runs a forum post screen on top of an Activity. It looks up the screen's views, builds a popup
 * menu for collecting, sharing and switching between day and night colours, and sends post and
 * comment requests through MyNetWork using the supplied Handler. Replies come back on that Handler
 * under the tags "getContentData" and "getCommentData". The JSON they carry is turned by
 * BindContentData, ContentViewList, CommentDataList and CommentViewList into flat lists of row
 * maps keyed by "viewType". State shared across calls is myContentDataMap, the two image lists,
 * isCollected and the global MyApp.myViewMode, which SetViewMode flips and stores in the database.
 */
package com.talrilia.bbs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrilia.app.MyApp;
import com.talrilia.app.MyApplication;
import com.talrilia.app.MyDB;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.mobile.BBSPostCommentActivity;
import com.talrilia.mobile.MyShareActivity;
import com.talrilia.mobile.R;
import com.talrilia.mobile.UserLoginActivity;
import com.talrilia.user.MyUser;
import com.talrilia.user.MyUserCollects;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the menu layout inflated with a null parent in the constructor. That
 * view becomes the content of a PopupWindow, so there is no parent to pass.
 */
@SuppressLint("InflateParams")
public class MyBBSPost
{
	private String myPostId; // 帖子ID
	/**
	 * Stays empty until BindContentData has read the whole post; the collect and share menu items
	 * check isEmpty() to refuse work before the post has loaded.
	 */
	public Map<String,Object> myContentDataMap = new HashMap<String,Object>(); // 帖子内容数据Map
	/**
	 * Each entry holds "viewPosition", the row index of the image inside the list ContentViewList
	 * returned, and "imgUrl". ContentShareImgMap scans these in order. Entries are appended on
	 * every ContentViewList call and are never removed here.
	 */
	public List<Map<String,Object>> myContentImgList = new ArrayList<Map<String,Object>>(); // 正文图片集合
	/**
	 * Sent as the page size of every comment request; it goes to the server as the string "10",
	 * not a number.
	 */
	private String myCommentCount = "10"; // 评论条数
	/**
	 * Gathers the images of every comment bound so far, across all pages, as maps with
	 * "commentId", "viewPosition" and "imgUrl". CommentImgList filters this list by comment ID.
	 */
	public List<Map<String,Object>> myCommentImgTotalList = new ArrayList<Map<String,Object>>(); // 评论图片总量集合
	/**
	 * Starts false, so the first SetViewMode call draws the uncollected icon. BindContentData sets
	 * it from the server reply, and it decides whether the collect item calls Collect or
	 * UnCollect.
	 */
	public boolean isCollected; // 是否已收藏
	
	private Context myContext;
	/**
	 * Receives every network reply and the "clickMenuBtn"/"light" menu message; this class never
	 * handles messages itself.
	 */
	private Handler myHandler;
	
	private LinearLayout myMainLayout;
	private TextView myActionBarTitleTxt;
	private ImageView myActionBarMenuImg;
	private LinearLayout myActionBarLayout;
	private View myDivider1;
	private PullToRefreshListView myPtrView;
	private ProgressBar myProgressBar;
	private View myDivider2;
	private TextView myBottomBarCommentHintTxt;
	private RelativeLayout myBottomBarCommentLayout;
	private TextView myBottomBarHintTxt;
	private LinearLayout myBottomBarLayout;
	private LinearLayout myMenuLayout;
	private ImageView myMenuCollectImg;
	private TextView myMenuCollectTxt;
	private LinearLayout myMenuCollectLayout;
	private View myMenuDivider1;
	private ImageView myMenuShareImg;
	private TextView myMenuShareTxt;
	private LinearLayout myMenuShareLayout;
	private View myMenuDivider2;
	private ImageView myMenuLightImg;
	private TextView myMenuLightTxt;
	private LinearLayout myMenuLightLayout;
	
	/**
	 * Created lazily by ClickMenuBtn. The menu item listeners dismiss it and rely on it already
	 * existing, which holds because those items can only be tapped while the popup is showing.
	 */
	private PopupWindow myPopupWindowMenu;
	/**
	 * Computed once, when the popup is first created, and reused for every later show.
	 */
	private int myMenuXOffset;
	private int myMenuYOffset;
	
	// 构造函数
	public MyBBSPost(Context context, Handler boardHandler, String plateName, String postId)
	{
		this.myContext = context;
		this.myHandler = boardHandler;
		this.myPostId = postId;
		
		// The context must be an Activity whose content view already contains these IDs: the cast
		// fails otherwise, and a missing view makes findViewById return null.
		Activity activity = (Activity)myContext;
		this.myMainLayout = (LinearLayout)activity.findViewById(R.id.bbs$post_main_layout);
		this.myActionBarTitleTxt = (TextView)activity.findViewById(R.id.wstx_actionbar_title);
		this.myActionBarTitleTxt.setText(plateName);
		this.myActionBarMenuImg = (ImageView)activity.findViewById(R.id.wstx_actionbar_menu);
		this.myActionBarLayout = (LinearLayout)activity.findViewById(R.id.wstx_actionbar_layout);
		this.myDivider1 = activity.findViewById(R.id.bbs$post_divider1);
		this.myPtrView = (PullToRefreshListView)activity.findViewById(R.id.bbs$post_ptrview);
		this.myProgressBar = (ProgressBar)activity.findViewById(R.id.bbs$post_progressbar);
		this.myDivider2 = activity.findViewById(R.id.bbs$post_divider2);
		this.myBottomBarCommentHintTxt = (TextView)activity.findViewById(R.id.bbs$post_bottombar_comment_hint_txt);
		this.myBottomBarCommentLayout = (RelativeLayout)activity.findViewById(R.id.bbs$post_bottombar_comment_layout);
		this.myBottomBarHintTxt = (TextView)activity.findViewById(R.id.bbs$post_bottombar_hint_txt);
		this.myBottomBarLayout = (LinearLayout)activity.findViewById(R.id.bbs$post_bottombar_layout);
		
		// The menu is inflated once and kept for the object's lifetime. SetViewMode recolours it
		// even while it is not on screen, so it already has the right theme when first shown.
		this.myMenuLayout = (LinearLayout)LayoutInflater.from(myContext).inflate(R.layout.wstx_bbs_post_menu, null);
		this.myMenuCollectImg = (ImageView)this.myMenuLayout.findViewById(R.id.wstx_bbs$post_menu_collect_img);
		this.myMenuCollectTxt = (TextView)this.myMenuLayout.findViewById(R.id.wstx_bbs$post_menu_collect_txt);
		this.myMenuCollectLayout = (LinearLayout)this.myMenuLayout.findViewById(R.id.wstx_bbs$post_menu_collect_layout);
		// Collect toggle: asks for login first, otherwise starts the collect or uncollect request
		// for this post under the type "post".
		this.myMenuCollectLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// Refused while a refresh or request is running; the popup is still dismissed
				// below either way.
				if(IsCanClick())
				{
					// An empty map means the post has not loaded, or its parsing failed and the
					// map was cleared, so the post ID may not exist on the server yet.
					if(!myContentDataMap.isEmpty())
					{
						if(!MyUser.isLogined)
						{
							// Login is started for a result with request code 0, so the Activity
							// can react when the user returns.
							Intent intent = new Intent(myContext, UserLoginActivity.class);
							((Activity)myContext).startActivityForResult(intent, 0);
						}
						else
						{
							// The progress bar stays visible until FinishRequest hides it. Until
							// then IsCanClick refuses every further menu tap, which stops a second
							// collect request while one is pending.
							myProgressBar.setVisibility(View.VISIBLE);
							if(!isCollected)
								new MyUserCollects().Collect(myContext, myHandler, myPostId, "post");
							else
								new MyUserCollects().UnCollect(myContext, myHandler, myPostId, "post");
						}
					}
					else
						FinishRequest("请先获取帖子内容");
				}
				
				myPopupWindowMenu.dismiss();
			}
		});
		this.myMenuDivider1 = this.myMenuLayout.findViewById(R.id.wstx_bbs$post_menu_divider1);
		this.myMenuShareImg = (ImageView)this.myMenuLayout.findViewById(R.id.wstx_bbs$post_menu_share_img);
		this.myMenuShareTxt = (TextView)this.myMenuLayout.findViewById(R.id.wstx_bbs$post_menu_share_txt);
		this.myMenuShareLayout = (LinearLayout)this.myMenuLayout.findViewById(R.id.wstx_bbs$post_menu_share_layout);
		// Share: opens MyShareActivity with the post's title, digest and web address, plus one
		// already-cached body image if there is one.
		this.myMenuShareLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if(IsCanClick())
				{
					if(!myContentDataMap.isEmpty())
					{
						// imgUrl and imgFilePath are empty strings when no body image has a cached
						// file, so the share screen always receives both keys.
						Map<String,Object> shareImgMap = ContentShareImgMap();
						Bundle bundle = new Bundle();
						// A non-empty map holds every key BindContentData writes, because a failed
						// parse clears it, so these get(...).toString() calls find their values.
						bundle.putString("title", myContentDataMap.get("title").toString());
						bundle.putString("description", myContentDataMap.get("digest").toString());
						bundle.putString("imgUrl", shareImgMap.get("imgUrl").toString());
						bundle.putString("imgFilePath", shareImgMap.get("imgFilePath").toString());
						bundle.putString("webUrl", myContentDataMap.get("address").toString());
						
						Intent intent = new Intent(myContext, MyShareActivity.class);
						intent.putExtras(bundle);
						((Activity)myContext).startActivity(intent);
						((Activity)myContext).overridePendingTransition(R.anim.share_in_bottom, R.anim.share_out_bottom);
					}
					else
						FinishRequest("请先获取帖子内容");
				}
				
				myPopupWindowMenu.dismiss();
			}
		});
		this.myMenuDivider2 = this.myMenuLayout.findViewById(R.id.wstx_bbs$post_menu_divider2);
		this.myMenuLightImg = (ImageView)this.myMenuLayout.findViewById(R.id.wstx_bbs$post_menu_light_img);
		this.myMenuLightTxt = (TextView)this.myMenuLayout.findViewById(R.id.wstx_bbs$post_menu_light_txt);
		this.myMenuLightLayout = (LinearLayout)this.myMenuLayout.findViewById(R.id.wstx_bbs$post_menu_light_layout);
		// Day/night switch: only posts a "clickMenuBtn" message with "light" to the Handler. The
		// actual switch happens wherever that message is handled, not here.
		this.myMenuLightLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if(IsCanClick())
					new MyMsg().SendMessage(myHandler, "clickMenuBtn", "light", null);
				
				myPopupWindowMenu.dismiss();
			}
		});

		// "init" skips the branch that repaints visible list rows, so a null list is accepted. It
		// only colours the fixed views and the menu according to the current MyApp.myViewMode.
		SetViewMode("init", null);
	}
	
	// 获取帖子内容数据
	public void GetContentData()
	{
		// Sends only the post ID. The reply is delivered to myHandler under "getContentData" for
		// the handler to pass on to BindContentData.
		try
		{
			JSONObject jsonRequest = new JSONObject();

			jsonRequest.put("postId", myPostId);
			
			new MyNetWork().SendRequest(myContext, myHandler, "getContentData", "bbs", "GetPostInfo", jsonRequest);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	// 绑定内容数据
	public void BindContentData(JSONObject jsonData)
	{
		try
		{
			// If a key is missing, parsing stops at that key, the map is emptied again and the load
			// ends with the data-load message, so nothing reads a partial map.
			myContentDataMap.put("title", jsonData.getString("postTitle"));
			myContentDataMap.put("digest", jsonData.getString("postDigest"));
			myContentDataMap.put("authorIconUrl", jsonData.getString("postAuthorIconUrl"));
			myContentDataMap.put("authorName", jsonData.getString("postAuthor"));
			myContentDataMap.put("authorLevel", jsonData.getString("postAuthorLevelName"));
			myContentDataMap.put("content", jsonData.getString("postBody"));
			myContentDataMap.put("readCount", jsonData.getString("postReadCount"));
			myContentDataMap.put("commentCount", jsonData.getString("postCommentCount"));
			myContentDataMap.put("updateDate", jsonData.getString("postUpdateDate"));
			myContentDataMap.put("createdDate", jsonData.getString("postCreatedDate"));
			myContentDataMap.put("address", jsonData.getString("postAddress"));
			myContentDataMap.put("isCollected", jsonData.getBoolean("isPostCollected"));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			myContentDataMap.clear();
			FinishRequest(MyMsg.Err_DataLoad);
			return;
		}
		
		// Taken from the map rather than the JSON, because it is only reached after every key
		// above has been stored.
		this.isCollected = (Boolean)this.myContentDataMap.get("isCollected");
		// Passing false refreshes the menu icon and text without a toast and without touching the
		// progress bar.
		UpdateCollectBtnStatus(false);
		
		// Shows the comment count followed by "评", for example "12评" when postCommentCount is
		// "12".
		this.myBottomBarHintTxt.setText(this.myContentDataMap.get("commentCount").toString() + "评");
	}
	
	// 绑定帖子内容视图数据列表
	public List<Map<String,Object>> ContentViewList(Map<String,Object> contentDataMap)
	{
		// Builds rows in a fixed order: one head row, then one row per text or image piece of the
		// body, then one foot row. Example: a body of text, image, text gives contentHead(0),
		// contentDiv(1), contentImg(2), contentDiv(3), contentFoot(4), and records viewPosition 2
		// for the image.
		List<Map<String,Object>> contentViewList = new ArrayList<Map<String,Object>>();
		
		// The map must hold title, createdDate, readCount, commentCount, authorIconUrl,
		// authorName, authorLevel, content and updateDate; a missing key throws
		// NullPointerException at toString.
		contentViewList.add(ContentHeadMap(contentDataMap.get("title").toString(),
				contentDataMap.get("createdDate").toString(),
				contentDataMap.get("readCount").toString(),
				contentDataMap.get("commentCount").toString(),
				contentDataMap.get("authorIconUrl").toString(),
				contentDataMap.get("authorName").toString(),
				contentDataMap.get("authorLevel").toString()));
		// The body is converted with DBCConvertToSBC first, then split by ContentList into pieces
		// carrying a "type" key. Only "div" and "img" pieces become rows; any other type is
		// skipped.
		List<Map<String,Object>> contentList = new MyFunctions().ContentList(new MyFunctions().DBCConvertToSBC(contentDataMap.get("content").toString()));
		for(int i = 0; i < contentList.size(); i++)
		{
			Map<String,Object> contentMap = contentList.get(i);
			String contentType = contentMap.get("type").toString();
			if(contentType.equals("div"))
				contentViewList.add(ContentDivMap(contentMap));
			else if(contentType.equals("img"))
			{
				contentViewList.add(ContentImgMap(contentMap));
				
				Map<String,Object> imgMap = new HashMap<String,Object>();
				// size() - 1 is read after the add, so it is the index of the image row just
				// appended. Because the head row is always first, body images start at index 1 or
				// later.
				imgMap.put("viewPosition", contentViewList.size() - 1); // 图片在listview中的视图位置
				imgMap.put("imgUrl", contentMap.get("url").toString());
				this.myContentImgList.add(imgMap);
			}
		}
		// The foot row is always last, so the list is never shorter than two rows, even for an
		// empty body.
		contentViewList.add(ContentFootMap(contentDataMap.get("updateDate").toString()));
		
		return contentViewList;
	}
	private Map<String,Object> ContentHeadMap(String title, String date, String readCount, String commentCount, String authorIconUrl, String authorName, String authorLevel)
	{
		Map<String,Object> contentHeadMap = new HashMap<String,Object>();
		
		contentHeadMap.put("viewType", "contentHead");
		contentHeadMap.put("title", title);
		contentHeadMap.put("date", date);
		contentHeadMap.put("readCount", readCount);
		contentHeadMap.put("commentCount", commentCount);
		contentHeadMap.put("authorIconUrl", authorIconUrl);
		contentHeadMap.put("authorName", authorName);
		contentHeadMap.put("authorLevel", authorLevel);
		// The head row always carries the floor label "楼主", which the comment head rows replace
		// with their own floor value.
		contentHeadMap.put("floor", "楼主");
		
		return contentHeadMap;
	}
	private Map<String,Object> ContentDivMap(Map<String,Object> dataMap)
	{
		Map<String,Object> contentDivMap = new HashMap<String,Object>();
		
		contentDivMap.put("viewType", "contentDiv");
		contentDivMap.put("content", dataMap.get("content").toString());
		
		return contentDivMap;
	}
	private Map<String,Object> ContentImgMap(Map<String,Object> dataMap)
	{
		Map<String,Object> contentImgMap = new HashMap<String,Object>();
		
		contentImgMap.put("viewType", "contentImg");
		contentImgMap.put("url", dataMap.get("url").toString());
		
		return contentImgMap;
	}
	private Map<String,Object> ContentFootMap(String updateDate)
	{
		Map<String,Object> contentFootMap = new HashMap<String,Object>();
		
		contentFootMap.put("viewType", "contentFoot");
		contentFootMap.put("updateDate", updateDate);
		
		return contentFootMap;
	}
	private Map<String,Object> ContentShareImgMap()
	{
		// Both keys start as empty strings, so callers can call toString() on them even when no
		// image qualifies.
		Map<String,Object> contentShareImgMap = new HashMap<String,Object>();
		
		contentShareImgMap.put("imgUrl", "");
		contentShareImgMap.put("imgFilePath", "");
		
		// Picks the first body image, in list order, whose file returned by
		// MyApplication.ImageFile exists. Images not yet saved to that path are skipped.
		for(Map<String,Object> contentImgMap : this.myContentImgList)
		{
			String imgUrl = contentImgMap.get("imgUrl").toString();
			File imgFile = new MyApplication().ImageFile(imgUrl);
			if(imgFile.exists())
			{
				contentShareImgMap.put("imgUrl", imgUrl);
				contentShareImgMap.put("imgFilePath", imgFile.getAbsolutePath());
				break;
			}
		}
		
		return contentShareImgMap;
	}
	
	// 获取评论数据
	public void GetCommentData(String pagingFlagId)
	{
		// pagingFlagId is passed through unchanged for the server's paging. The reply arrives on
		// myHandler under "getCommentData".
		try
		{
			JSONObject jsonRequest = new JSONObject();

			jsonRequest.put("postId", this.myPostId);			
			jsonRequest.put("pagingFlagId", pagingFlagId);
			jsonRequest.put("commentCount", this.myCommentCount);
			
			new MyNetWork().SendRequest(myContext, myHandler, "getCommentData", "bbs", "GetPostComment", jsonRequest);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	// 评论数据列表
	public List<Map<String,Object>> CommentDataList(JSONObject jsonData)
	{
		// Copies eight string fields from each element of "comments". A missing "comments" array
		// gives an empty list.
		List<Map<String,Object>> commentDataList = new ArrayList<Map<String,Object>>();
		
		try
		{
			JSONArray jsonComments = jsonData.getJSONArray("comments");
			for(int i = 0; i < jsonComments.length(); i++)
			{
				Map<String,Object> commentMap = new HashMap<String,Object>();
				// If any element lacks a field, the exception stops the loop. The list then keeps
				// only the comments completed before that element, and the final return hands back
				// that partial list.
				commentMap.put("id", jsonComments.getJSONObject(i).getString("commentId"));
				commentMap.put("commenterId", jsonComments.getJSONObject(i).getString("commenterId"));
				commentMap.put("commenterIconUrl", jsonComments.getJSONObject(i).getString("commenterIconUrl"));
				commentMap.put("commenterName", jsonComments.getJSONObject(i).getString("commenterNickName"));
				commentMap.put("commenterLevel", jsonComments.getJSONObject(i).getString("commenterLevelName"));
				commentMap.put("content", jsonComments.getJSONObject(i).getString("commentContent"));
				commentMap.put("date", jsonComments.getJSONObject(i).getString("commentDate"));
				commentMap.put("from", jsonComments.getJSONObject(i).getString("commentFrom"));
				
				commentDataList.add(commentMap);
			}
			
			return commentDataList;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		return commentDataList;
	}
	
	// 绑定评论视图数据列表
	public List<Map<String,Object>> CommentViewList(List<Map<String,Object>> commentDataList)
	{
		// Each input map must carry commenterIconUrl, commenterName, commenterLevel, floor,
		// content, id, date and from; a missing key throws NullPointerException. Every comment
		// becomes a commentHead row, one row per div, img or quote piece, and a commentFoot row.
		List<Map<String,Object>> commentViewList = new ArrayList<Map<String,Object>>();
		
		for(Map<String,Object> commentMap : commentDataList)
		{
			// Holds the first text piece of the comment. The foot row carries it so a reply can
			// quote this comment; it stays empty when the comment has no text piece.
			String quoteContent = "";
			commentViewList.add(CommentHeadMap(commentMap.get("commenterIconUrl").toString(),
					commentMap.get("commenterName").toString(),
					commentMap.get("commenterLevel").toString(),
					commentMap.get("floor").toString()));
			
			// Split the same way as the post body. Unlike the body, "quote" pieces here also
			// produce rows.
			List<Map<String,Object>> contentList = new MyFunctions().ContentList(new MyFunctions().DBCConvertToSBC(commentMap.get("content").toString()));
			for(int i = 0; i < contentList.size(); i++)
			{
				Map<String,Object> contentMap = contentList.get(i);
				String contentType = contentMap.get("type").toString();
				if(contentType.equals("div"))
				{
					// Only the first div is kept, so later text pieces do not overwrite the quote.
					if(quoteContent.equals(""))
						quoteContent = contentMap.get("content").toString();
					commentViewList.add(CommentDivMap(contentMap));
				}
				else if(contentType.equals("img"))
				{
					// viewPosition is the piece index plus one, counting every piece including
					// skipped or quote ones. For example, pieces [quote, div, img] give the image
					// viewPosition 3, which is its row offset after the comment's head row.
					commentViewList.add(CommentImgMap(i + 1, commentMap.get("id").toString(), contentMap)); // 图片在该评论中的视图位置
					
					Map<String,Object> imgMap = new HashMap<String,Object>();
					imgMap.put("commentId", commentMap.get("id").toString());
					imgMap.put("viewPosition", i + 1); // 图片在该评论中的视图位置
					imgMap.put("imgUrl", contentMap.get("url").toString());
					// Appended across pages without de-duplication, so binding the same comment
					// twice records its images twice.
					this.myCommentImgTotalList.add(imgMap);
				}
				else if(contentType.equals("quote"))
					commentViewList.add(CommentQuoteMap(contentMap));
			}
			// The comment ID is stored as quoteId, so a reply started from this foot refers to the
			// comment it belongs to.
			commentViewList.add(CommentFootMap(commentMap.get("date").toString(),
					commentMap.get("from").toString(),
					commentMap.get("id").toString(),
					quoteContent));
		}
		
		return commentViewList;
	}
	private Map<String,Object> CommentHeadMap(String commenterIconUrl, String commenterName, String commenterLevel, String floor)
	{
		Map<String,Object> commentHeadMap = new HashMap<String,Object>();
		
		commentHeadMap.put("viewType", "commentHead");
		commentHeadMap.put("commenterIconUrl", commenterIconUrl);
		commentHeadMap.put("commenterName", commenterName);
		commentHeadMap.put("commenterLevel", commenterLevel);
		commentHeadMap.put("floor", floor);
		
		return commentHeadMap;
	}
	/**
	 * The piece must contain "creatorName" and "content"; either one missing throws
	 * NullPointerException.
	 */
	private Map<String,Object> CommentQuoteMap(Map<String,Object> dataMap)
	{
		Map<String,Object> commentQuoteMap = new HashMap<String,Object>();
		
		commentQuoteMap.put("viewType", "commentQuote");
		commentQuoteMap.put("creatorName", dataMap.get("creatorName").toString());
		commentQuoteMap.put("content", dataMap.get("content").toString());
		
		return commentQuoteMap;
	}
	private Map<String,Object> CommentDivMap(Map<String,Object> dataMap)
	{
		Map<String,Object> commentDivMap = new HashMap<String,Object>();
		
		commentDivMap.put("viewType", "commentDiv");
		commentDivMap.put("content", dataMap.get("content").toString());
		
		return commentDivMap;
	}
	/**
	 * The comment ID and viewPosition together let a tapped image be matched to its entry in
	 * myCommentImgTotalList.
	 */
	private Map<String,Object> CommentImgMap(int viewPosition, String commentId, Map<String,Object> dataMap)
	{
		Map<String,Object> commentImgMap = new HashMap<String,Object>();
		
		commentImgMap.put("viewType", "commentImg");
		commentImgMap.put("viewPosition", viewPosition);
		commentImgMap.put("commentId", commentId);
		commentImgMap.put("url", dataMap.get("url").toString());
		
		return commentImgMap;
	}
	private Map<String,Object> CommentFootMap(String date, String from, String quoteId, String quoteContent)
	{
		String strFrom = from;
		// An empty device name leaves only the date. Otherwise the name is wrapped, so date "D"
		// and from "X" give "D【来自于X设备】".
		if(!strFrom.equals(""))
			strFrom = "【来自于" + strFrom + "设备】";
		
		Map<String,Object> commentFootMap = new HashMap<String,Object>();
		
		commentFootMap.put("viewType", "commentFoot");
		commentFootMap.put("info", date + strFrom);
		commentFootMap.put("quoteId", quoteId);
		commentFootMap.put("quoteContent", quoteContent);
		
		return commentFootMap;
	}
	
	// 获取评论中的图片列表（根据评论ID）
	public List<Map<String,Object>> CommentImgList(String commentId)
	{
		// Linear scan of every comment image bound so far. Entries keep their insertion order, so
		// the result is in the order CommentViewList met the images.
		List<Map<String,Object>> commentImgList = new ArrayList<Map<String,Object>>();
		
		for(Map<String,Object> imgMap : this.myCommentImgTotalList)
		{
			// Entries are compared as strings, so the ID passed in must be in the same text form
			// as "commentId".
			if(commentId.equals(imgMap.get("commentId").toString()))
				commentImgList.add(imgMap);
		}
		
		return commentImgList;
	}
	
	// 设置视图模式
	public void SetViewMode(String type, List<Map<String,Object>> viewList)
	{
		// "change" flips the mode, saves it, repaints the rows currently on screen and shows a
		// toast. Any other type only applies the current mode to the fixed views and the menu.
		if(type.equals("change")) // 改变视图
		{
			// Any value other than "day" counts as night, so an unexpected stored value switches
			// to "day".
			MyApp.myViewMode = (MyApp.myViewMode.equals("day")) ? "night" : "day";
			
			SQLiteDatabase db = new MyDB(this.myContext).getWritableDatabase();
			ContentValues cvConfig = new ContentValues();
			cvConfig.put("viewMode", MyApp.myViewMode);
			// The mode is kept in row _id=1 of MyApp.myDBName, so it survives a restart only if
			// that row already exists; update does not insert.
			db.update(MyApp.myDBName, cvConfig, "_id=1", null);
			db.close();
			
			// Only rows currently attached to the ListView are repainted. Rows scrolled out later
			// are drawn by the adapter, which has to read MyApp.myViewMode itself.
			ListView listView = this.myPtrView.getRefreshableView();
			int startFlag = 0;
			int endFlag = listView.getChildCount();
			// The code treats list position p as viewList index p-1, so position 0 is not a data
			// row. Example: first visible position 5 makes child 0 viewList index 4.
			int viewIndex = listView.getFirstVisiblePosition() - 1;
			// When position 0 is on screen, child 0 is that extra row: it is skipped, and child 1
			// maps to viewList index 0.
			if(listView.getFirstVisiblePosition() == 0)
			{
				startFlag = 1;
				viewIndex = 0;
			}
			
			// A last visible position beyond viewList.size() means the last child is past the
			// data, so it is left out. Example: 20 data rows and last visible position 21 drop one
			// child from the loop.
			if(listView.getLastVisiblePosition() > viewList.size())
				endFlag -= 1;
			
			for(int i = startFlag; i < endFlag; i++)
			{
				// Each row's root view must be a LinearLayout, and viewList must be the list
				// backing the adapter in the same order. Otherwise the view types mismatch and the
				// findViewById lookups return null.
				LinearLayout parentLayout = (LinearLayout)listView.getChildAt(i);
				// A viewType with no branch below, such as contentImg or commentImg, is left
				// untouched but still advances viewIndex, which keeps the mapping aligned.
				String viewType = viewList.get(viewIndex).get("viewType").toString();
				
				if(viewType.equals("contentHead"))
				{
					View divider = parentLayout.findViewById(R.id.wstx_bbs$post_content_head_item_divider);
					TextView titleTxt = (TextView)parentLayout.findViewById(R.id.wstx_bbs$post_content_head_item_title_txt);
					TextView dateTxt = (TextView)parentLayout.findViewById(R.id.wstx_bbs$post_content_head_item_date_txt);
					ImageView readCountImg = (ImageView)parentLayout.findViewById(R.id.wstx_bbs$post_content_head_item_readcount_img);
					TextView readCountTxt = (TextView)parentLayout.findViewById(R.id.wstx_bbs$post_content_head_item_readcount_txt);
					ImageView commentCountImg = (ImageView)parentLayout.findViewById(R.id.wstx_bbs$post_content_head_item_commentcount_img);
					TextView commentCountTxt = (TextView)parentLayout.findViewById(R.id.wstx_bbs$post_content_head_item_commentcount_txt);
					TextView authorNameTxt = (TextView)parentLayout.findViewById(R.id.wstx_bbs$post_content_head_item_author_name_txt);
					TextView authorLevelTxt = (TextView)parentLayout.findViewById(R.id.wstx_bbs$post_content_head_item_author_level_txt);
					TextView floorTxt = (TextView)parentLayout.findViewById(R.id.wstx_bbs$post_content_head_item_floor_txt);
					
					if(MyApp.myViewMode.equals("day"))
					{
						divider.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$day_divider));
						titleTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_content_head_title));
						dateTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_content_head_date));
						readCountImg.setImageResource(R.drawable.wstx_bbs_post_day_readcount);
						readCountTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_content_head_readcount));
						commentCountImg.setImageResource(R.drawable.wstx_bbs_post_day_commentcount);
						commentCountTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_content_head_commentcount));
						authorNameTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_content_head_authorname));
						authorLevelTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_content_head_authorlevel));
						floorTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_content_head_floor));
					}
					else
					{
						divider.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$night_divider));
						titleTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_content_head_title));
						dateTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_content_head_date));
						readCountImg.setImageResource(R.drawable.wstx_bbs_post_night_readcount);
						readCountTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_content_head_readcount));
						commentCountImg.setImageResource(R.drawable.wstx_bbs_post_night_commentcount);
						commentCountTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_content_head_commentcount));
						authorNameTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_content_head_authorname));
						authorLevelTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_content_head_authorlevel));
						floorTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_content_head_floor));
					}
				}
				else if(viewType.equals("contentDiv"))
				{
					TextView contentTxt = (TextView)parentLayout.findViewById(R.id.wstx_bbs$post_content_div_item_content_txt);
					
					if(MyApp.myViewMode.equals("day"))
						contentTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_content_div));
					else
						contentTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_content_div));
				}
				else if(viewType.equals("contentFoot"))
				{
					TextView footTxt = (TextView)parentLayout.findViewById(R.id.wstx_bbs$post_content_foot_item_content_txt);
					
					if(MyApp.myViewMode.equals("day"))
						footTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_content_foot));
					else
						footTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_content_foot));
				}
				else if(viewType.equals("commentHead"))
				{
					View divider = parentLayout.findViewById(R.id.wstx_bbs$post_comment_head_item_divider);
					TextView commenterNameTxt = (TextView)parentLayout.findViewById(R.id.wstx_bbs$post_comment_head_item_commenter_name_txt);
					TextView commenterLevelTxt = (TextView)parentLayout.findViewById(R.id.wstx_bbs$post_comment_head_item_commenter_level_txt);
					TextView floorTxt = (TextView)parentLayout.findViewById(R.id.wstx_bbs$post_comment_head_item_floor_txt);
					
					if(MyApp.myViewMode.equals("day"))
					{
						divider.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$day_divider));
						commenterNameTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_comment_head_commentername));
						commenterLevelTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_comment_head_commenterlevel));
						floorTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_comment_head_floor));
					}
					else
					{
						divider.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$night_divider));
						commenterNameTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_comment_head_commentername));
						commenterLevelTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_comment_head_commenterlevel));
						floorTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_comment_head_floor));
					}
				}
				else if(viewType.equals("commentQuote"))
				{
					TextView contentTxt = (TextView)parentLayout.findViewById(R.id.wstx_bbs$post_comment_quote_item_content_txt);
					TextView creatorTxt = (TextView)parentLayout.findViewById(R.id.wstx_bbs$post_comment_quote_item_creator_txt);
					LinearLayout layout = (LinearLayout)parentLayout.findViewById(R.id.wstx_bbs$post_comment_quote_item_layout);
					
					if(MyApp.myViewMode.equals("day"))
					{
						contentTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_comment_quote_content));
						creatorTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_comment_quote_creator));
						layout.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_comment_quote_background));
					}
					else
					{
						contentTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_comment_quote_content));
						creatorTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_comment_quote_creator));
						layout.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_comment_quote_background));
					}
				}
				else if(viewType.equals("commentDiv"))
				{
					TextView contentTxt = (TextView)parentLayout.findViewById(R.id.wstx_bbs$post_comment_div_item_content_txt);
					
					if(MyApp.myViewMode.equals("day"))
						contentTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_comment_div));
					else
						contentTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_comment_div));
				}
				else if(viewType.equals("commentFoot"))
				{
					TextView footInfoTxt = (TextView)parentLayout.findViewById(R.id.wstx_bbs$post_comment_foot_item_info_txt);
					TextView footReplyBtn = (TextView)parentLayout.findViewById(R.id.wstx_bbs$post_comment_foot_item_reply_btn);
					
					if(MyApp.myViewMode.equals("day"))
					{
						footInfoTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_comment_foot_info));
						footReplyBtn.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_body_comment_foot_reply));
					}
					else
					{
						footInfoTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_comment_foot_info));
						footReplyBtn.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_body_comment_foot_reply));
					}
				}
				
				viewIndex++;
			}
		}
		
		// Reached for both "init" and "change", so the action bar, bottom bar and menu always
		// match MyApp.myViewMode after this call.
		if(MyApp.myViewMode.equals("day"))
		{
			this.myMainLayout.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$day_background));
			this.myActionBarTitleTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_actionbar_title));
			this.myActionBarMenuImg.setImageResource(R.drawable.wstx_icon_menu_day);
			this.myActionBarLayout.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$day_actionbar_background));
			this.myDivider1.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$day_divider));
			this.myDivider2.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$day_divider));
			this.myBottomBarCommentHintTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_bottombar_comment_hint));
			this.myBottomBarCommentLayout.setBackgroundResource(R.drawable.wstx_editbox_day);
			this.myBottomBarHintTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_bottombar_hint));
			this.myBottomBarLayout.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$day_bottombar_background));
			
			this.myMenuLayout.setBackgroundResource(R.drawable.wstx_menu_day);
			// The collect icon depends on both the theme and isCollected, so it is redrawn here as
			// well as in UpdateCollectBtnStatus.
			if(this.isCollected)
				this.myMenuCollectImg.setImageResource(R.drawable.wstx_menu_day_collected);
			else
				this.myMenuCollectImg.setImageResource(R.drawable.wstx_menu_day_uncollected);
			this.myMenuCollectTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_menu_txt));
			this.myMenuDivider1.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$day_menu_divider));
			this.myMenuShareImg.setImageResource(R.drawable.wstx_menu_day_share);
			this.myMenuShareTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_menu_txt));
			this.myMenuDivider2.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$day_menu_divider));
			this.myMenuLightImg.setImageResource(R.drawable.wstx_menu_light_off);
			// In day mode the light item offers "关灯" (lights off), and in night mode "开灯" (lights
			// on), so the label names the action the tap will take.
			this.myMenuLightTxt.setText("关灯");
			this.myMenuLightTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$day_menu_txt));
			
			// The toast appears only on an actual switch, not on the first colouring from the
			// constructor.
			if(type.equals("change"))
				new MyMsg().ShowMessage(this.myContext, "已切换为日间模式", false);
		}
		else
		{
			this.myMainLayout.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$night_background));
			this.myActionBarTitleTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_actionbar_title));
			this.myActionBarMenuImg.setImageResource(R.drawable.wstx_icon_menu_night);
			this.myActionBarLayout.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$night_actionbar_background));
			this.myDivider1.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$night_divider));
			this.myDivider2.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$night_divider));
			this.myBottomBarCommentHintTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_bottombar_comment_hint));
			this.myBottomBarCommentLayout.setBackgroundResource(R.drawable.wstx_editbox_night);
			this.myBottomBarHintTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_bottombar_hint));
			this.myBottomBarLayout.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$night_bottombar_background));
			
			this.myMenuLayout.setBackgroundResource(R.drawable.wstx_menu_night);
			if(this.isCollected)
				this.myMenuCollectImg.setImageResource(R.drawable.wstx_menu_night_collected);
			else
				this.myMenuCollectImg.setImageResource(R.drawable.wstx_menu_night_uncollected);
			this.myMenuCollectTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_menu_txt));
			this.myMenuDivider1.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$night_menu_divider));
			this.myMenuShareImg.setImageResource(R.drawable.wstx_menu_night_share);
			this.myMenuShareTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_menu_txt));
			this.myMenuDivider2.setBackgroundColor(this.myContext.getResources().getColor(R.color.bbs$post$night_menu_divider));
			this.myMenuLightImg.setImageResource(R.drawable.wstx_menu_light_on);
			this.myMenuLightTxt.setText("开灯");
			this.myMenuLightTxt.setTextColor(this.myContext.getResources().getColor(R.color.bbs$post$night_menu_txt));
			
			if(type.equals("change"))
				new MyMsg().ShowMessage(this.myContext, "已切换为夜间模式", false);
		}
	}
	
	// 更新收藏按钮状态
	public void UpdateCollectBtnStatus(boolean isNeedFinishRequest)
	{
		// The caller must set isCollected to the new state first; the label then offers the
		// opposite action, so collected shows "取消收藏".
		if(this.isCollected)
		{
			// true is meant for the end of a collect request: it shows a success toast and,
			// through FinishRequest, hides the progress bar the collect item showed.
			if(isNeedFinishRequest)
				FinishRequest("收藏成功");
			
			if(MyApp.myViewMode.equals("day"))
				this.myMenuCollectImg.setImageResource(R.drawable.wstx_menu_day_collected);
			else
				this.myMenuCollectImg.setImageResource(R.drawable.wstx_menu_night_collected);
			this.myMenuCollectTxt.setText("取消收藏");
		}
		else
		{
			if(isNeedFinishRequest)
				FinishRequest("取消收藏成功");
			
			if(MyApp.myViewMode.equals("day"))
				this.myMenuCollectImg.setImageResource(R.drawable.wstx_menu_day_uncollected);
			else
				this.myMenuCollectImg.setImageResource(R.drawable.wstx_menu_night_uncollected);
			this.myMenuCollectTxt.setText("收藏");
		}
	}
	
	// 点击菜单按钮
	public void ClickMenuBtn()
	{
		// Width 120dp. The x offset is the screen width minus that width, measured from the action
		// bar's left edge. Example: a 1080px screen at 3x density gives 360px width and 720px
		// offset, placing the menu against the right edge.
		if(this.myPopupWindowMenu == null)
		{
			int menuWidth = new MyApp().DPConvertToPX(myContext, 120.0f);
			this.myMenuXOffset = new MyApp().ScreenWidth(myContext) - menuWidth;
			this.myMenuYOffset = new MyApp().DPConvertToPX(myContext, 0.5f);
			
			this.myPopupWindowMenu = new PopupWindow(this.myMenuLayout, menuWidth, LayoutParams.WRAP_CONTENT);
			// Outside touches together with a background drawable let a tap outside the menu close
			// it.
			this.myPopupWindowMenu.setOutsideTouchable(true);
			this.myPopupWindowMenu.setBackgroundDrawable(new BitmapDrawable());
			this.myPopupWindowMenu.update();
		}
		
		// The same button both opens and closes the menu.
		if(!this.myPopupWindowMenu.isShowing())
			this.myPopupWindowMenu.showAsDropDown(this.myActionBarLayout, this.myMenuXOffset, this.myMenuYOffset);
		else
			this.myPopupWindowMenu.dismiss();
	}
	
	// 是否可操作
	public boolean IsCanClick()
	{
		// Blocks every menu action while pull-to-refresh or a progress-bar request is active. Only
		// then is the short-click check from MyValidate consulted.
		if(this.myPtrView.isRefreshing() || this.myProgressBar.getVisibility() == View.VISIBLE)
			return false;
		
		return new MyValidate().IsCanShortClick();
	}
	
	// 结束网络请求
	public void FinishRequest(String msg)
	{
		// An empty message skips the toast, so callers can end a request silently.
		if(!msg.equals(""))
			new MyMsg().ShowMessage(this.myContext, msg, false);
		
		// Each step checks its own state first, so calling this several times, or when nothing is
		// running, has no further effect.
		if(this.myPtrView.isRefreshing())
			this.myPtrView.onRefreshComplete();
		
		if(this.myProgressBar.getVisibility() == View.VISIBLE)
			this.myProgressBar.setVisibility(View.GONE);
	}
	
	// 跳转至评论页
	public void GoToCommentPage(String quoteId, String quoteContent)
	{
		// Unlike the collect item, login here is started without requesting a result.
		if(!MyUser.isLogined)
		{
			Intent intent = new Intent(myContext, UserLoginActivity.class);
			((Activity)myContext).startActivity(intent);
		}
		else
		{
			// quoteId and quoteContent come from a comment foot row; they are passed on as given
			// and may be empty strings when the comment has no text piece.
			Bundle bundle = new Bundle();
			bundle.putString("postId", myPostId);
			bundle.putString("quoteId", quoteId);
			bundle.putString("quoteContent", quoteContent);
			
			Intent intent = new Intent(myContext, BBSPostCommentActivity.class);
			intent.putExtras(bundle);
			
			((Activity)myContext).startActivityForResult(intent, 0);
		}
	}
}
