/*
 * Shows a searchable, paged list of forum posts for a keyword that arrives in the launching intent
 * under "keyword". Init wires up the search box and the pull-to-refresh list, then asks for the
 * first page. GetData sends a JSON request through MyNetWork with the activity's handler.
 * ClassHandler takes the reply and passes a success to BindData, which parses the posts into maps
 * and appends them to myPostList, or passes a failure to FinishRequest. The loader, MyAdapter and
 * the click handlers all share myPostList by position, and paging sends the id of its last entry.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talrilia.app.MyApplication;
import com.talrilia.bbs.MyBBS;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyHotSearchKeyword;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MySearchKeyword;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.widgets.MyImageView;
import com.talrilia.widgets.MyPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBSHomePostsActivity extends AppCompatActivity {
	/**
	 * myPostCount is sent as postCount on every request. myPagingFlagId holds the id of the last
	 * loaded post for a "load" request and is empty for every other request type.
	 */
	private String myKeyword,myPostCount="10",myPagingFlagId;
	private List<String> myHotKeywordList;
	/**
	 * Each map holds the keys written in BindData. The adapter and the click handlers index this
	 * list directly, so the adapter must be notified after every change to it.
	 */
	private List<Map<String, Object>> myPostList=new ArrayList<>();	
	private PullToRefreshListView myPtrView;
	private Handler myHandler;
	private BaseAdapter myAdapter;
	private ProgressBar myProgressBar;
	private EditText mySearchETxt;
	private InputMethodManager myInputMethodManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bbs_home_posts);		
		Init();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bbs_home_posts, menu);
		return false;		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();     
        if (id == R.id.action_settings) {return true;}
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	protected void onResume(){
		super.onResume();
		// The hint is chosen again from the hot keywords on each resume. With an empty list the
		// existing hint stays.
		if(!myHotKeywordList.isEmpty()) {
			mySearchETxt.setHint(myHotKeywordList.get(new MyFunctions().RandomNum(0, myHotKeywordList.size())));
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// The image loader's memory cache is cleared each time the screen leaves the foreground.
		new MyApplication().ClearImageLoaderMemoryCache();	
	}
	
	public void btnGoBack_click(View v) {
		finish();
	}
	
	public void btnSearch_click(View v) {
		HideSoftKeyboard();
		// The search runs only when MyValidate.IsCanShortClick allows it, the same gate used for
		// taps on list rows.
		if(new MyValidate().IsCanShortClick()){Search(mySearchETxt.getText().toString());}
	}
	
	private void Init() {
		// The handler must exist before the GetData call at the end of Init. It is built on the
		// main thread during onCreate, so replies are handled on that thread.
		myHandler=new ClassHandler(this);	
		myAdapter=new MyAdapter();
		
		myInputMethodManager=(InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		myKeyword=getIntent().getStringExtra("keyword");
		myHotKeywordList=new MyHotSearchKeyword().HotSearchKeywordList(this, "bbs");	
		
		mySearchETxt=(EditText)findViewById(R.id.bbs$home$posts_search_etxt);
		mySearchETxt.setText(myKeyword);
		mySearchETxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {					
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					HideSoftKeyboard();
					if(new MyValidate().IsCanShortClick()){Search(v.getText().toString());}
				}
				return false;
			}
		});	
		
		myPtrView=(PullToRefreshListView)findViewById(R.id.bbs$home$posts_ptrview);
		myPtrView.setAdapter(myAdapter);
		myPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The list reports positions offset by one header row, so position 1 maps to
				// myPostList index 0. A tap on the header gives -1 and is ignored.
				int nPosition=position-1;
				if(IsCanClick()&&nPosition>=0){GoToPostPage(nPosition);}
			}
		});
		myPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {GetData("refresh");}	
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {GetData("load");}
		});
		new MyPullToRefresh().Init(myPtrView);
		// Image loading pauses while the list scrolls and while it flings.
		myPtrView.getRefreshableView().setOnScrollListener(
				new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true));
		
		myProgressBar=(ProgressBar)findViewById(R.id.bbs$home$posts_progressbar);
		
		GetData("init");
	}
	
	private void Search(String nKeyword) {
		myKeyword=nKeyword;
		// Blank input falls back to the hint text, which is the hot keyword currently shown in the
		// box.
		if(new MyValidate().IsStrEmpty(myKeyword, true))	{myKeyword=mySearchETxt.getHint().toString();}
		// Only a non-empty keyword is saved to the "bbs" search history.
		if(!myKeyword.equals("")){new MySearchKeyword().InsertOrUpadteDB(this, "bbs", "", myKeyword);}
		GetData("reset");
	}
	
	private void GetData(String type) {
		// For example, if 20 posts are loaded, "load" sends the id of post 20 so the server
		// returns the posts after it. A "load" on an empty list, and every other type, sends "" to
		// get the first page.
		if (type.equals("load")&&!myPostList.isEmpty()) {myPagingFlagId=myPostList.get(myPostList.size()-1).get("id").toString();} 
		else {myPagingFlagId="";}	
		// "init" and "load" keep the current rows, while "reset" and "refresh" empty the list
		// before the request goes out.
		if(type.equals("reset")||type.equals("refresh")){myPostList.clear();myAdapter.notifyDataSetChanged();}
		// The progress bar appears only when the pull indicator is not already showing. IsCanClick
		// reads this visibility to block taps while a request is pending.
		if(!myPtrView.isRefreshing()){myProgressBar.setVisibility(View.VISIBLE);}	
		
		try {
			JSONObject jsonRequest=new JSONObject();
			jsonRequest.put("plateId ", "");
			jsonRequest.put("requestType", "ByKeyword");
			jsonRequest.put("requestValue", myKeyword);
			jsonRequest.put("postCount", myPostCount);
			jsonRequest.put("pagingFlagId", myPagingFlagId);//下一页帖子从此ID取
			// The "getData" tag comes back in the reply message, and ClassHandler matches on it.
			new MyNetWork().SendRequest(this, myHandler, "getData", "bbs", "GetBBSPosts", jsonRequest);
		} catch (JSONException e) {e.printStackTrace();}		
	}
	
	private void BindData(JSONObject jsonData) {
		List<Map<String, Object>> nPostList=new ArrayList<Map<String,Object>>();
		// A JSONException stops parsing at the bad item. Posts parsed before it are still added
		// below.
		try {
			JSONArray jonsPosts=jsonData.getJSONArray("posts");
			for (int i = 0; i < jonsPosts.length(); i++) {
				Map <String, Object> postMap=new HashMap<String, Object>();
				postMap.put("plateId", jonsPosts.getJSONObject(i).getString("plateId"));
				postMap.put("plateName", jonsPosts.getJSONObject(i).getString("plateName"));
				postMap.put("id", jonsPosts.getJSONObject(i).getString("postId"));
				postMap.put("iconUrl", jonsPosts.getJSONObject(i).getString("postIconUrl"));
				postMap.put("title", jonsPosts.getJSONObject(i).getString("postTitle"));
				postMap.put("digest", jonsPosts.getJSONObject(i).getString("postDigest"));
				postMap.put("author", jonsPosts.getJSONObject(i).getString("postAuthor"));
				postMap.put("readCount", jonsPosts.getJSONObject(i).getInt("postReadCount"));
				postMap.put("commentCount", jonsPosts.getJSONObject(i).getInt("postCommentCount"));
				postMap.put("updateDate", jonsPosts.getJSONObject(i).getString("postUpdateDate"));		
				nPostList.add(postMap);
			}
		} catch (JSONException e) {e.printStackTrace();}

		if(!nPostList.isEmpty()){
			if(!myPostList.isEmpty()&&new MyFunctions().RandomNum(myPostList.size(), 50)==0){new MyApplication().ClearImageLoaderMemoryCache();}
			for(Map <String, Object> nPostMap:nPostList){myPostList.add(nPostMap);}
			myAdapter.notifyDataSetChanged();	
			// Passing an empty message ends the loading indicators without showing a toast.
			FinishRequest("");
		}
		else{if(myPostList.isEmpty()){FinishRequest("暂无帖子");} else{FinishRequest("暂无新帖子");}}
	}
	
	private void HideSoftKeyboard(){
		if(mySearchETxt.hasFocus()){
			mySearchETxt.clearFocus();
			// The keyboard is hidden only when the input method manager reports it is active.
			// Focus is cleared either way.
			if(myInputMethodManager.isActive()){myInputMethodManager.hideSoftInputFromWindow(mySearchETxt.getWindowToken(), 0);}
		}
	}

	/**
	 * Taps are allowed only when no request is pending, meaning the progress bar is hidden and no
	 * pull refresh is running. The short-click gate is then checked as well.
	 */
	private boolean IsCanClick(){
		boolean nResult=false;
		if(myProgressBar.getVisibility()!=View.VISIBLE&&
				!myPtrView.isRefreshing()){nResult=new MyValidate().IsCanShortClick();}
		return nResult;
	}
	
	/**
	 * This is the common end for a success, an empty reply and an error. Each step checks its own
	 * indicator, so it works whether the request began from a pull or from the progress bar.
	 */
	private void FinishRequest(String msg) {
		if(!msg.equals("")){new MyMsg().ShowMessage(this, msg, false);}
		if(myPtrView.isRefreshing()){myPtrView.onRefreshComplete();}
		if(myProgressBar.getVisibility()==View.VISIBLE){myProgressBar.setVisibility(View.GONE);}		
	}
	
	private void GoToPostPage(int position) {
		// The plate name and post id of the row are passed on, with "bbs$home" as the first string
		// argument.
		new MyBBS().GoToPostPage(this, "bbs$home", myPostList.get(position).get("plateName").toString(), myPostList.get(position).get("id").toString());
	}

	private static class ClassHandler extends Handler {
		/**
		 * The weak reference keeps a pending reply from holding a finished activity in memory.
		 */
		WeakReference<BBSHomePostsActivity> currentActivity;
		ClassHandler (BBSHomePostsActivity activity){currentActivity=new WeakReference<BBSHomePostsActivity>(activity);}	
		@Override
		public void handleMessage(Message message) {
			BBSHomePostsActivity activity=currentActivity.get();
			// the activity may already be gone when the response arrives
			if (activity == null) {return;}
			String type=message.getData().getString("type");
			String msg=message.getData().getString("msg");
			if (type.equals("getData")) {
				// On success the parsed JSON sits under "result" in the SerializableMap stored as
				// "extra". Any other msg is treated as an error text, and its "err：" prefix is
				// removed before it is shown.
				if (msg.equals("success")) {activity.BindData((JSONObject)(((SerializableMap) message.getData().get("extra")).GetMap()).get("result"));} 
				else {activity.FinishRequest(msg.replace("err：", ""));}
			}
		}
	}
	
	@SuppressLint("InflateParams")
	private class MyAdapter extends BaseAdapter {
		/**
		 * View type values must lie in 0..getViewTypeCount()-1, which is 0..1 here.
		 */
		private int ViewType_Default=0,ViewType_Special=1;
		
		@Override
		public int getCount() {return myPostList.size();}
		@Override
		public Object getItem(int position) {return position;}
		@Override
		public long getItemId(int position) {return position;}

		@Override
		public int getItemViewType(int position) {
			// A post with a non-empty iconUrl uses the default layout with an image, and an empty
			// iconUrl selects the special layout without one.
			if (!myPostList.get(position).get("iconUrl").equals("")) {return ViewType_Default;} 
			else {return ViewType_Special;}
		}
	    @Override
	    public int getViewTypeCount() {return 2;}
	    
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyViewHolder holder;
			// The list recycles a convertView only for a row of the same view type. The holder
			// from the tag therefore always has the fields for this type filled in.
			if(convertView==null){
				holder=new MyViewHolder();
				if (getItemViewType(position) == ViewType_Default) {
					convertView=LayoutInflater.from(BBSHomePostsActivity.this).inflate(R.layout.wstx_bbs_public_post_default_item, null);
					holder.defaultIconImg=(MyImageView)convertView.findViewById(R.id.wstx_bbs_public_post_default_item_icon_img);
					holder.defaultTitleTxt=(TextView)convertView.findViewById(R.id.wstx_bbs_public_post_default_item_title_txt);
					holder.defaultDigestTxt=(TextView)convertView.findViewById(R.id.wstx_bbs_public_post_default_item_digest_txt);
					holder.defaultUpdateDateTxt=(TextView)convertView.findViewById(R.id.wstx_bbs_public_post_default_item_updatedate_txt);
					holder.defaultAuthorTxt=(TextView)convertView.findViewById(R.id.wstx_bbs_public_post_default_item_author_txt);
					holder.defaultReadCountTxt=(TextView)convertView.findViewById(R.id.wstx_bbs_public_post_default_item_readcount_txt);
					holder.defaultCommentCountTxt=(TextView)convertView.findViewById(R.id.wstx_bbs_public_post_default_item_commentcount_txt);		
				} else {
					convertView=LayoutInflater.from(BBSHomePostsActivity.this).inflate(R.layout.wstx_bbs_public_post_special_item, null);
					holder.specialTitleTxt=(TextView)convertView.findViewById(R.id.wstx_bbs_public_post_special_item_title_txt);
					holder.specialDigestTxt=(TextView)convertView.findViewById(R.id.wstx_bbs_public_post_special_item_digest_txt);
					holder.specialUpdateDateTxt=(TextView)convertView.findViewById(R.id.wstx_bbs_public_post_special_item_updatedate_txt);
					holder.specialAuthorTxt=(TextView)convertView.findViewById(R.id.wstx_bbs_public_post_special_item_author_txt);	
					holder.specialReadCountTxt=(TextView)convertView.findViewById(R.id.wstx_bbs_public_post_special_item_readcount_txt);
					holder.specialCommentCountTxt=(TextView)convertView.findViewById(R.id.wstx_bbs_public_post_special_item_commentcount_txt);
				}
				convertView.setTag(holder);
			}
			else{holder=(MyViewHolder)convertView.getTag();}
			
			if (getItemViewType(position) == ViewType_Default) {
				// A final copy is needed so the anonymous click listener can capture the position.
				final int itemPosition=position;
				
				holder.defaultIconImg.Init(myPostList.get(position).get("iconUrl").toString(), 0, "small");
				// Tapping the icon opens the post through the same IsCanClick gate used for row
				// taps.
				holder.defaultIconImg.BindOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(IsCanClick()){GoToPostPage(itemPosition);}							
							}
						});
				holder.defaultIconImg.LoadImg();
				holder.defaultTitleTxt.setText(myPostList.get(position).get("title").toString());
				holder.defaultDigestTxt.setText(myPostList.get(position).get("digest").toString());
				holder.defaultUpdateDateTxt.setText(myPostList.get(position).get("updateDate").toString());
				holder.defaultAuthorTxt.setText(myPostList.get(position).get("author").toString());				
				// Counts above 9999 are capped for display. For example, 12000 shows as "9999+",
				// while 9999 shows as "9999".
				holder.defaultReadCountTxt.setText(((int)myPostList.get(position).get("readCount"))>9999?"9999+":myPostList.get(position).get("readCount").toString());
				holder.defaultCommentCountTxt.setText(((int)myPostList.get(position).get("commentCount"))>9999?"9999+":myPostList.get(position).get("commentCount").toString());
			} else {
				holder.specialTitleTxt.setText(myPostList.get(position).get("title").toString());
				holder.specialDigestTxt.setText(myPostList.get(position).get("digest").toString());
				holder.specialUpdateDateTxt.setText(myPostList.get(position).get("updateDate").toString());
				holder.specialAuthorTxt.setText(myPostList.get(position).get("author").toString());			
				// The same 9999+ cap applies to rows in the special layout.
				holder.specialReadCountTxt.setText(((int)myPostList.get(position).get("readCount"))>9999?"9999+":myPostList.get(position).get("readCount").toString());
				holder.specialCommentCountTxt.setText(((int)myPostList.get(position).get("commentCount"))>9999?"9999+":myPostList.get(position).get("commentCount").toString());			
			}	
			return convertView;
		}
	}
	
	/**
	 * The holder carries fields for both layouts. Only the set that matches the row's view type is
	 * filled, and the other stays null.
	 */
	private static class MyViewHolder {
		MyImageView defaultIconImg;
		TextView defaultTitleTxt,defaultDigestTxt,defaultUpdateDateTxt,defaultAuthorTxt,defaultReadCountTxt,defaultCommentCountTxt;
		TextView specialTitleTxt,specialDigestTxt,specialUpdateDateTxt,specialAuthorTxt,specialReadCountTxt,specialCommentCountTxt;
	}
}
