/*
 * Shows store commodity classifications in two panes: a list of top-level parents and a grid of
 * the selected parent's children. Init reads the tree from a local SQLite table. If that table has
 * no parents, it requests the tree from the server, and ClassHandler passes the reply to
 * WriteDataToDB, which stores it, rereads the table and binds it. Both adapters read shared state:
 * myParentPosition marks the selected parent, and myChildList is that parent's child list.
 * Refresh, search and item taps all pass through IsCanClick, and searching or choosing a child
 * opens StoreCommoditiesFilterActivity with a type and a value.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talrilia.app.MyApplication;
import com.talrilia.app.MyDB;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyHotSearchKeyword;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MySearchKeyword;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.store.MyStore;
import com.talrilia.widgets.MyImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class StoreCommoditiesClassificationsActivity extends AppCompatActivity {

	private Handler myHandler;

	/**
	 * Table read by ParentList; top-level rows have an empty parentId and child rows hold their
	 * parent's id in parentId.
	 */
	public static String myDBName = "storeCommoditiesClassifications";

	private ProgressBar myProgressBar;
	private ImageView myRefreshBtn;

	private EditText mySearchETxt;

	private ListView myParentListView;

	/**
	 * Each entry holds "name" and "childs", the latter a list of maps with "id", "name" and
	 * "iconUrl", as built by ParentList.
	 */
	private List<Map<String, Object>> myParentList = new ArrayList<Map<String, Object>>();

	/**
	 * Index into myParentList of the highlighted parent; the parent adapter styles this row red,
	 * and the grid shows its children.
	 */
	private int myParentPosition;

	private GridView myChildGridView;

	/**
	 * Reassigned to the selected parent's own "childs" list object, so the child adapter always
	 * reads that parent's children.
	 */
	private List<Map<String, Object>> myChildList = new ArrayList<Map<String, Object>>();

	private BaseAdapter myParentAdapter;
	private BaseAdapter myChildAdapter;

	private List<String> myHotSearchKeywordList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_store_commodities_classifications);
		Init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.store_commodities_classifications, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The hint is recomputed on every resume from the keyword list loaded in Init; a blank
		// keyword search later falls back to this hint.
		mySearchETxt.setHint(new MyStore().HotSearchKeyword(myHotSearchKeywordList));
	}

	@Override
	protected void onPause() {
		super.onPause();
		new MyApplication().ClearImageLoaderMemoryCache();
	}

	public void btnGoBack_click(View view) {
		this.finish();
	}

	public void btnRefresh_click(View view) {
		new MyFunctions().HideSoftKeyboard(this, mySearchETxt);
		// Ignored while a request is running, which the visible progress bar signals.
		if (IsCanClick()) {
			GetData();
		}
	}

	public void btnSearch_click(View view) {
		if (IsCanClick()) {
			GoToCommoditiesFilterPage("ByKeyword", mySearchETxt.getText().toString());
		}
	}

	private void Init() {
		// The handler must exist before any GetData call, because SendRequest is given it to
		// deliver the reply.
		myHandler = new ClassHandler(this);

		myParentAdapter = new MyParentAdapter();
		myChildAdapter = new MyChildAdapter();

		myRefreshBtn = (ImageView) this.findViewById(R.id.store$commodities$classifications_refresh_btn);

		mySearchETxt = (EditText) this.findViewById(R.id.store$commodities$classifications_headbar_search_etxt);
		mySearchETxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (IsCanClick()) {
						GoToCommoditiesFilterPage("ByKeyword", v.getText().toString());
					}
				}
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}
		});

		myParentListView = (ListView) this.findViewById(R.id.store$commodities$classifications_parent_listview);
		myParentListView.setAdapter(myParentAdapter);
		myParentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				new MyFunctions().HideSoftKeyboard(StoreCommoditiesClassificationsActivity.this, mySearchETxt);
				if (IsCanClick()) {
					// Tapping the parent that is already selected does nothing.
					if (position != myParentPosition) {
						// getChildAt works on visible rows, so offset by the first visible position
						View nowParentView = myParentListView.getChildAt(myParentPosition - myParentListView.getFirstVisiblePosition());
						if (nowParentView != null) {
							nowParentView.setBackgroundColor(getResources().getColor(R.color.white));
							((TextView) nowParentView.findViewById(
									R.id.wstx_store$commodities$classifications_partent_item_txt)).setTextColor(getResources().getColor(R.color.black));
							nowParentView.findViewById(R.id.wstx_store$commodities$classifications_partent_item_divider).setVisibility(View.VISIBLE);
						}

						// The new row is restyled in place instead of refreshing the whole list;
						// getView applies the same styles whenever a row is bound.
						view.setBackgroundColor(Color.WHITE);
						((TextView) view.findViewById(R.id.wstx_store$commodities$classifications_partent_item_txt)).setTextColor(getResources().getColor(R.color.red));
						view.findViewById(R.id.wstx_store$commodities$classifications_partent_item_divider).setVisibility(View.GONE);

						myParentPosition = position;
						// The grid is switched to the tapped parent's children, then redrawn.
						myChildList = (List<Map<String, Object>>) myParentList.get(myParentPosition).get("childs");
						myChildAdapter.notifyDataSetChanged();
					}
				}
			}
		});

		myChildGridView = (GridView) this.findViewById(R.id.store$commodities$classifications_child_gridview);
		myChildGridView.setAdapter(myChildAdapter);
		myChildGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (IsCanClick()) {
					GoToCommoditiesFilterPage("ByClassificationId", myChildList.get(position).get("id").toString());
				}
			}
		});

		// The two true flags pause image loading while the grid scrolls and while it flings.
		myChildGridView.setOnScrollListener(new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true));

		myProgressBar = (ProgressBar) this.findViewById(R.id.store$commodities$classifications_progressbar);

		myHotSearchKeywordList = new MyHotSearchKeyword().HotSearchKeywordList(StoreCommoditiesClassificationsActivity.this, "store");

		// Cached rows are shown when present; the network is used only when the table holds no
		// parent rows.
		myParentList = ParentList();
		if (myParentList.isEmpty()) {
			GetData();
		} else {
			BindData();
		}
	}

	private void GetData() {
		// The refresh button stays hidden while loading. It is shown again only when the request
		// fails or its response cannot be read.
		if (myRefreshBtn.getVisibility() == View.VISIBLE) {
			myRefreshBtn.setVisibility(View.GONE);
		}

		// IsCanClick treats this visible bar as "request running" and blocks taps until
		// FinishRequest hides it.
		myProgressBar.setVisibility(View.VISIBLE);

		// The reply comes back to ClassHandler tagged with type "getClassifications".
		new MyNetWork().SendRequest(this, myHandler, "getClassifications", "store", "GetStoreCommodityClassification", new JSONObject());
	}

	private void BindData() {
		// Always selects the first parent, so myParentList must hold at least one entry or get(0)
		// throws.
		myParentPosition = 0;
		myChildList = (List<Map<String, Object>>) myParentList.get(0).get("childs");
		myParentAdapter.notifyDataSetChanged();
		myChildAdapter.notifyDataSetChanged();
		// An empty message makes FinishRequest only hide the progress bar.
		FinishRequest("");
	}

	private List<Map<String, Object>> ParentList() {
		List<Map<String, Object>> parentList = new ArrayList<Map<String, Object>>();
		// One connection serves both queries and is closed before returning; each parent row
		// triggers a second query for its children.
		SQLiteDatabase db = new MyDB(this).getWritableDatabase();
		// Both queries sort by _id ascending, so order follows insertion. Example: a parent with
		// id P and two rows whose parentId is P yields one map whose "childs" holds two maps.
		Cursor curParents = db.query(myDBName, null, "parentId=''", null, null, null, "_id asc");
		if (curParents.getCount() > 0) {
			while (curParents.moveToNext()) {
				List<Map<String, Object>> childList = new ArrayList<Map<String, Object>>();
				Cursor curChilds = db.query(myDBName, null,
						"parentId=?", new String[] { curParents.getString(curParents.getColumnIndex("id")) }, null, null, "_id asc");
				if (curChilds.getCount() > 0) {
					while (curChilds.moveToNext()) {
						Map<String, Object> childMap = new HashMap<String, Object>();
						childMap.put("id", curChilds.getString(curChilds.getColumnIndex("id")));
						childMap.put("name", curChilds.getString(curChilds.getColumnIndex("name")));
						childMap.put("iconUrl", curChilds.getString(curChilds.getColumnIndex("iconUrl")));
						childList.add(childMap);
					}
				}
				curChilds.close();

				Map<String, Object> parentMap = new HashMap<String, Object>();
				// The parent's id is not kept, only its name and children.
				parentMap.put("name", curParents.getString(curParents.getColumnIndex("name")));
				parentMap.put("childs", childList);
				parentList.add(parentMap);
			}
		}
		curParents.close();
		db.close();
		return parentList;
	}

	private void WriteDataToDB(JSONObject cData) {
		try {
			// A reply lacking the "classifications" array throws JSONException, which lands in the
			// catch below; on success the table is reread so the screen matches the stored rows.
			new MyStore().WrireCommoditiesClassificationsDataToDB(this, cData.getJSONArray("classifications"));
			myParentList = ParentList();
			BindData();
		} catch (JSONException e) {
			e.printStackTrace();
			// Shows the refresh button so the user can retry.
			myRefreshBtn.setVisibility(View.VISIBLE);
			FinishRequest("");
		}
	}

	private boolean IsCanClick() {
		// A visible progress bar means a request is in flight, so the tap is refused.
		if (myProgressBar.getVisibility() == View.VISIBLE) {
			// 正在发送请求
			return false;
		} else if (!new MyValidate().IsCanShortClick()) {
			// 快速点击
			return false;
		} else {
			return true;
		}
	}

	private void FinishRequest(String msg) {
		// An empty message skips the popup, so callers pass "" to just end loading.
		if (!msg.equals("")) {
			new MyMsg().ShowMessage(this, msg, false);
		}
		if (myProgressBar.getVisibility() == View.VISIBLE) {
			myProgressBar.setVisibility(View.GONE);
		}
	}

	private void GoToCommoditiesFilterPage(String type, String value) {
		if (type.equals("ByKeyword")) {
			// A blank keyword falls back to the hint set in onResume.
			if (new MyValidate().IsStrEmpty(value, true)) {
				value = mySearchETxt.getHint().toString();
			}
			if (!value.equals("")) {
				// Non-empty keywords are saved under "store" before the filter page opens.
				new MySearchKeyword().InsertOrUpadteDB(this, "store", "", value);
			}
		}
		// The filter page receives "type", either "ByKeyword" or "ByClassificationId", and its
		// matching "value".
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putString("value", value);
		Intent intent = new Intent(this, StoreCommoditiesFilterActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Static with a weak reference so queued messages do not keep a finished activity alive;
	 * replies arriving after it is gone are dropped.
	 */
	private static class ClassHandler extends Handler {
		WeakReference<StoreCommoditiesClassificationsActivity> currentActivity;

		ClassHandler(StoreCommoditiesClassificationsActivity activity) {
			currentActivity = new WeakReference<StoreCommoditiesClassificationsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String requestType = bundle.getString("type");
			String requestState = bundle.getString("msg");
			StoreCommoditiesClassificationsActivity activity = currentActivity.get();
			if (activity == null) {
				return;
			}
			if (requestType.equals("getClassifications")) {
				if (requestState.equals("success")) {
					// On success, "extra" carries a SerializableMap whose "result" entry is the
					// JSON passed to WriteDataToDB.
					SerializableMap rData = (SerializableMap) bundle.get("extra");
					JSONObject cData = (JSONObject) rData.GetMap().get("result");
					activity.WriteDataToDB(cData);
				} else {
					// Shows the refresh button again so the failed load can be retried.
					if (activity.myRefreshBtn.getVisibility() == View.GONE) {
						activity.myRefreshBtn.setVisibility(View.VISIBLE);
					}
					// Error states carry a "err：" prefix with a full-width colon, stripped before
					// display; for example "err：timeout" becomes "timeout".
					requestState = requestState.replace("err：", "");
					activity.FinishRequest(requestState);
				}
			}
		}
	}

	/**
	 * Caches a parent row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private static class ParentViewHolder {
		TextView parentTxt;
		View parentDivider;
	}

	/**
	 * Same caching for grid cells.
	 */
	private static class ChildViewHolder {
		MyImageView childIcon;
		TextView childName;
	}

	public class MyParentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return myParentList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row map; this code never calls it.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ParentViewHolder holder;
			if (view == null) {
				holder = new ParentViewHolder();
				view = LayoutInflater.from(StoreCommoditiesClassificationsActivity.this).inflate(R.layout.wstx_store_commodities_classifications_partent_item, null);
				holder.parentTxt = (TextView) view.findViewById(R.id.wstx_store$commodities$classifications_partent_item_txt);
				holder.parentDivider = view.findViewById(R.id.wstx_store$commodities$classifications_partent_item_divider);
				view.setTag(holder);
			} else {
				holder = (ParentViewHolder) view.getTag();
			}
			holder.parentTxt.setText(myParentList.get(position).get("name").toString());
			// Both branches set every style because a recycled view may still carry another row's
			// highlight.
			if (myParentPosition == position) {
				holder.parentTxt.setTextColor(getResources().getColor(R.color.red));
				holder.parentDivider.setVisibility(View.GONE);
				view.setBackgroundColor(Color.WHITE);
			} else {
				holder.parentTxt.setTextColor(getResources().getColor(R.color.black));
				holder.parentDivider.setVisibility(View.VISIBLE);
				view.setBackgroundColor(getResources().getColor(R.color.white));
			}
			return view;
		}
	}

	public class MyChildAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return myChildList.size();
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
		public View getView(final int position, View view, ViewGroup parent) {
			ChildViewHolder holder;
			if (view == null) {
				holder = new ChildViewHolder();
				view = LayoutInflater.from(StoreCommoditiesClassificationsActivity.this).
						inflate(R.layout.wstx_store_commodities_classifications_child_item, null);
				holder.childIcon = (MyImageView) view.findViewById(R.id.wstx_store$commodities$classifications_child_item_icon);
				holder.childName = (TextView) view.findViewById(R.id.wstx_store$commodities$classifications_child_item_name);
				view.setTag(holder);
			} else {
				holder = (ChildViewHolder) view.getTag();
			}
			final String classificationId = myChildList.get(position).get("id").toString();
			// The icon is reinitialized with this row's URL on every bind, since the cell may have
			// shown another child before.
			holder.childIcon.Init(myChildList.get(position).get("iconUrl").toString(), -1, "small");
			// Taps on the icon open the filter page with the id captured for this position,
			// matching the grid's item click.
			holder.childIcon.BindOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (IsCanClick()) {
						GoToCommoditiesFilterPage("ByClassificationId", classificationId);
					}
				}
			});
			holder.childIcon.LoadImg();
			holder.childName.setText(myChildList.get(position).get("name").toString());
			return view;
		}
	}
}
