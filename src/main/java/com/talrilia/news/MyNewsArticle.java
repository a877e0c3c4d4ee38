/*
 * Drives an article detail screen by binding to views already laid out in the hosting Activity and
 * inflating a popup menu with collect, share and day/night entries. Requests for content, comments
 * and like status go out through MyNetWork, and their replies come back on the supplied Handler,
 * whose handling code then calls back into this class. BindContentData, ContentViewList,
 * CommentDataList and CommentViewList turn reply JSON into lists of maps keyed by "viewType" for
 * the list rows. myContentDataMap and myContentImgList are the shared state: the menu handlers
 * require the content map to be filled, and sharing takes its image from the image list.
 * SetViewMode and the Update...BtnStatus methods restyle views from the global MyApp.myViewMode
 * flag and the isLiked and isCollected fields, while IsCanClick and FinishRequest block clicks
 * while a refresh or the progress bar is active.
 */
package com.talrilia.news;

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
import android.view.ViewGroup;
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
 * Not an Activity itself: construct it only after the Activity has set its content view, because
 * every bar, list and progress field below is looked up from that Activity.
 */
public class MyNewsArticle
{
	//存放文章内容数据
	public Map<String, Object> myContentDataMap = new HashMap<String, Object>();
	//用list数据对象记录文章内容中的图片信息，绑定给全局变量
	public List<Map<String, Object>> myContentImgList = new ArrayList<Map<String, Object>>();
	//定义评论数量
	private String myCommentCount = "10";

	/**
	 * Must be an Activity, since the constructor and the click handlers cast it to Activity for
	 * findViewById and for starting other screens.
	 */
	private Context myContext;
	/**
	 * Receives the replies to every request sent from this class and the "light" menu message.
	 * This class only sends to it and never handles messages itself.
	 */
	private Handler myHandler;
	/**
	 * Article ID sent with every request and with the collect and uncollect calls.
	 */
	private String myArticleId;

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
	private ImageView myBottomBarLikeImg;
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
	 * Both flags are public and read by SetViewMode and the Update...BtnStatus methods to choose
	 * icons. BindContentData fills them from the server reply.
	 */
	public boolean isLiked;
	public boolean isCollected;

	/**
	 * Created lazily on the first ClickMenuBtn call. The menu item handlers call dismiss on it,
	 * which relies on the menu having been shown, and so created, before any entry can be tapped.
	 */
	private PopupWindow myPopupWindowMenu;
	/**
	 * Popup position relative to the action bar, computed once when the popup is created and
	 * reused on every show.
	 */
	private int myMenuXOffset;
	private int myMenuYOffset;

	/**
	 * The menu layout is inflated with no parent because it becomes the content of a PopupWindow
	 * rather than part of the Activity's view tree; the annotation silences the lint warning about
	 * that.
	 */
	@SuppressLint("InflateParams")
	public MyNewsArticle(Context context, Handler handler, String articleId)
	{
		//初始化数据以及界面控件

		myContext = context;
		myHandler = handler;
		myArticleId = articleId;

		//由于本类是独立的，需要先得到Activity的context，再通过findViewById获取对应的控件
		Activity activity = (Activity)myContext;

		//获取Activity中文章内容界面的主布局控件
		myMainLayout = (LinearLayout)activity.findViewById(R.id.news$article_main_layout);
		//获取Activity中标题栏的相关控件
		myActionBarTitleTxt = (TextView)activity.findViewById(R.id.wstx_actionbar_title);
		// The title text is fixed here and is not later replaced by the article title.
		myActionBarTitleTxt.setText("资讯");
		myActionBarMenuImg = (ImageView)activity.findViewById(R.id.wstx_actionbar_menu);
		myActionBarLayout = (LinearLayout)activity.findViewById(R.id.wstx_actionbar_layout);
		//获取Activity中标题栏底部分隔线控件
		myDivider1 = activity.findViewById(R.id.news$article_divider1);
		//获取Activity中文章内容部分控件
		myPtrView = (PullToRefreshListView)activity.findViewById(R.id.news$article_ptrview);
		// The collect click handler shows this bar, and while it is visible IsCanClick refuses
		// further clicks until FinishRequest hides it.
		myProgressBar = (ProgressBar)activity.findViewById(R.id.news$article_progressbar);
		//获取Activity中底部栏以上分隔线控件
		myDivider2 = activity.findViewById(R.id.news$article_divider2);
		//获取Activity中底部栏控件
		myBottomBarCommentHintTxt = (TextView)activity.findViewById(R.id.wstx_news$article_bottombar_comment_hint_txt);
		myBottomBarCommentLayout = (RelativeLayout)activity.findViewById(R.id.wstx_news$article_bottombar_comment_layout);
		myBottomBarHintTxt = (TextView)activity.findViewById(R.id.wstx_news$article_bottombar_hint_txt);
		myBottomBarLikeImg = (ImageView)activity.findViewById(R.id.wstx_news$article_bottombar_like_img);
		myBottomBarLayout = (LinearLayout)activity.findViewById(R.id.wstx_news$article_bottombar_layout);

		//获取文章内容详情界面的菜单布局控件
		myMenuLayout = (LinearLayout)LayoutInflater.from(myContext).inflate(R.layout.wstx_news_article_menu, null);
		//获取菜单布局控件中收藏按钮控件
		myMenuCollectImg = (ImageView)myMenuLayout.findViewById(R.id.wstx_news$article_menu_collect_img);
		myMenuCollectTxt = (TextView)myMenuLayout.findViewById(R.id.wstx_news$article_menu_collect_txt);
		myMenuCollectLayout = (LinearLayout)myMenuLayout.findViewById(R.id.wstx_news$article_menu_collect_layout);
		//给“收藏”按钮布局添加点击事件
		myMenuCollectLayout.setOnClickListener(new View.OnClickListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view)
			{
				// A refused click still reaches the dismiss call below, so the menu closes whether
				// or not the action runs.
				if(IsCanClick())
				{
					//HashMap类型数据用isEmpty()方法检查是否为空
					if(!myContentDataMap.isEmpty())
					{
						//检查用户是否登录，如果未登录则跳转到登录页面
						if(MyUser.isLogined == false)
						{
							//创建Intent对象，准备打开UserLoginActivity类
							Intent intent = new Intent(myContext, UserLoginActivity.class);
							//跳转到UserLoginActivity界面，用startActivityForResult方法，该方法有返回值；startActivity方法为无返回值
							((Activity)myContext).startActivityForResult(intent, 0);
						}
						else
						{
							//如果用户已经登录，则显示进度条
							myProgressBar.setVisibility(View.VISIBLE);
							//判断是否已经收藏，如果已收藏，则用户再次点击是取消收藏；如果未收藏，则用户再次点击是收藏
							if(isCollected == false)
							{
								//如果未收藏，则调用Collect方法，发起请求给服务器
								new MyUserCollects().Collect(myContext, myHandler, myArticleId, "news");
							}
							else
							{
								//如果已经收藏，则调用UnCollect方法，发起请求给服务器
								new MyUserCollects().UnCollect(myContext, myHandler, myArticleId, "news");
							}
						}
					}
					else
					{
						// With no content loaded there is no article to collect, so only a hint is
						// shown. FinishRequest also clears any refresh or progress state that is
						// left over.
						FinishRequest("请先获取资讯内容");
					}
				}
				//移除菜单布局控件
				myPopupWindowMenu.dismiss();
			}
		});

		myMenuDivider1 = myMenuLayout.findViewById(R.id.wstx_news$article_menu_divider1);

		//获取菜单布局控件中分享按钮控件
		myMenuShareImg = (ImageView)myMenuLayout.findViewById(R.id.wstx_news$article_menu_share_img);
		myMenuShareTxt = (TextView)myMenuLayout.findViewById(R.id.wstx_news$article_menu_share_txt);
		myMenuShareLayout = (LinearLayout)myMenuLayout.findViewById(R.id.wstx_news$article_menu_share_layout);
		//给“分享”按钮布局添加点击事件
		myMenuShareLayout.setOnClickListener(new View.OnClickListener()
		{
			@SuppressWarnings({ "deprecation", "unchecked" })
			@Override
			public void onClick(View view)
			{
				// Same click gate and dismiss pattern as the collect entry.
				if(IsCanClick())
				{
					// The share data is read straight from the content map, so the article must
					// have been bound first. Otherwise the title, digest and address lookups below
					// would have nothing to read.
					if(!myContentDataMap.isEmpty())
					{
						//创建分享图片的Map数据对象
						Map<String, Object> shareImgDataMap = ContentShareImgMap();

						//分享界面需要的参数数据通过Bundle对象传递
						Bundle datas = new Bundle();
						// "digest" fills the share description, and "address" fills the web link.
						datas.putString("title", myContentDataMap.get("title").toString());
						datas.putString("description", myContentDataMap.get("digest").toString());
						// This path is an empty string when no article image exists as a local
						// file. See ContentShareImgMap.
						datas.putString("imgFilePath", shareImgDataMap.get("imgFilePath").toString());
						datas.putString("webUrl", myContentDataMap.get("address").toString());

						//利用Intent对象跳转到MyShareActivity界面
						Intent intent = new Intent(myContext, MyShareActivity.class);
						//利用Intent的putExtras对象，将Bundle对象传值
						intent.putExtras(datas);
						((Activity)myContext).startActivity(intent);
						//设置MyShareActivity从下向上切换动画
						((Activity)myContext).overridePendingTransition(R.anim.share_in_bottom, R.anim.share_out_bottom);
					}
					else
					{
						// Same hint as in the collect handler when sharing is tried before the
						// content arrives.
						FinishRequest("请先获取资讯内容");
					}
				}
				//移除菜单布局控件
				myPopupWindowMenu.dismiss();
			}
		});

		myMenuDivider2 = myMenuLayout.findViewById(R.id.wstx_news$article_menu_divider2);

		//获取菜单布局控件中开关灯按钮控件
		myMenuLightImg = (ImageView)myMenuLayout.findViewById(R.id.wstx_news$article_menu_light_img);
		myMenuLightTxt = (TextView)myMenuLayout.findViewById(R.id.wstx_news$article_menu_light_txt);
		myMenuLightLayout = (LinearLayout)myMenuLayout.findViewById(R.id.wstx_news$article_menu_light_layout);
		//给“开关灯”按钮布局添加点击事件
		myMenuLightLayout.setOnClickListener(new View.OnClickListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view)
			{
				// The light entry does not check whether content is loaded, because the mode
				// switch does not depend on article data.
				if(IsCanClick())
				{
					//通过Handler发送Message对象，做出对应的处理
					new MyMsg().SendMessage(myHandler, "clickMenuBtn", "light", null);
				}
				//移除菜单布局控件
				myPopupWindowMenu.dismiss();
			}
		});

		//按照当前的日夜间模式初始化界面样式
		SetViewMode("init", null);
	}//MyNewsArticle结束


	//发起请求获取新闻资讯内容数据
	public void GetContentData()
	{
		// The reply arrives later on myHandler under the "getContentData" tag, so this method
		// returns before any data exists. A JSONException from put is only logged, and in that
		// case no request is sent.
		try
		{
			//创建请求时传递的参数JSON对象
			JSONObject jsonObject = new JSONObject();
			//添加资讯ID数据到jsonObject对象中
			jsonObject.put("articleId", myArticleId);

			//发起请求获取资讯内容的数据，并传递参数jsonObject对象
			new MyNetWork().SendRequest(myContext, myHandler, "getContentData", "news", "GetArticleInfo", jsonObject);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}//GetContentData结束
	
	//在请求获取资讯内容数据后，绑定内容数据
	public void BindContentData(JSONObject jsonObject)
	{
		//保存资讯内容数据
		try
		{
			// Server field names are renamed to the short keys that ContentViewList and the share
			// handler read. If any getString throws, the puts after it are skipped and the map
			// stays partly filled.
			myContentDataMap.put("title", jsonObject.getString("articleTitle"));
			myContentDataMap.put("digest", jsonObject.getString("articleDigest"));
			myContentDataMap.put("content", jsonObject.getString("articleBody"));
			myContentDataMap.put("author", jsonObject.getString("articleAuthor"));
			myContentDataMap.put("date", jsonObject.getString("articleDate"));
			myContentDataMap.put("address", jsonObject.getString("articleAddress"));
			myContentDataMap.put("category", jsonObject.getString("articleCategory"));
			// The like and collect states are stored as Boolean objects, which the casts below
			// unbox into the public fields.
			myContentDataMap.put("isLiked", jsonObject.getBoolean("isArticleLiked"));
			myContentDataMap.put("isCollected", jsonObject.getBoolean("isArticleCollected"));
			myContentDataMap.put("commentCount", jsonObject.getString("commentCount"));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		//读取点赞、收藏状态
		isLiked = (Boolean)myContentDataMap.get("isLiked");
		isCollected = (Boolean)myContentDataMap.get("isCollected");
		//修改收藏、点赞按钮显示状态
		UpdateLikeBtnStatus(false);
		UpdateCollectBtnStatus(false);

		//更新底部栏中的评论数量
		myBottomBarHintTxt.setText(myContentDataMap.get("commentCount").toString() + "评");
	}//BindContentData结束

	/**
	 * Builds the article's rows in order: one head row, then one row per div, img or video piece,
	 * then one share row. Pieces of any other type are dropped. For example, pieces div, img, div
	 * give head at 0, div at 1, img at 2, div at 3 and share at 4, and the image is recorded with
	 * viewPosition 2. Each img also appends an entry to the shared myContentImgList, and nothing
	 * here clears that list.
	 */
	public List<Map<String, Object>> ContentViewList(Map<String, Object> data)
	{
		//创建ContentViewList容器，以list的方式存储
		List<Map<String, Object>> contentViewList = new ArrayList<Map<String, Object>>();

		//获取title内容数据部分
		String title = data.get("title").toString();
		String author = data.get("author").toString();
		String date = data.get("date").toString();
		//将标题部分内容添加到ContentViewList容器中
		contentViewList.add(ContentHeadMap(title, author, date));

		//获取content内容数据部分，半角转换为全角
		String dbcContent = data.get("content").toString();
		// The converted text goes to MyFunctions.ContentList, which returns the body as a list of
		// maps that each carry a "type" key read by the loop below.
		String sbcContent = new MyFunctions().DBCConvertToSBC(dbcContent);
		//获取content对象List，作为ContentList对象
		List<Map<String, Object>> dataList = new MyFunctions().ContentList(sbcContent);
		//循环ContentList对象，获取其中的div、img、video等类型部分的内容，分别调用各自生成ContentMap对象的函数，然后添加到ContentViewList容器数据中
		for(int i=0; i<dataList.size(); i++)
		{
			//生成ContentList Map对象数据
			Map<String, Object> dataMap = dataList.get(i);
			//获取该Map对象中的类型（type）值
			String type = dataMap.get("type").toString();
			//用if方法判断type值是div、img还是video
			if(type.equals("div"))
			{
				// Div rows keep only the text. Their colours are applied later by SetViewMode,
				// which keys off "contentDiv".
				contentViewList.add(ContentDivMap(dataMap));
			}
			else if(type.equals("img"))
			{
				//调用ContentImgMap函数，将返回的Map对象添加到ContentViewList容器内
				contentViewList.add(ContentImgMap(dataMap));

				//创建Map类型对象，临时变量，接收图片Map对象数值，用于预览图片时使用
				Map<String, Object> imgMap = new HashMap<String, Object>();
				//获取并临时保存图片视图位置
				imgMap.put("viewPosition", contentViewList.size() - 1);
				//获取并临时保存图片链接
				imgMap.put("imgUrl", dataMap.get("url").toString());
				//将该循环得到的图片信息数据加入到图片列表容器中
				myContentImgList.add(imgMap);
			}
			else if(type.equals("video"))
			{
				//调用ContentVideoMap函数，并添加到ContentViewList
				contentViewList.add(ContentVideoMap(dataMap));
			}
		}

		//添加最后一部分内容，即分享部分
		contentViewList.add(ContentShareMap());

		return contentViewList;
	}//ContentViewList结束

	//contentHeadMap生成方法
	private Map<String, Object> ContentHeadMap(String title, String author, String date)
	{
		//生成ContentHeadMap对象
		Map<String, Object> contentHeadMap = new HashMap<String, Object>();
		//给Content生成对象添加数据
		contentHeadMap.put("viewType", "contentHead");
		// The head row carries only these three strings besides its viewType. SetViewMode restyles
		// its divider and texts under the "contentHead" type.
		contentHeadMap.put("title", title);
		contentHeadMap.put("author", author);
		contentHeadMap.put("date", date);

		return contentHeadMap;
	}//contentHeadMap结束
	
	//div类型内容生成
	private Map<String, Object> ContentDivMap(Map<String, Object> dataMap)
	{
		//声明并创建divMap类型对象
		Map<String, Object> contentDivMap = new HashMap<String, Object>();
		//将获取到的dataMap(ContentList list对象)中的数据赋值
		contentDivMap.put("viewType", "contentDiv");
		// toString on the "content" value, like the other getters in these builders, expects every
		// piece of this type to carry that key.
		contentDivMap.put("content", dataMap.get("content").toString());

		return contentDivMap;
	}//divMap
	
	//img类型生成
	private Map<String, Object> ContentImgMap(Map<String, Object> dataMap)
	{
		//声明并创建imgMap类型对象
		Map<String, Object> contentImgMap = new HashMap<String, Object>();
		//将获取到的dataMap(ContentList list对象)中的数据赋值
		contentImgMap.put("viewType", "contentImg");
		// The same URL is also stored in myContentImgList by ContentViewList, together with the
		// row position, for image preview and for sharing.
		contentImgMap.put("url", dataMap.get("url").toString());

		return contentImgMap;
	}//imgMap

	//video类型生成
	private Map<String, Object> ContentVideoMap(Map<String, Object> dataMap)
	{
		//声明并创建videoMap类型对象
		Map<String, Object> contentVideoMap = new HashMap<String, Object>();
		//将获取到的dataMap(ContentList list对象)中的数据赋值
		contentVideoMap.put("viewType", "contentVideo");
		// All four video fields are copied through as strings without being checked. "uu" and "vu"
		// are passed on under the same keys.
		contentVideoMap.put("coverUrl", dataMap.get("coverUrl").toString());
		contentVideoMap.put("title", dataMap.get("title").toString());
		contentVideoMap.put("uu", dataMap.get("uu").toString());
		contentVideoMap.put("vu", dataMap.get("vu").toString());

		return contentVideoMap;
	}//videoMap结束
	
	//shareMap类型生成
	private Map<String, Object> ContentShareMap()
	{
		//声明创建shareMap类型对象
		Map<String, Object> contentShareMap = new HashMap<String, Object>();
		// The share row carries no data besides its viewType.
		contentShareMap.put("viewType", "contentShare");

		return contentShareMap;
	}//shareMap

	//获取用于分享的图片数据，取第一张已保存在本地的图片
	public Map<String, Object> ContentShareImgMap()
	{
		//创建分享图片的Map数据对象
		Map<String, Object> shareImgDataMap = new HashMap<String, Object>();
		// Both keys start as empty strings, so callers can call toString on them even when no
		// image is found. The share handler then passes an empty imgFilePath.
		shareImgDataMap.put("imgUrl", "");
		shareImgDataMap.put("imgFilePath", "");

		// Images are checked in the order they appear in the article, so the first image whose
		// file from MyApplication.ImageFile exists is chosen. Images that have not been saved
		// locally are skipped.
		for(Map<String, Object> imgMap : myContentImgList)
		{
			//获取该图片的网址
			String imgUrl = imgMap.get("imgUrl").toString();
			//检查该图片是否已保存到本地
			File imgFile = new MyApplication().ImageFile(imgUrl);
			//如果图片存在，则将相应信息赋值给分享图片对象，然后结束本循环
			if(imgFile.exists())
			{
				//图片链接
				shareImgDataMap.put("imgUrl", imgUrl);
				//图片文件路径
				shareImgDataMap.put("imgFilePath", imgFile.getAbsolutePath());
				// Stops at the first match, so later images are never checked.
				break;
			}
		}

		return shareImgDataMap;
	}//ContentShareImgMap

	//进一步发起请求，获取该资讯具体的评论内容
	public void GetCommentData(String articleCategory, String pagingFlagId)
	{
		// The reply comes back on myHandler under the "getCommentData" tag. articleCategory comes
		// from the caller, for example the "category" value stored by BindContentData.
		try
		{
			//创建请求时传递的参数JSON对象
			JSONObject jsonObject = new JSONObject();
			//依次传递参数articleId、articleCategory、pagingFlagId和获取评论条数参数commentCount
			jsonObject.put("articleId", myArticleId);
			jsonObject.put("articleCategory", articleCategory);
			// pagingFlagId comes from the caller and tells the server where the page starts.
			// myCommentCount, fixed at "10", asks for up to ten comments per request.
			jsonObject.put("pagingFlagId", pagingFlagId);
			jsonObject.put("commentCount", myCommentCount);

			//发起请求获取资讯评论的数据，并传递参数jsonObject对象
			new MyNetWork().SendRequest(myContext, myHandler, "getCommentData", "news", "GetArticleComment", jsonObject);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	//解析评论数据
	public List<Map<String, Object>> CommentDataList(JSONObject jsonObject)
	{
		//创建commentDataList容器，以list的方式存储
		List<Map<String, Object>> commentDataList = new ArrayList<Map<String, Object>>();

		// A missing "comments" array returns an empty list. A bad entry stops the loop, and only
		// the comments parsed before it are returned.
		try
		{
			//将请求获得的返回值取出
			JSONArray jsonArray = jsonObject.getJSONArray("comments");
			for(int i=0; i<jsonArray.length(); i++)
			{
				//创建Map类型对象，临时变量
				Map<String, Object> commentMap = new HashMap<String, Object>();
				//循环取出jsonArray对象中的值，然后重新组合到Map<String, Object>对象中，该Map<String, Object>对象可以直接绑定给List<Map<String, Object>对象
				commentMap.put("id", jsonArray.getJSONObject(i).getString("commentId"));
				commentMap.put("commenterId", jsonArray.getJSONObject(i).getString("commenterId"));
				commentMap.put("commenterName", jsonArray.getJSONObject(i).getString("commenterNickName"));
				commentMap.put("content", jsonArray.getJSONObject(i).getString("commentContent"));
				commentMap.put("date", jsonArray.getJSONObject(i).getString("commentDate"));
				//将该循环得到的评论信息数据加入到评论列表容器中
				commentDataList.add(commentMap);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return commentDataList;
	}//CommentDataList结束

	//评论数据转换为页面视图列表
	public List<Map<String, Object>> CommentViewList(List<Map<String, Object>> commentDataList)
	{
		//创建评论内容视图列表容器，以list的方式存储
		List<Map<String, Object>> commentViewList = new ArrayList<Map<String, Object>>();

		//循环取出每一条评论的内容
		for(Map<String, Object> commentDataMap : commentDataList)
		{
			//获取评论内容数据部分
			String dbcContent = commentDataMap.get("content").toString();
			// Each comment body is split into typed pieces the same way as the article body.
			String sbcContent = new MyFunctions().DBCConvertToSBC(dbcContent);
			//获取评论内容对象List，作为ContentList对象
			List<Map<String, Object>> sourceContentList = new MyFunctions().ContentList(sbcContent);
			//创建一个临时变量用来存储评论内容中各类型的值
			String commentContent = "";
			// The quote fields stay empty strings when the comment has no quote piece.
			String commentQuoteContent = "";
			String commentQuoteCreatorName = "";
			//循环ContentList对象，获取其中的div和quote类型部分的内容
			for(Map<String, Object> contentMap : sourceContentList)
			{
				//获取该Map对象中的类型（type）值
				String type = contentMap.get("type").toString();
				//用if方法判断type值是div还是quote
				if(type.equals("div"))
				{
					// Each div piece overwrites the previous one, so only the last div in a
					// comment is kept. For example, with pieces div "a", quote "q", div "b", the
					// content becomes "b" and the quote becomes "q".
					commentContent = contentMap.get("content").toString();
				}
				else if(type.equals("quote"))
				{
					commentQuoteContent = contentMap.get("content").toString();
					// Quote pieces must carry "creatorName" as well as "content". Here too, a
					// later quote overwrites an earlier one.
					commentQuoteCreatorName = contentMap.get("creatorName").toString();
				}
			}

			//创建Map类型对象，临时变量，接收评论Map对象数值，用于页面填充使用
			Map<String, Object> viewMap = new HashMap<String, Object>();
			// This viewType matches the "comment" branch in SetViewMode, which restyles the quote,
			// content, commenter and date views of these rows.
			viewMap.put("viewType", "comment");
			viewMap.put("quoteContent", commentQuoteContent);
			viewMap.put("quoteCreatorName", commentQuoteCreatorName);
			viewMap.put("content", commentContent);
			viewMap.put("commenterName", commentDataMap.get("commenterName").toString());
			viewMap.put("date", commentDataMap.get("date").toString());
			//将该循环得到的评论信息数据加入到评论列表容器中
			commentViewList.add(viewMap);
		}
		return commentViewList;
	}

	//设置界面的日夜间模式样式，type为"change"时切换模式并更新ListView可视区中的视图
	public void SetViewMode(String type, List<Map<String, Object>> viewList)
	{
		//如果原来界面处于日间模式，则切换到夜间模式；如果原来界面在夜间模式，则切换到日间模式
		if(type.equals("change"))
		{
			//切换日间/夜间模式标记赋值
			MyApp.myViewMode = MyApp.myViewMode.equals("day") ? "night" : "day";

			//修改全局变量日夜间模式，然后保存到本地数据库，用于界面显示和初始化
			SQLiteDatabase myDB = new MyDB(myContext).getWritableDatabase();
			// Stores the new mode in the row with _id=1 of the table named by MyApp.myDBName, so
			// the choice outlives this screen.
			ContentValues values = new ContentValues();
			values.put("viewMode", MyApp.myViewMode);
			myDB.update(MyApp.myDBName, values, "_id=1", null);
			// 关闭当前数据库
			myDB.close();

			//循环修改ListView中所有元素的样式颜色，用于日夜间模式的动态快速切换
			ListView lv = myPtrView.getRefreshableView();

			//获取当前ListView中的可视区内容视图数据，可视区包含下拉刷新头部时跳过该行
			int startFlag = 0;
			// Only the visible rows exist as ListView children, so child index i must be mapped to
			// a data index. Adapter position 0 of the refreshable list is the pull header, which
			// means data index = position - 1.
			int endFlag = lv.getChildCount();
			int viewIndex = lv.getFirstVisiblePosition() - 1;
			// When the header is visible it is child 0, so it is skipped by starting at child 1
			// with data index 0. For example, if the first visible position is 5, then child 0
			// maps to viewList[4].
			if(lv.getFirstVisiblePosition() == 0)
			{
				startFlag = 1;
				viewIndex = startFlag - 1;
			}
			// A visible position beyond viewList.size() is a row past the data, so the last child
			// is left out. For example, with 12 data rows at positions 1 to 12, a last visible
			// position of 13 drops one child.
			if(lv.getLastVisiblePosition() > viewList.size())
			{
				endFlag = endFlag - 1;
			}

			//循环更新ListView中可视区的视图
			for(int i=startFlag; i<endFlag; i++)
			{
				//获取每一行视图的布局
				LinearLayout rowsLayout = (LinearLayout)lv.getChildAt(i);
				//判定每一个视图类型，然后找出不同视图当中的不同子项源对象进行设置
				String viewType = viewList.get(viewIndex).get("viewType").toString();

				// Rows of the img, video and share types match no branch and keep their colours,
				// but viewIndex still advances for them below.
				if(viewType.equals("contentHead"))
				{
					//获取Head项布局中所有子项的源对象
					View item_divider = rowsLayout.findViewById(R.id.wstx_news$article_content_head_item_divider);
					TextView item_title_txt = (TextView)rowsLayout.findViewById(R.id.wstx_news$article_content_head_item_title_txt);
					TextView item_author_txt = (TextView)rowsLayout.findViewById(R.id.wstx_news$article_content_head_item_author_txt);
					TextView item_date_txt = (TextView)rowsLayout.findViewById(R.id.wstx_news$article_content_head_item_date_txt);

					//日间模式样式
					if(MyApp.myViewMode.equals("day"))
					{
						item_divider.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$day_divider));
						item_title_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$day_body_content_head_title));
						item_author_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$day_body_content_head_author));
						item_date_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$day_body_content_head_date));
					}
					//夜间模式样式
					else
					{
						item_divider.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$night_divider));
						item_title_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$night_body_content_head_title));
						item_author_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$night_body_content_head_author));
						item_date_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$night_body_content_head_date));
					}
				}
				else if(viewType.equals("contentDiv"))
				{
					//获取Div项布局中的文本控件
					TextView item_content_txt = (TextView)rowsLayout.findViewById(R.id.wstx_news$article_content_div_item_content_txt);

					//日间模式样式
					if(MyApp.myViewMode.equals("day"))
					{
						item_content_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$day_body_content_div));
					}
					//夜间模式样式
					else
					{
						item_content_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$night_body_content_div));
					}
				}
				else if(viewType.equals("comment"))
				{
					//获取评论项布局中所有子项的源对象
					View item_divider = rowsLayout.findViewById(R.id.wstx_news$article_comment_item_divider);
					TextView item_quote_content_txt = (TextView)rowsLayout.findViewById(R.id.wstx_news$article_comment_item_quote_content_txt);
					TextView item_quote_creator_txt = (TextView)rowsLayout.findViewById(R.id.wstx_news$article_comment_item_quote_creator_txt);
					LinearLayout item_quote_layout = (LinearLayout)rowsLayout.findViewById(R.id.wstx_news$article_comment_item_quote_layout);
					TextView item_content_txt = (TextView)rowsLayout.findViewById(R.id.wstx_news$article_comment_item_content_txt);
					TextView item_commenter_txt = (TextView)rowsLayout.findViewById(R.id.wstx_news$article_comment_item_commenter_txt);
					TextView item_date_txt = (TextView)rowsLayout.findViewById(R.id.wstx_news$article_comment_item_date_txt);

					//日间模式样式
					if(MyApp.myViewMode.equals("day"))
					{
						item_divider.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$day_divider));
						item_quote_content_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$day_body_comment_quote_content));
						item_quote_creator_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$day_body_comment_quote_creator));
						item_quote_layout.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$day_body_comment_quote_background));
						item_content_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$day_body_comment_content));
						item_commenter_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$day_body_comment_creator));
						item_date_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$day_body_comment_date));
					}
					//夜间模式样式
					else
					{
						item_divider.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$night_divider));
						item_quote_content_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$night_body_comment_quote_content));
						item_quote_creator_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$night_body_comment_quote_creator));
						item_quote_layout.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$night_body_comment_quote_background));
						item_content_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$night_body_comment_content));
						item_commenter_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$night_body_comment_creator));
						item_date_txt.setTextColor(myContext.getResources().getColor(R.color.news$article$night_body_comment_date));
					}
				}

				// Keeps the data index in step with the child index, so each child is styled by
				// its own viewType.
				viewIndex = viewIndex + 1;
			}

		}

		//除此之外，界面中其它各控件的样式也要一并修改
		//日间模式样式
		if(MyApp.myViewMode.equals("day"))
		{
			//设置文章内容界面的主布局控件
			myMainLayout.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$day_background));
			//设置标题栏的相关控件
			myActionBarTitleTxt.setTextColor(myContext.getResources().getColor(R.color.news$article$day_actionbar_title));
			// From here on the fixed views are styled for both "init" and "change", using the mode
			// that is now current.
			myActionBarMenuImg.setImageResource(R.drawable.wstx_icon_menu_day);
			myActionBarLayout.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$day_actionbar_background));
			//设置标题栏底部分隔线控件
			myDivider1.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$day_divider));
			//设置底部栏以上分隔线控件
			myDivider2.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$day_divider));
			//设置底部栏控件
			myBottomBarCommentHintTxt.setTextColor(myContext.getResources().getColor(R.color.news$article$day_bottombar_comment_hint));
			myBottomBarCommentLayout.setBackgroundResource(R.drawable.wstx_editbox_day);
			myBottomBarHintTxt.setTextColor(myContext.getResources().getColor(R.color.news$article$day_bottombar_hint));
			myBottomBarLayout.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$day_bottombar_background));
			//重新设置点赞图标
			if(isLiked)
			{
				// The like icon depends on both the mode and isLiked, so both are checked again
				// here, just as UpdateLikeBtnStatus does.
				myBottomBarLikeImg.setImageResource(R.drawable.wstx_menu_day_liked);
			}
			else
			{
				myBottomBarLikeImg.setImageResource(R.drawable.wstx_menu_day_unliked);
			}
			//设置文章内容菜单控件
			myMenuLayout.setBackgroundResource(R.drawable.wstx_menu_day);
			//设置收藏文本和图片控件
			if(isCollected)
			{
				// The collect icon follows isCollected in the same way. The collect label text is
				// set only in UpdateCollectBtnStatus.
				myMenuCollectImg.setImageResource(R.drawable.wstx_menu_day_collected);
			}
			else
			{
				myMenuCollectImg.setImageResource(R.drawable.wstx_menu_day_uncollected);
			}
			myMenuCollectTxt.setTextColor(myContext.getResources().getColor(R.color.news$article$day_menu_txt));
			myMenuDivider1.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$day_menu_divider));
			//设置分享文本和图片控件
			myMenuShareImg.setImageResource(R.drawable.wstx_menu_day_share);
			myMenuShareTxt.setTextColor(myContext.getResources().getColor(R.color.news$article$day_menu_txt));
			myMenuDivider2.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$day_menu_divider));
			//设置开关灯文本和图片控件
			myMenuLightImg.setImageResource(R.drawable.wstx_menu_light_off);
			// The label names the action the entry will perform: in day mode it shows the
			// light-off icon with this text, and night mode shows the opposite.
			myMenuLightTxt.setText("关灯");
			myMenuLightTxt.setTextColor(myContext.getResources().getColor(R.color.news$article$day_menu_txt));

			//信息提示，提示当前界面已改为日间模式
			if(type.equals("change"))
			{
				// The toast appears only on an actual switch, not when the constructor calls this
				// with "init".
				new MyMsg().ShowMessage(myContext, "已切换为日间模式", false);
			}
		}
		//夜间模式样式
		else
		{
			//设置文章内容界面的主布局控件
			myMainLayout.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$night_background));
			//设置标题栏的相关控件
			myActionBarTitleTxt.setTextColor(myContext.getResources().getColor(R.color.news$article$night_actionbar_title));
			myActionBarMenuImg.setImageResource(R.drawable.wstx_icon_menu_night);
			myActionBarLayout.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$night_actionbar_background));
			//设置标题栏底部分隔线控件
			myDivider1.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$night_divider));
			//设置底部栏以上分隔线控件
			myDivider2.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$night_divider));
			//设置底部栏控件
			myBottomBarCommentHintTxt.setTextColor(myContext.getResources().getColor(R.color.news$article$night_bottombar_comment_hint));
			myBottomBarCommentLayout.setBackgroundResource(R.drawable.wstx_editbox_night);
			myBottomBarHintTxt.setTextColor(myContext.getResources().getColor(R.color.news$article$night_bottombar_hint));
			myBottomBarLayout.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$night_bottombar_background));
			//重新设置点赞图标
			if(isLiked)
			{
				myBottomBarLikeImg.setImageResource(R.drawable.wstx_menu_night_liked);
			}
			else
			{
				myBottomBarLikeImg.setImageResource(R.drawable.wstx_menu_night_unliked);
			}
			//设置文章内容菜单控件
			myMenuLayout.setBackgroundResource(R.drawable.wstx_menu_night);
			//设置收藏文本和图片控件
			if(isCollected)
			{
				myMenuCollectImg.setImageResource(R.drawable.wstx_menu_night_collected);
			}
			else
			{
				myMenuCollectImg.setImageResource(R.drawable.wstx_menu_night_uncollected);
			}
			myMenuCollectTxt.setTextColor(myContext.getResources().getColor(R.color.news$article$night_menu_txt));
			myMenuDivider1.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$night_menu_divider));
			//设置分享文本和图片控件
			myMenuShareImg.setImageResource(R.drawable.wstx_menu_night_share);
			myMenuShareTxt.setTextColor(myContext.getResources().getColor(R.color.news$article$night_menu_txt));
			myMenuDivider2.setBackgroundColor(myContext.getResources().getColor(R.color.news$article$night_menu_divider));
			//设置开关灯文本和图片控件
			myMenuLightImg.setImageResource(R.drawable.wstx_menu_light_on);
			myMenuLightTxt.setText("开灯");
			myMenuLightTxt.setTextColor(myContext.getResources().getColor(R.color.news$article$night_menu_txt));

			//信息提示，提示当前界面已改为夜间模式
			if(type.equals("change"))
			{
				new MyMsg().ShowMessage(myContext, "已切换为夜间模式", false);
			}
		}
	}//SetViewMode结束

	//发起请求，获取用户对文章的点赞状态
	public void GetLikeStatus()
	{
		// The reply comes back on myHandler under the "getLikeStatus" tag. The caller then sets
		// isLiked and calls UpdateLikeBtnStatus.
		try
		{
			//创建请求时传递的参数JSON对象
			JSONObject jsonObject = new JSONObject();
			//添加资讯ID数据到jsonObject对象中
			jsonObject.put("articleId", myArticleId);

			//发起请求获取点赞状态，并传递参数
			new MyNetWork().SendRequest(myContext, myHandler, "getLikeStatus", "news", "GetUserArticleLikeStatus", jsonObject);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}//GetLikeStatus结束

	//更新赞的按钮状态
	public void UpdateLikeBtnStatus(boolean isFinishRequest)
	{
		//点赞按钮设置，isLiked是根据服务器返回的状态进行预设置的
		if(isLiked)
		{
			//如果显示点赞，需要进行的操作
			if(isFinishRequest)
			{
				// With isFinishRequest true, the call comes after a finished request: it shows a
				// toast and clears the refresh and progress state. With false, as from
				// BindContentData, only the icon changes.
				FinishRequest("已点赞");
			}

			//按照当前日夜间模式设置点赞按钮
			if(MyApp.myViewMode.equals("day"))
			{
				myBottomBarLikeImg.setImageResource(R.drawable.wstx_menu_day_liked);
			}
			else
			{
				myBottomBarLikeImg.setImageResource(R.drawable.wstx_menu_night_liked);
			}
		}
		else
		{
			//如果显示取消点赞，需要进行的操作
			if(isFinishRequest)
			{
				// Same as the liked branch: the toast and the state reset happen only when the
				// call follows a finished request.
				FinishRequest("已取消点赞");
			}

			//按照当前日夜间模式设置点赞按钮
			if(MyApp.myViewMode.equals("day"))
			{
				myBottomBarLikeImg.setImageResource(R.drawable.wstx_menu_day_unliked);
			}
			else
			{
				myBottomBarLikeImg.setImageResource(R.drawable.wstx_menu_night_unliked);
			}
		}
	}//UpdateLikeBtnStatus结束

	//更新收藏的按钮状态
	public void UpdateCollectBtnStatus(boolean isFinishRequest)
	{
		//收藏按钮设置，isCollected是根据服务器返回的状态进行预设置的
		if(isCollected)
		{
			//如果显示收藏，需要进行的操作
			if(isFinishRequest)
			{
				// Passing true is what hides the progress bar that the collect click handler
				// showed, which lets clicks through again.
				FinishRequest("收藏成功");
			}

			//按照当前日夜间模式设置菜单中的收藏按钮
			if(MyApp.myViewMode.equals("day"))
			{
				// After the icon is set, the label below is changed to the action a tap will now
				// perform.
				myMenuCollectImg.setImageResource(R.drawable.wstx_menu_day_collected);
			}
			else
			{
				myMenuCollectImg.setImageResource(R.drawable.wstx_menu_night_collected);
			}
			//修改显示文本
			myMenuCollectTxt.setText("取消收藏");
		}
		else
		{
			//如果显示取消收藏，需要进行的操作
			if(isFinishRequest)
			{
				// Same role as the collected branch: a toast and state reset only when the call
				// follows a finished request.
				FinishRequest("取消收藏成功");
			}

			//按照当前日夜间模式设置菜单中的收藏按钮
			if(MyApp.myViewMode.equals("day"))
			{
				myMenuCollectImg.setImageResource(R.drawable.wstx_menu_day_uncollected);
			}
			else
			{
				myMenuCollectImg.setImageResource(R.drawable.wstx_menu_night_uncollected);
			}
			//修改显示文本
			myMenuCollectTxt.setText("收藏");
		}
	}//UpdateCollectBtnStatus结束

	//点击标题栏菜单按钮，显示或隐藏菜单
	@SuppressWarnings("deprecation")
	public void ClickMenuBtn()
	{
		//首次点击时创建菜单窗体，菜单显示在标题栏下方右侧
		if(myPopupWindowMenu == null)
		{
			//设置菜单宽度
			int menuWidth = new MyApp().DPConvertToPX(myContext, 120f);
			//设置XY坐标
			myMenuXOffset = new MyApp().ScreenWidth(myContext) - menuWidth;
			// The x offset right-aligns the 120dp menu under the action bar, and the y offset
			// drops it 0.5dp. For example, a 1080px-wide screen at density 3 gives a 360px menu
			// and an x offset of 720px.
			myMenuYOffset = new MyApp().DPConvertToPX(myContext, 0.5f);
			//创建PopupWindow对象myPopupWindowMenu，点击显示该菜单窗体布局界面
			myPopupWindowMenu = new PopupWindow(myMenuLayout, menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			//设置窗体布局界面以外其它地方的触摸操作能响应
			myPopupWindowMenu.setOutsideTouchable(true);
			//设置空背景，使点击窗体外部时能关闭菜单
			myPopupWindowMenu.setBackgroundDrawable(new BitmapDrawable());
			// Applies the outside-touch and background settings to the new window before its first
			// show.
			myPopupWindowMenu.update();
		}

		// Each tap on the bar button toggles the menu: it shows when hidden and dismisses when
		// showing.
		if(myPopupWindowMenu.isShowing() == false)
		{
			//显示菜单窗体布局界面
			myPopupWindowMenu.showAsDropDown(myActionBarLayout, myMenuXOffset, myMenuYOffset);
		}
		else
		{
			//移除菜单窗体布局界面
			myPopupWindowMenu.dismiss();
		}
	}//ClickMenuBtn结束

	/**
	 * Clicks are refused while a pull refresh runs or the progress bar is visible. Otherwise the
	 * answer comes from MyValidate.IsCanShortClick, and both the menu handlers and outside callers
	 * can use it.
	 */
	public boolean IsCanClick()
	{
		//检查是否能够点击，如果正在刷新数据或进度条正在显示，则不能响应点击操作；否则检查可以点击的时间间隔
		return (myPtrView.isRefreshing() || myProgressBar.getVisibility() == View.VISIBLE) ? false : new MyValidate().IsCanShortClick();
	}

	//结束请求：提示信息，并停止下拉刷新和隐藏进度条
	public void FinishRequest(String message)
	{
		// Passing "" skips the toast and only resets the refresh and progress state.
		if(!message.equals(""))
		{
			//信息提示
			new MyMsg().ShowMessage(myContext, message, false);
		}

		//停止刷新
		if(myPtrView.isRefreshing())
		{
			// Ends the running pull-to-refresh so the list leaves its refreshing state. The check
			// keeps the call to when a refresh is actually running.
			myPtrView.onRefreshComplete();
		}
		//设置进度条不可见，隐藏
		if(myProgressBar.getVisibility() == View.VISIBLE)
		{
			// Hiding the bar is what lets IsCanClick accept clicks again.
			myProgressBar.setVisibility(View.GONE);
		}
	}
}//MyNewsArticle类结束
