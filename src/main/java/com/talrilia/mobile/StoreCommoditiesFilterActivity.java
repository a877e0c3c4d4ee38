/*
 * Shows a paged, sortable list of store commodities for the filter type and value passed in the
 * launching intent. It adds a keyword search box, a list/grid toggle and a right-side sliding menu
 * of price-range and brand filters. Requests go out through MyNetWork with ClassHandler as the
 * callback. Replies come back tagged "getMainData" or "getMenuData" and are routed to the Bind or
 * Finish methods. Menu fields hold a pending choice until confirm copies it into the main filter
 * fields that are sent, and the menu reloads only when myMenuFlag no longer matches myMainFlag. A
 * visible progress bar acts as a busy flag that blocks clicks.
 */
package com.talrilia.mobile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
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
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.talrilia.app.MyApp;
import com.talrilia.app.MyApplication;
import com.talrilia.functions.MyHotSearchKeyword;
import com.talrilia.functions.MyMsg;
import com.talrilia.functions.MyNetWork;
import com.talrilia.functions.MySearchKeyword;
import com.talrilia.functions.MyValidate;
import com.talrilia.functions.SerializableMap;
import com.talrilia.store.MyStore;
import com.talrilia.user.MyUser;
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

/**
 * Layouts are inflated with a null parent here and in the adapter, which this suppression covers.
 */
@SuppressLint("InflateParams")
public class StoreCommoditiesFilterActivity extends FragmentActivity {

	/**
	 * Price range is "start$end" or "" for no limit, brand id is "" for no limit, and order is
	 * "salescount", "price$asc" or "price$desc". myMainFlag is "type$value" and identifies the
	 * filter the list currently shows.
	 */
	private String myMainFilterType, myMainFilterValue,
			myMainFilterPriceRange = "", myMainFilterBrandId = "",
			myMainFilterOrderBy = "salescount", myMainFlag = "";
	private Handler myHandler;
	private InputMethodManager myInputMethodManager;
	/**
	 * Page number sent to the server; it starts at 1, rises on each pull-up load and is stepped
	 * back when a page comes back empty or fails.
	 */
	private int myMainPagingFlagId = 1;
	private BaseAdapter myMainAdapter;
	private EditText myMainSearchETxt;
	private TextView myMainSalesCountTxt, myMainPriceTxt, myMainFilterTxt;
	private ImageView myMainViewModeImg, myMainPriceImg, myMainFilterImg;
	private PullToRefreshGridView myMainPtrView;
	private ProgressBar myMainProgressBar;
	/**
	 * Page size, sent as commodityCount.
	 */
	private String myMainDataCount = "10";
	private List<Map<String, Object>> myMainDataList = new ArrayList<Map<String, Object>>();
	/**
	 * Either "list" or "grid"; getView reads it both when inflating a row and when binding one.
	 */
	private String myMainViewMode = "list";
	private List<String> myMainHotSearchKeywordList;
	private ImageView myMainMaskingImg;

	private FrameLayout myMenuLayout;
	private SlidingMenu myMenu;
	private ImageView myMenuConfirmBtn, myMenuRefreshBtn;
	private LinearLayout myMenuContentlayout, myMenuPriceRangeLayout, myMenuBrandLayout;
	private EditText myMenuPriceRangeStartETxt, myMenuPriceRangeEndETxt;
	private View myMenuPriceRangeDivider;
	private ProgressBar myMenuProgressBar;
	/**
	 * Pending menu choices, not yet applied to the list. myMenuFlag is the myMainFlag the menu
	 * buttons were built for, and "" means the menu must be refetched on its next open.
	 */
	private String myMenuPriceRange = "", myMenuBrandId = "", myMenuFlag = "";
	
	/**
	 * Set by confirm only when the filters changed, and consumed in onClosed so the reload starts
	 * after the menu has closed.
	 */
	private boolean isMenuConfirmBtnClickEvent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_commodities_filter);
		Init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.store_commodities_filter, menu);
		// Returning false keeps the inflated options menu from being shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings)
			return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The hint is refreshed on every resume; MainSearch falls back to it when the box is
		// blank.
		myMainSearchETxt.setHint(new MyStore().HotSearchKeyword(myMainHotSearchKeywordList));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops the image loader's memory cache whenever the screen leaves the foreground.
		new MyApplication().ClearImageLoaderMemoryCache();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isCanExit = false;
		// A first Back press closes the open menu, or otherwise finishes the activity; either way
		// the event counts as handled.
		if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
			if (myMenu.isMenuShowing())
				myMenu.toggle();
			else
				finish();
			isCanExit = true;
		} else
			isCanExit = super.onKeyDown(keyCode, event);
		return isCanExit;
	}

	public void btnMainGoBack_click(View v) {
		finish();
	}

	public void btnMainViewMode_click(View v) {
		HideMainSoftKeyboard();
		if (IsMainCanClick()) {
			myMainProgressBar.setVisibility(View.VISIBLE);
			// Remembered so the same item stays in view after the column count changes.
			int oFirstVisiblePosition = myMainPtrView.getRefreshableView().getFirstVisiblePosition();
			if (myMainViewMode.equals("list")) {
				myMainViewMode = "grid";
				myMainViewModeImg.setImageResource(R.drawable.wstx_icon_viewmode_grid);
				myMainPtrView.getRefreshableView().setNumColumns(2);
				// Grid mode uses 2 columns with spacing of minus 5dp converted to pixels, pulling
				// the cells together.
				myMainPtrView.getRefreshableView().setHorizontalSpacing(-new MyApp().DPConvertToPX(this, 5));
				myMainPtrView.getRefreshableView().setVerticalSpacing(-new MyApp().DPConvertToPX(this, 5));
			} else {
				myMainViewMode = "list";
				myMainViewModeImg.setImageResource(R.drawable.wstx_icon_viewmode_list);
				myMainPtrView.getRefreshableView().setNumColumns(1);
				myMainPtrView.getRefreshableView().setHorizontalSpacing(0);
				myMainPtrView.getRefreshableView().setVerticalSpacing(0);
			}
			// Detaching and reattaching the adapter discards recycled rows inflated for the other
			// mode. Without it, getView would reuse a holder whose fields for the new mode are
			// null.
			myMainPtrView.setAdapter(null);
			myMainPtrView.setAdapter(myMainAdapter);
			myMainPtrView.getRefreshableView().setSelection(oFirstVisiblePosition);
			myMainProgressBar.setVisibility(View.GONE);
		}
	}

	public void btnMainSalesCount_click(View v) {
		HideMainSoftKeyboard();
		if (IsMainCanClick()) {
			myMainSalesCountTxt.setTextColor(getResources().getColor(R.color.red));
			myMainPriceTxt.setTextColor(getResources().getColor(R.color.gray_01));
			// Sorting by sales count resets the price arrow to its neutral icon.
			myMainPriceImg.setImageResource(R.drawable.wstx_icon_up_default);
			myMainFilterOrderBy = "salescount";
			GetMainData("reset");
		}
	}

	public void btnMainPrice_click(View v) {
		HideMainSoftKeyboard();
		if (IsMainCanClick()) {
			myMainSalesCountTxt.setTextColor(getResources().getColor(R.color.gray_01));
			myMainPriceTxt.setTextColor(getResources().getColor(R.color.red));
			// Only ascending flips to descending; any other state, including sales count, goes to
			// ascending. Repeated clicks go asc, desc, asc.
			if (myMainFilterOrderBy.equals("price$asc")) {
				myMainPriceImg.setImageResource(R.drawable.wstx_icon_down_special);
				myMainFilterOrderBy = "price$desc";
			} else {
				myMainPriceImg.setImageResource(R.drawable.wstx_icon_up_special);
				myMainFilterOrderBy = "price$asc";
			}
			GetMainData("reset");
		}
	}
	
	public void btnMainFilter_click(View v) {
		HideMainSoftKeyboard();
		if (IsMainCanClick()) {
			// Resyncs the menu only when its buttons belong to the current filter, which discards
			// uncommitted picks; otherwise onOpened refetches it.
			if (myMainFlag.equals(myMenuFlag)) {
				UpdateMenuPriceRangeETxts("", "", false);
				if (!myMenuPriceRange.equals("") || !myMainFilterPriceRange.equals("")) {
					// Deselects the pending button, then selects the one matching the applied
					// range. If no button matches, as with a custom "50$100", the two halves go
					// back into the edit boxes instead.
					TextView oSelectedPriceRangeBtn = (TextView) myMenuPriceRangeLayout.findViewWithTag("priceRange$" + myMenuPriceRange);
					if (oSelectedPriceRangeBtn != null)
						UpdateMenuItemBtn(oSelectedPriceRangeBtn, false);
					TextView nSelectedPriceRangeBtn = (TextView) myMenuPriceRangeLayout.findViewWithTag("priceRange$" + myMainFilterPriceRange);
					if (nSelectedPriceRangeBtn != null)
						UpdateMenuItemBtn(nSelectedPriceRangeBtn, true);
					else 
						UpdateMenuPriceRangeETxts(myMainFilterPriceRange.split("\\$")[0], myMainFilterPriceRange.split("\\$")[1], true);
					myMenuPriceRange = myMainFilterPriceRange;
				}
				// Same resync for brands: the pending button is turned off and the applied one on.
				if (!myMenuBrandId.equals(myMainFilterBrandId)){
					UpdateMenuItemBtn((TextView) myMenuBrandLayout.findViewWithTag("brand$" + myMenuBrandId), false);
					UpdateMenuItemBtn((TextView) myMenuBrandLayout.findViewWithTag("brand$" + myMainFilterBrandId), true);
					myMenuBrandId = myMainFilterBrandId;
				}					
			}
			// A mask covers the list while the menu is open; onClose hides it again.
			myMainMaskingImg.setVisibility(View.VISIBLE);
			myMenu.showMenu();
		}
	}
	
	public void btnMenuHide_click(View v) {
		myMenu.showContent();
	}

	public void btnMenuConfirm_click(View v) {
		// Validation may first turn typed edit-box prices into myMenuPriceRange, so the comparison
		// below sees the custom range.
		if (IsMenuCanClick() && IsMenuPriceRangeETxtsDataRight()) {
			if (!myMenuPriceRange.equals(myMainFilterPriceRange) || !myMenuBrandId.equals(myMainFilterBrandId)) {
				// The filter indicator turns red whenever either a price range or a brand is
				// applied, and gray when both are cleared.
				if (myMenuPriceRange.equals("") && myMenuBrandId.equals("")) {
					myMainFilterTxt.setTextColor(getResources().getColor(R.color.gray_01));
					myMainFilterImg.setImageResource(R.drawable.wstx_store_commodities_filter_filter_default);	
				} else {
					myMainFilterTxt.setTextColor(getResources().getColor(R.color.red));
					myMainFilterImg.setImageResource(R.drawable.wstx_store_commodities_filter_filter_activated);
				}
				myMainFilterPriceRange = myMenuPriceRange;
				myMainFilterBrandId = myMenuBrandId;
				isMenuConfirmBtnClickEvent = true;
			}
			myMenu.showContent();
		}
	}
	
	/**
	 * Retries the menu load; the refresh button is shown only after a failed load.
	 */
	public void btnMenuRefresh_click(View v) {
		if (IsMenuCanClick())
			GetMenuData();
	}

	private void Init() {
		// The handler, input manager and adapter are created first because later listeners and
		// GetMainData use them. The intent extras must carry "type" and "value".
		myHandler = new ClassHandler(this);
		myInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		Bundle bundle = this.getIntent().getExtras();
		myMainAdapter = new MainAdapter();
		myMainFilterType = bundle.getString("type");
		myMainFilterValue = bundle.getString("value");
		// Builds the "type$value" flag compared against myMenuFlag.
		myMainFlag = myMainFilterType + "$" + myMainFilterValue;
		myMainHotSearchKeywordList = new MyHotSearchKeyword().HotSearchKeywordList(this, "store");
		// ↓↓Main↓↓
		// 搜索文本框
		myMainSearchETxt = (EditText) findViewById(R.id.store$commodities$filter_main_search_etxt);
		// The keyboard's search action runs MainSearch; returning false leaves default handling in
		// place.
		myMainSearchETxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
					MainSearch(v.getText().toString());
				return false;
			}
		});
		// For a keyword filter the keyword is shown in the search box.
		if (myMainFilterType.equals("ByKeyword"))
			myMainSearchETxt.setText(myMainFilterValue);
		// view模式
		myMainViewModeImg = (ImageView) findViewById(R.id.store$commodities$filter_main_viewmode_img);
		// 按销量文本框
		myMainSalesCountTxt = (TextView) findViewById(R.id.store$commodities$filter_main_salescount_txt);
		// 按价格文本框
		myMainPriceTxt = (TextView) findViewById(R.id.store$commodities$filter_main_price_txt);
		// 价格箭头
		myMainPriceImg = (ImageView) findViewById(R.id.store$commodities$filter_main_price_img);
		// 筛选文本框
		myMainFilterTxt = (TextView) findViewById(R.id.store$commodities$filter_main_filter_txt);
		// 筛选图片
		myMainFilterImg = (ImageView) findViewById(R.id.store$commodities$filter_main_filter_img);
		// 主界面
		myMainPtrView = (PullToRefreshGridView) findViewById(R.id.store$commodities$filter_main_ptrview);
		myMainPtrView.setAdapter(myMainAdapter);
		// Pull-down restarts at page 1 with a cleared list; pull-up asks for the next page.
		myMainPtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				GetMainData("refresh");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				GetMainData("load");
			}
		});
		myMainPtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (IsMainCanClick())
					GoToCommodityPage(position);
			}
		});
		// Pauses image loading while the grid is scrolled or flung.
		myMainPtrView.getRefreshableView().setOnScrollListener(
				new PauseOnScrollListener(new MyApplication().ImageLoader(), true, true));
		new MyPullToRefresh().Init(myMainPtrView);
		// 进度条
		myMainProgressBar = (ProgressBar) findViewById(R.id.store$commodities$filter_main_progressbar);
		// 遮罩
		myMainMaskingImg = (ImageView) findViewById(R.id.store$commodities$filter_main_masking_img);
		// ↑↑Main↑↑
		// ↓↓Menu↓↓
		// 菜单布局
		myMenuLayout = (FrameLayout) LayoutInflater.from(this).inflate(
				R.layout.wstx_store_commodities_filter_menu, null);
		// 确认按钮
		myMenuConfirmBtn = (ImageView) myMenuLayout.findViewById(R.id.wstx_store$commodities$filter_menu_confirm_btn);
		// 刷新按钮
		myMenuRefreshBtn = (ImageView) myMenuLayout.findViewById(R.id.wstx_store$commodities$filter_menu_refresh_btn);
		// 菜单内容布局
		myMenuContentlayout = (LinearLayout) myMenuLayout.findViewById(R.id.wstx_store$commodities$filter_menu_content_layout);
		// 价格范围布局
		myMenuPriceRangeLayout = (LinearLayout) myMenuLayout.findViewById(R.id.wstx_store$commodities$filter_menu_pricerange_layout);
		// 价格范围-起始价格ETxt
		myMenuPriceRangeStartETxt = (EditText) myMenuLayout.findViewById(R.id.wstx_store$commodities$filter_menu_pricerange_start_etxt);
		// 价格范围-分隔线
		myMenuPriceRangeDivider = myMenuLayout.findViewById(R.id.wstx_store$commodities$filter_menu_pricerange_divider);
		// 价格范围-终止价格ETxt
		myMenuPriceRangeEndETxt = (EditText) myMenuLayout.findViewById(R.id.wstx_store$commodities$filter_menu_pricerange_end_etxt);
		// 品牌布局
		myMenuBrandLayout = (LinearLayout) myMenuLayout.findViewById(R.id.wstx_store$commodities$filter_menu_brand_layout);
		// 进度条
		myMenuProgressBar = (ProgressBar) myMenuLayout.findViewById(R.id.wstx_store$commodities$filter_menu_progressbar);
		// slidingMenu对象
		myMenu = new SlidingMenu(this);
		// The menu slides in from the right, ignores swipe gestures so only the filter button
		// opens it, and covers four fifths of the screen. For example, 1080 px gives 1080 / 5 * 4
		// = 864 px with integer division.
		myMenu.setMode(SlidingMenu.RIGHT);
		myMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		myMenu.setMenu(myMenuLayout);
		myMenu.setBehindWidth(new MyApp().ScreenWidth(this) / 5 * 4);
		myMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		// slidingMenu监听
		myMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				// Fetches menu content only when it was built for a different filter, or never
				// built.
				if (!myMenuFlag.equals(myMainFlag))
					GetMenuData();
			}
		});
		myMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			@Override
			public void onClose() {
				// Closing hides any keyboard raised by the price boxes and removes the mask.
				HideMenuSoftKeyboards();
				myMainMaskingImg.setVisibility(View.GONE);
			}
		});
		myMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				// The flag is cleared before reloading so later closes without a confirm don't
				// reload.
				if (isMenuConfirmBtnClickEvent) {
					isMenuConfirmBtnClickEvent = false;
					GetMainData("reset");
				}
			}
		});
		// ↑↑Menu↑↑
		GetMainData("init");
	}

	private void MainSearch(String keyword) {
		HideMainSoftKeyboard();
		// A blank query searches the hint keyword instead; any non-empty keyword is saved to the
		// store search history.
		if (new MyValidate().IsStrEmpty(keyword, true))
			keyword = myMainSearchETxt.getHint().toString();
		if (!keyword.equals(""))
			new MySearchKeyword().InsertOrUpadteDB(this, "store", "", keyword);
		myMainFilterType = "ByKeyword";
		myMainFilterValue = keyword;
		String nMainFlag = myMainFilterType + "$" + myMainFilterValue;
		// A new keyword clears every applied and pending filter, resets the indicator, empties
		// both button layouts and sets myMenuFlag to "" so the next open refetches. Repeating the
		// same keyword only reloads.
		if (!nMainFlag.equals(myMainFlag)) {
			myMainFilterPriceRange = "";
			myMainFilterBrandId = "";
			myMainFlag = nMainFlag;
			myMainFilterTxt.setTextColor(getResources().getColor(R.color.gray_01));
			myMainFilterImg.setImageResource(R.drawable.wstx_store_commodities_filter_filter_default);
			myMenuPriceRange = "";
			myMenuBrandId = "";
			myMenuFlag = "";
			myMenuPriceRangeLayout.removeAllViews();
			UpdateMenuPriceRangeETxts("", "", false);
			myMenuBrandLayout.removeAllViews();
		}
		GetMainData("reset");
	}

	private void GetMainData(String type) {
		// Types are "init", "refresh", "reset" and "load". Only a load with rows already shown
		// advances the page; say 20 rows on page 2 become page 3. Everything else restarts at 1.
		if (type.equals("load") && !myMainDataList.isEmpty())
			myMainPagingFlagId += 1;
		else
			myMainPagingFlagId = 1;
		// Refresh and reset clear the old rows before the request; init starts empty, and load
		// appends.
		if (type.equals("refresh") || type.equals("reset")) {
			myMainDataList.clear();
			myMainAdapter.notifyDataSetChanged();
		}
		// During a pull the list shows its own indicator. Otherwise the progress bar is shown, and
		// it blocks clicks until FinishMainRequest hides it.
		if (!myMainPtrView.isRefreshing())
			myMainProgressBar.setVisibility(View.VISIBLE);
		try {
			JSONObject oJsonRequest = new JSONObject();
			oJsonRequest.put("userStoreSession", MyUser.myUserStoreSession);
			oJsonRequest.put("filterType", myMainFilterType);
			oJsonRequest.put("filterValue", myMainFilterValue);
			// The applied price range string is sent under the key categoryId.
			oJsonRequest.put("categoryId", myMainFilterPriceRange);
			oJsonRequest.put("filterBrandId", myMainFilterBrandId);
			oJsonRequest.put("filterOrderBy", myMainFilterOrderBy);
			oJsonRequest.put("pagingFlagId", myMainPagingFlagId);
			oJsonRequest.put("commodityCount", myMainDataCount);
			new MyNetWork().SendRequest(this, myHandler, "getMainData", "store", "GetStoreCommodities", oJsonRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses one page of results into row maps. A parse error keeps the rows read before it.
	 */
	private void BindMainData(JSONObject jsonData) {
		List<Map<String, Object>> nDataList = new ArrayList<Map<String, Object>>();
		try {
			JSONArray jsonDatas = jsonData.getJSONArray("commodities");
			for (int i = 0; i < jsonDatas.length(); i++) {
				Map<String, Object> nDataMap = new HashMap<String, Object>();
				nDataMap.put("id", jsonDatas.getJSONObject(i).getString("commodityId"));
				nDataMap.put("name", jsonDatas.getJSONObject(i).getString("commodityName"));
				nDataMap.put("iconUrl", jsonDatas.getJSONObject(i).getString("commodityIconUrl"));
				nDataMap.put("price", jsonDatas.getJSONObject(i).getString("commodityPrice"));
				nDataMap.put("overallRate", jsonDatas.getJSONObject(i).getString("commodityOverallRate"));
				nDataMap.put("commentCount", jsonDatas.getJSONObject(i).getString("commodityCommentCount"));
				nDataList.add(nDataMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Rows are appended to the shown list, so loaded pages accumulate.
		if (!nDataList.isEmpty()) {
			for (Map<String, Object> nDataMap : nDataList)
				myMainDataList.add(nDataMap);
			myMainAdapter.notifyDataSetChanged();
			FinishMainRequest("");
		} else {
			// An empty page steps the page back so the next pull-up asks for it again. The message
			// depends on whether any rows exist at all.
			if (myMainPagingFlagId > 1)
				myMainPagingFlagId -= 1;
			if (myMainDataList.isEmpty())
				FinishMainRequest("暂无此类商品");
			else
				FinishMainRequest("暂无更多此类商品");
		}
	}

	/**
	 * Clears the search box focus and hides the keyboard, but only if the box had focus.
	 */
	private void HideMainSoftKeyboard() {
		if (myMainSearchETxt.hasFocus()) {
			myMainSearchETxt.clearFocus();
			if (myInputMethodManager.isActive())
				myInputMethodManager.hideSoftInputFromWindow(myMainSearchETxt.getWindowToken(), 0);
		}
	}

	private boolean IsMainCanClick() {
		// Clicks pass only when no pull or request is running, and then only if IsCanShortClick
		// allows them.
		return (!myMainPtrView.isRefreshing() && myMainProgressBar.getVisibility() != View.VISIBLE) ? new MyValidate().IsCanShortClick()
				: false;
	}

	private void FinishMainRequest(String msg) {
		// An empty message means success, so no toast is shown.
		if (!msg.equals(""))
			new MyMsg().ShowMessage(this, msg, false);
		if (myMainPtrView.isRefreshing())
			myMainPtrView.onRefreshComplete();
		if (myMainProgressBar.getVisibility() == View.VISIBLE)
			myMainProgressBar.setVisibility(View.GONE);
	}
	
	private void GetMenuData() {
		// Hides the buttons and content while loading; the visible menu progress bar also blocks
		// menu clicks.
		myMenuRefreshBtn.setVisibility(View.GONE);
		myMenuConfirmBtn.setVisibility(View.GONE);
		myMenuContentlayout.setVisibility(View.GONE);
		myMenuProgressBar.setVisibility(View.VISIBLE);
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("filterType", myMainFilterType);
			jsonRequest.put("filterValue", myMainFilterValue);
			new MyNetWork().SendRequest(this, myHandler, "getMenuData", "store", "GetStoreCommoditiesFilterData", jsonRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void BindMenuData(JSONObject jsonData) {
		// The flag is recorded before filling so that later opens reuse this content.
		myMenuFlag = myMainFilterType + "$" + myMainFilterValue;
		try {
			// The buttons are appended to the layouts without clearing them first; only MainSearch
			// empties them. An error on price ranges skips the brands too, yet the load still
			// finishes as a success.
			FillMenuContentLayout("priceRange", jsonData.getJSONArray("priceRanges"));
			FillMenuContentLayout("brand", jsonData.getJSONArray("brands"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		FinishMenuRequest("");
	}
	
	/**
	 * Prepends a default entry with an empty value, then lays out the entries three per row. Six
	 * entries fill 2 rows; seven need ceil(7 / 3) = 3 rows, the last holding only its left button.
	 */
	private void FillMenuContentLayout(String type, JSONArray jsonDatas) {
		try {
			Map<String, Object> defaultMap = new HashMap<String, Object>();
			defaultMap.put("tag", type + "$");
			defaultMap.put("name", "不限");
			defaultMap.put("value", "");
			List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
			dataList.add(defaultMap);
			for (int i = 0; i < jsonDatas.length(); i++) {
				Map<String, Object> nDataMap = new HashMap<String, Object>();
				if (type.equals("priceRange")) {
					// Tags are "type$value" so findViewWithTag can locate a button from a stored
					// value. A price range "10$50" is shown as "10-50".
					nDataMap.put("tag", "priceRange$" + jsonDatas.getJSONObject(i).getString("priceRange"));
					nDataMap.put("name", jsonDatas.getJSONObject(i).getString("priceRange").replace("$", "-"));
					nDataMap.put("value", jsonDatas.getJSONObject(i).getString("priceRange"));
				} else if (type.equals("brand")) {
					nDataMap.put("tag", "brand$" + jsonDatas.getJSONObject(i).getString("brandId"));
					nDataMap.put("name", jsonDatas.getJSONObject(i).getString("brandName"));
					nDataMap.put("value", jsonDatas.getJSONObject(i).getString("brandId"));
				}
				dataList.add(nDataMap);
			}
			for (int i = 0; i < Math.ceil(dataList.size() / 3.0); i++) {
				int leftIndex = i * 3, middleIndex = i * 3 + 1, rightIndex = i * 3 + 2;
				LinearLayout childLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.wstx_store_commodities_filter_menu_item, null);
				TextView leftBtn = (TextView) childLayout.findViewById(R.id.wstx_store$commodities$filter_menu_item_left_btn);
				// Only the default entry, which is the left button of the first row, starts
				// selected.
				if (leftIndex == 0)
					InitMenuItemBtn(leftBtn, dataList.get(leftIndex), true);
				else
					InitMenuItemBtn(leftBtn, dataList.get(leftIndex), false);
				// Unused middle and right slots of a short last row are left as inflated.
				if (middleIndex < dataList.size()) {
					TextView middleBtn = (TextView) childLayout.findViewById(R.id.wstx_store$commodities$filter_menu_item_middle_btn);
					InitMenuItemBtn(middleBtn, dataList.get(middleIndex), false);
				}
				if (rightIndex < dataList.size()) {
					TextView rightBtn = (TextView) childLayout.findViewById(R.id.wstx_store$commodities$filter_menu_item_right_btn);
					InitMenuItemBtn(rightBtn, dataList.get(rightIndex), false);
				}
				if (type.equals("priceRange"))
					myMenuPriceRangeLayout.addView(childLayout);
				else if (type.equals("brand"))
					myMenuBrandLayout.addView(childLayout);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void InitMenuItemBtn(final TextView btn, final Map<String, Object> dataMap, boolean isSelected) {
		// Each button's tag and text come from its entry; the click listener keeps that entry's
		// value.
		UpdateMenuItemBtn(btn, isSelected);
		btn.setTag(dataMap.get("tag").toString());
		btn.setText(dataMap.get("name").toString());
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HideMenuSoftKeyboards();
				if (IsMenuCanClick()) {
					String tag = v.getTag().toString();
					// Picking a different price button deselects the old one by tag, selects this
					// one, clears the typed range and stores the value. Clicking the already
					// selected button does nothing.
					if (tag.contains("priceRange") && !myMenuPriceRange.equals(tag.replace("priceRange$", ""))) {
						UpdateMenuItemBtn((TextView) myMenuPriceRangeLayout.findViewWithTag("priceRange$" + myMenuPriceRange), false);
						UpdateMenuItemBtn((TextView) v, true);
						UpdateMenuPriceRangeETxts("", "", false);
						myMenuPriceRange = dataMap.get("value").toString();
					} else if (tag.contains("brand") && !myMenuBrandId.equals(tag.replace("brand$", ""))) {
						UpdateMenuItemBtn((TextView) myMenuBrandLayout.findViewWithTag("brand$" + myMenuBrandId), false);
						UpdateMenuItemBtn((TextView) v, true);
						myMenuBrandId = dataMap.get("value").toString();
					}
				}
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void UpdateMenuItemBtn(TextView btn, Boolean isSelected) {
		// findViewWithTag can return null, for example for a value with no button, so a null
		// button is skipped.
		if (btn != null) {
			if (isSelected) {
				btn.setTextColor(getResources().getColor(R.color.red));
				btn.setBackgroundResource(R.drawable.wstx_border_corner_selected);
			} else {
				btn.setTextColor(getResources().getColor(R.color.gray_01));
				btn.setBackgroundResource(R.drawable.wstx_border_corner_default);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void UpdateMenuItemETxt(EditText btn, boolean isSelected) {
		if (btn != null) {
			if (isSelected) {
				btn.setTextColor(getResources().getColor(R.color.red));
				btn.setBackgroundResource(R.drawable.wstx_border_corner_selected);
			} else {
				btn.setTextColor(getResources().getColor(R.color.gray_01));
				btn.setBackgroundResource(R.drawable.wstx_border_corner_default);
			}
		}
	}
	
	/**
	 * Sets both price boxes and colors them and the divider as one group, selected or not.
	 */
	private void UpdateMenuPriceRangeETxts(String startValue, String endValue, boolean isSelected) {
		myMenuPriceRangeStartETxt.setText(startValue);
		myMenuPriceRangeEndETxt.setText(endValue);
		if (isSelected) {
			UpdateMenuItemETxt(myMenuPriceRangeStartETxt, true);
			myMenuPriceRangeDivider.setBackgroundColor(getResources().getColor(R.color.red));
			UpdateMenuItemETxt(myMenuPriceRangeEndETxt, true);
		} else {
			UpdateMenuItemETxt(myMenuPriceRangeStartETxt, false);
			myMenuPriceRangeDivider.setBackgroundColor(getResources().getColor(R.color.divider));
			UpdateMenuItemETxt(myMenuPriceRangeEndETxt, false);
		}
	}
	
	private boolean IsMenuPriceRangeETxtsDataRight(){
		String startPrice = myMenuPriceRangeStartETxt.getText().toString();
		String endPrice = myMenuPriceRangeEndETxt.getText().toString();
		// A custom range counts only when both boxes are filled; otherwise the button choice
		// stands.
		if (!startPrice.equals("") && !endPrice.equals("")) {
			// Start above end is rejected and blocks confirm, for example 100 and 50. Otherwise 50
			// and 100 deselect the button and become "50$100".
			if (Integer.parseInt(startPrice) > Integer.parseInt(endPrice)) {
				new MyMsg().ShowMessage(this, "起始价格不能超过终止价格。", false);
				return false;
			} else {
				UpdateMenuItemBtn((TextView) myMenuPriceRangeLayout.findViewWithTag("priceRange$" + myMenuPriceRange), false);
				UpdateMenuPriceRangeETxts(startPrice, endPrice, true);
				myMenuPriceRange = startPrice + "$" + endPrice;
			}
		}
		return true;
	}
	
	private void HideMenuSoftKeyboards(){
		// Each price box is checked on its own; only the one with focus hides the keyboard.
		if (myMenuPriceRangeStartETxt.hasFocus()) {
			myMenuPriceRangeStartETxt.clearFocus();
			if (myInputMethodManager.isActive())
				myInputMethodManager.hideSoftInputFromWindow(myMenuPriceRangeStartETxt.getWindowToken(), 0);
		}
		if (myMenuPriceRangeEndETxt.hasFocus()) {
			myMenuPriceRangeEndETxt.clearFocus();
			if (myInputMethodManager.isActive())
				myInputMethodManager.hideSoftInputFromWindow(myMenuPriceRangeEndETxt.getWindowToken(), 0);
		}
	}

	private boolean IsMenuCanClick() {
		// Menu buttons are inert while menu content is loading.
		return myMenuProgressBar.getVisibility() == View.VISIBLE ? false : new MyValidate().IsCanShortClick();
	}

	private void FinishMenuRequest(String msg) {
		// On failure only the refresh button comes back, leaving confirm and content hidden; on
		// success both return.
		if (!msg.equals("")) {
			myMenuRefreshBtn.setVisibility(View.VISIBLE);
			new MyMsg().ShowMessage(this, msg, false);
		} else {
			myMenuConfirmBtn.setVisibility(View.VISIBLE);
			myMenuContentlayout.setVisibility(View.VISIBLE);
		}
		myMenuProgressBar.setVisibility(View.GONE);
	}

	private void GoToCommodityPage(int position) {
		// The position indexes myMainDataList directly; its "id" is passed to MyStore to open the
		// commodity page.
		new MyStore().GoToCommodityPage(this, myMainDataList.get(position).get("id").toString());
	}

	/**
	 * Renders myMainDataList in the layout for the current view mode.
	 */
	private class MainAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return myMainDataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MainViewHolder holder;
			// A recycled row still holds the holder from when it was inflated. This works only
			// because a mode switch reattaches the adapter.
			if (convertView == null) {
				holder = new MainViewHolder();
				if (myMainViewMode.equals("list")) {
					convertView = LayoutInflater.from(StoreCommoditiesFilterActivity.this).inflate(
							R.layout.wstx_store_commodities_filter_main_list_item, null);
					holder.listIcon = (MyImageView) convertView.findViewById(R.id.wstx_store$commodities$filter_main_list_item_icon);
					holder.listName = (TextView) convertView.findViewById(R.id.wstx_store$commodities$filter_main_list_item_name);
					holder.listPrice = (TextView) convertView.findViewById(R.id.wstx_store$commodities$filter_main_list_item_price);
					holder.listOverallRate = (TextView) convertView.findViewById(R.id.wstx_store$commodities$filter_main_list_item_overallrate);
					holder.listCommentCount = (TextView) convertView.findViewById(R.id.wstx_store$commodities$filter_main_list_item_commentcount);
				} else {
					convertView = LayoutInflater.from(StoreCommoditiesFilterActivity.this).inflate(
							R.layout.wstx_store_commodities_filter_main_grid_item, null);
					holder.gridIcon = (MyImageView) convertView.findViewById(R.id.wstx_store$commodities$filter_main_grid_item_icon);
					holder.gridName = (TextView) convertView.findViewById(R.id.wstx_store$commodities$filter_main_grid_item_name);
					holder.gridPrice = (TextView) convertView.findViewById(R.id.wstx_store$commodities$filter_main_grid_item_price);
				}
				convertView.setTag(holder);
			} else
				holder = (MainViewHolder) convertView.getTag();
			// Kept final so the icon's click handler opens this row even after the view is
			// recycled for another.
			final int itemPosition = position;
			if (myMainViewMode.equals("list")) {
				// The icon handler is rebound on every bind so it matches the current position.
				holder.listIcon.Init(myMainDataList.get(position).get("iconUrl").toString(), -1, "middle");
				holder.listIcon.BindOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (IsMainCanClick())
							GoToCommodityPage(itemPosition);
					}
				});
				holder.listIcon.LoadImg();
				holder.listName.setText(myMainDataList.get(position).get("name").toString());
				holder.listPrice.setText("￥" + myMainDataList.get(position).get("price").toString());
				holder.listOverallRate.setText(myMainDataList.get(position).get("overallRate").toString() + "%好评");
				// Rate is shown as a percentage followed by a label, and the comment count appears
				// in full-width brackets.
				holder.listCommentCount.setText("（" + myMainDataList.get(position).get("commentCount").toString() + "人）");
			} else {
				holder.gridIcon.Init(myMainDataList.get(position).get("iconUrl").toString(), -1, "middle");
				holder.gridIcon.BindOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (IsMainCanClick())
							GoToCommodityPage(itemPosition);
					}
				});
				holder.gridIcon.LoadImg();
				holder.gridName.setText(myMainDataList.get(position).get("name").toString());
				holder.gridPrice.setText("￥" + myMainDataList.get(position).get("price").toString());
			}
			return convertView;
		}
	}

	/**
	 * Holds views for one mode only; the other mode's fields stay null.
	 */
	private static class MainViewHolder {
		MyImageView listIcon;
		TextView listName, listPrice, listOverallRate, listCommentCount;

		MyImageView gridIcon;
		TextView gridName, gridPrice;
	}

	/**
	 * Routes network replies to the activity. The weak reference lets a closed activity be
	 * collected, and a reply after that is dropped.
	 */
	private static class ClassHandler extends Handler {
		WeakReference<StoreCommoditiesFilterActivity> currentActivity;

		ClassHandler(StoreCommoditiesFilterActivity activity) {
			currentActivity = new WeakReference<StoreCommoditiesFilterActivity>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			// Each reply carries "type" naming the request, "msg" that is "success" or an error
			// text, and "extra" holding the parsed result.
			String type = message.getData().getString("type");
			String msg = message.getData().getString("msg");
			StoreCommoditiesFilterActivity activity = currentActivity.get();
			if (activity == null)
				return;
			if (type.equals("getMainData")) {
				if (msg.equals("success"))
					activity.BindMainData((JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap().get("result"));
				else {
					// A failed load steps the page back so the same page is retried. The "err："
					// prefix is stripped before the text is shown.
					if (activity.myMainPagingFlagId > 1)
						activity.myMainPagingFlagId -= 1;
					activity.FinishMainRequest(msg.replace("err：", ""));
				}
			} else if (type.equals("getMenuData")) {
				// Menu failures show the text and leave only the refresh button available.
				if (msg.equals("success"))
					activity.BindMenuData((JSONObject) ((SerializableMap) message.getData().get("extra")).GetMap().get("result"));
				else
					activity.FinishMenuRequest(msg.replace("err：", ""));
			}
		}
	}

}
