/*
 * Shows a pull-to-refresh list of news items for one news type, each with its videos, fetched from
 * the server page by page. GetData builds a request, and the reply arrives on ClassHandler, which
 * passes a successful result to BindData. BindData appends the records to myNewsList and flattens
 * them into title, video and divider rows in myViewList, which MyAdapter draws by row type.
 * Tapping a video row or its cover opens MyVideoActivity with that video's title, uu and vu.
 * Callers use Resume for the first load and Refresh to reload from scratch.
 */
package com.talrilia.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.MyVideo;
import com.talrilia.functions.SerializableMap;
import com.talrilia.mobile.MyVideoActivity;
import com.talrilia.mobile.R;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class MyNewsHomeVideoPage {
	private Context myContext;
    private Handler myHandler;
    
    private PullToRefreshListView myPtrView;
    private BaseAdapter myAdapter;
    
    /**
     * Id of the last loaded news item, sent as the paging cursor; an empty value asks for the
     * first page.
     */
    private String myPagingFlagId = "";
    /**
     * Page size, sent to the server as a string.
     */
    private String myNewsCount = "5"; 
    
    private String myTypeValue;
    
    /**
     * One map per news item (id, title, videos); its last id drives paging, and whether it is
     * empty picks the empty-result message.
     */
    private List<Map<String, Object>> myNewsList = new ArrayList<Map<String, Object>>();
    /**
     * Flattened rows that MyAdapter shows, each with a viewType of title, video or divider; list
     * positions index this list, not myNewsList.
     */
    private List<Map<String, Object>> myViewList = new ArrayList<Map<String, Object>>();
    
    /**
     * Wires the list found in rootLayout to the adapter, the refresh callbacks and the click
     * handler; no data is requested until Resume or Refresh is called.
     */
    public MyNewsHomeVideoPage(Context context, LinearLayout rootLayout, String typeValue) {
        myContext = context;
        myHandler = new ClassHandler(this);
        myAdapter = new MyAdapter();
        
        myTypeValue = typeValue;
        
        myPtrView = (PullToRefreshListView) rootLayout.findViewById(R.id.wstx_news$home_video_page_ptrview);
        myPtrView.setAdapter(myAdapter);
        myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				GetData("refresh");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				GetData("load");
			}
		});
        myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are offset by the pull-to-refresh header row
				int nPosition = position - 1;
				// Checking nPosition against zero ignores a tap on the header row; title and
				// divider rows do nothing when tapped.
				if (IsCanClick() && nPosition >= 0) {
					if (myViewList.get(nPosition).get("viewType").equals("video")) {
						GoToVideoPage(nPosition);
					}
				}
			}
		});
        // Image loading is paused both while the list is scrolled and while it flings.
        myPtrView.getRefreshableView().setOnScrollListener(new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true));
        
        new MyPullToRefresh().Init(myPtrView);
    }
    
    /**
     * Loads the first page only when nothing is loaded yet, so calling this on each return to the
     * page does not fetch again.
     */
    public void Resume() {
    	if (myNewsList.isEmpty()) {
        	GetData("init");
        }
    }
    
    public void Refresh() {
		GetData("refresh");
	}
    
    private void GetData(String type) {
    	// Only "load" sends a cursor; "init" and "refresh" both request from the start. Example:
    	// if the last loaded item has id 42, a pull-up sends pagingFlagId "42".
    	if (type.equals("load") && !myNewsList.isEmpty()) {
        	myPagingFlagId = myNewsList.get(myNewsList.size() - 1).get("id").toString();
        } else {
        	myPagingFlagId = "";
        }
        
        // Clearing before the request empties the list at once, so a refresh never appends to the
        // old rows.
        if (type.equals("refresh")) {
        	myNewsList.clear();
        	myViewList.clear();
        	myAdapter.notifyDataSetChanged();
        }
    	
        try {
        	JSONObject requestData = new JSONObject();
			requestData.put("newsType", myTypeValue);
            requestData.put("pagingFlagId", myPagingFlagId);
            requestData.put("newsCount", myNewsCount);
			// The reply comes back through myHandler, tagged "getData".
			new MyNetWork().SendRequest(myContext, myHandler, "getData", "news", "GetNews", requestData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Parses the reply into news maps, then appends them to both lists. A JSON error stops parsing
     * but keeps the items already read, so a partly bad reply still shows its earlier items.
     */
    private void BindData(JSONObject resultData) {
    	List<Map<String, Object>> nNewsList = new ArrayList<Map<String, Object>>();
    	try {
			JSONArray newsArray = resultData.getJSONArray("news");
			for (int n = 0; n < newsArray.length(); n++) {
				List<Map<String, Object>> videoList = new ArrayList<Map<String, Object>>();
				JSONArray videoArray = newsArray.getJSONObject(n).getJSONArray("videos");
				for (int v = 0; v < videoArray.length(); v++) {
					Map<String, Object> videoMap = new HashMap<String, Object>();
					videoMap.put("id", videoArray.getJSONObject(v).getString("videoId"));
					videoMap.put("title", videoArray.getJSONObject(v).getString("videoTitle"));
					videoMap.put("coverUrl", videoArray.getJSONObject(v).getString("videoCoverUrl"));
					videoMap.put("uu", videoArray.getJSONObject(v).getString("videoUU"));
					videoMap.put("vu", videoArray.getJSONObject(v).getString("videoVU"));
					videoList.add(videoMap);
				}
				Map<String, Object> newsMap = new HashMap<String, Object>();
				newsMap.put("id", newsArray.getJSONObject(n).getString("newsId"));
				newsMap.put("title", newsArray.getJSONObject(n).getString("newsTitle"));
				newsMap.put("videos", videoList);
				nNewsList.add(newsMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	// An empty page ends the request with a message: one text when nothing has ever loaded,
    	// and another when paging has run out.
    	if (!nNewsList.isEmpty()) {
    		if (!myNewsList.isEmpty()) {
    			// When RandomNum, called with the current news count and 20, returns 0, the image
    			// memory cache is cleared before the new rows are added; this never happens on the
    			// first page.
    			if (new MyFunctions().RandomNum(myNewsList.size(), 20) == 0) {
    				new MyApplication().ClearImageLoaderMemoryCache();
    			}
    		}
    		
    		for (Map<String, Object> newsMap : nNewsList) {
    			myNewsList.add(newsMap);
    		}
    		
    		// Example: two items with 2 and 1 videos add seven rows: title, video, video, divider,
    		// title, video, divider.
    		for (Map<String, Object> newsMap : nNewsList) {
    			myViewList.add(TitleMap(newsMap.get("title").toString()));
    			List<Map<String, Object>> videoList = (List<Map<String, Object>>) newsMap.get("videos");
    			for (Map<String, Object> videoMap : videoList) {
    				myViewList.add(VideoMap(videoMap));
    			}
    			myViewList.add(DividerMap());
    		}
			
			myAdapter.notifyDataSetChanged();
			
			// An empty message only stops the refresh indicator.
			FinishRequest("");
    	} else {
    		if (myNewsList.isEmpty()) {
    			FinishRequest("暂无内容");
    		} else {
    			FinishRequest("暂无更多内容");
    		}
    	}
    }
    
    private Map<String, Object> TitleMap(String titleValue) {
    	Map<String, Object> titleMap = new HashMap<String, Object>();
    	titleMap.put("viewType", "title");
    	titleMap.put("title", titleValue);
    	return titleMap;
    }
    
    private Map<String, Object> VideoMap(Map<String, Object> videoMap) {
    	Map<String, Object> nVideoMap = new HashMap<String, Object>();
    	nVideoMap.put("viewType", "video");
    	nVideoMap.put("id", videoMap.get("id").toString());
    	nVideoMap.put("title", videoMap.get("title").toString());
    	nVideoMap.put("coverUrl", videoMap.get("coverUrl").toString());
    	nVideoMap.put("uu", videoMap.get("uu").toString());
    	nVideoMap.put("vu", videoMap.get("vu").toString());
    	return nVideoMap;
    }
    
    private Map<String, Object> DividerMap() {
    	Map<String, Object> dividerMap = new HashMap<String, Object>();
    	dividerMap.put("viewType", "divider");
    	return dividerMap;
    }
    
    /**
     * Clicks are refused while a refresh is running, when the lists may be cleared or growing;
     * otherwise MyValidate decides.
     */
    private boolean IsCanClick() {
		if (myPtrView.isRefreshing()) {
			return false;
		} else {
			return new MyValidate().IsCanShortClick();
		}
	}
    
    /**
     * Shows msgValue only when it is non-empty, then stops the pull indicator if it is still
     * running; both the success and the error paths end here.
     */
    private void FinishRequest(String msgValue) {
		if (!msgValue.equals("")) {
			new MyMsg().ShowMessage(myContext, msgValue, false);
		}
		
		if (myPtrView.isRefreshing()) {
			myPtrView.onRefreshComplete();
		}
	}
    
    /**
     * Holds the page through a WeakReference so that pending replies do not keep it alive; replies
     * that arrive after the page is collected are dropped.
     */
    private static class ClassHandler extends Handler {
    	WeakReference<MyNewsHomeVideoPage> currentPage;
    	ClassHandler(MyNewsHomeVideoPage page) {
    		currentPage = new WeakReference<MyNewsHomeVideoPage>(page);
    	}
    	
    	@Override
        public void handleMessage(Message msg) {
        	MyNewsHomeVideoPage page = currentPage.get();
        	if (page == null) {
        		return;
        	}
        	String typeValue = msg.getData().getString("type");
        	String msgValue = msg.getData().getString("msg");
			// Only "getData" replies are handled; any other type is ignored.
			if (typeValue.equals("getData")) {
				if (msgValue.equals("success")) {
					// On success the parsed JSON sits under "result" in the map carried as
					// "extra".
					JSONObject extraJson = (JSONObject) ((SerializableMap) msg.getData().get("extra")).GetMap().get("result");
           			page.BindData(extraJson);
           		} else {
           			// The error text is shown without its "err：" prefix.
           			page.FinishRequest(msgValue.replace("err：", ""));
           		}
           	}
        }
    }
    
    @SuppressLint("InflateParams")
	private class MyAdapter extends BaseAdapter {
    	private int ViewType_Title = 0;
    	private int ViewType_Video = 1;
    	private int ViewType_Divider = 2;
    	
    	@Override
		public int getCount() {
			return myViewList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Any viewType other than title or video, including divider, maps to type 2; returned
			// values must stay below getViewTypeCount.
			String viewType = myViewList.get(position).get("viewType").toString();
			if (viewType.equals("title")){
				return ViewType_Title;
			} else if (viewType.equals("video")) {
				return ViewType_Video;
			} else {
				return ViewType_Divider;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyViewHolder holder;
			// Divider rows get an empty holder, since they show no data.
			if (convertView == null) {
				holder = new MyViewHolder();
				if (getItemViewType(position) == ViewType_Title) {
					convertView = LayoutInflater.from(myContext).inflate(R.layout.wstx_news_home_video_title_item, null);
					holder.titleTitleTxt = (TextView) convertView.findViewById(R.id.wstx_news$home_video_title_item_title_txt);
				} else if (getItemViewType(position) == ViewType_Video) {
					convertView = LayoutInflater.from(myContext).inflate(R.layout.wstx_news_home_video_video_item, null);
					holder.coverImg = (ImageView) convertView.findViewById(R.id.wstx_news$home_video_video_item_cover_img);
				} else {
					convertView = LayoutInflater.from(myContext).inflate(R.layout.wstx_news_home_video_divider_item, null);
				}
				convertView.setTag(holder);
			} else {
				holder = (MyViewHolder) convertView.getTag();
			}
			
			if (getItemViewType(position) == ViewType_Title) {
				holder.titleTitleTxt.setText(myViewList.get(position).get("title").toString());
			} else if (getItemViewType(position) == ViewType_Video) {
				// The position is copied into a final local so that the cover click opens the row
				// bound now.
				final int videoPosition = position;
				new MyVideo().LoadCover(holder.coverImg, myViewList.get(position).get("coverUrl").toString(), 0, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (IsCanClick()) {
							GoToVideoPage(videoPosition);
						}
					}
				});
			}
			
			return convertView;
		}
    }
    
    /**
     * Expects a video row; title and divider maps have no uu or vu.
     */
    private void GoToVideoPage(int position) {
    	Bundle videoBundle = new Bundle();
        videoBundle.putString("title", myViewList.get(position).get("title").toString());
        videoBundle.putString("uu", myViewList.get(position).get("uu").toString());
        videoBundle.putString("vu", myViewList.get(position).get("vu").toString());
        Intent intent = new Intent(myContext, MyVideoActivity.class);
        intent.putExtras(videoBundle);
        myContext.startActivity(intent);
    }
    
    /**
     * Caches child views; each field is set only for its own row type.
     */
    private static class MyViewHolder {
    	TextView titleTitleTxt;
    	ImageView coverImg;
    }
}
