/*
 * Applies the same Chinese pull-down and pull-up captions to a list, scroll or grid view from the
 * pull-to-refresh library, with one overload per view type.
 */
package com.talrilia.widgets;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

/**
 * 下拉刷新/上拉加载
 */
public class MyPullToRefresh {  
	
	public MyPullToRefresh() {}
	
	public void Init(PullToRefreshListView myListView) {
		// getLoadingLayoutProxy(true, false) returns a proxy for the start (top) loading layout
		// only, so these captions affect pulling down.
		ILoadingLayout startLabels = myListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");    // 刚下拉时，显示的提示  
        startLabels.setRefreshingLabel("正在载入...");  // 刷新时 
        startLabels.setReleaseLabel("松开刷新...");  // 下来达到一定距离时，显示的提示 
        
        // (false, true) selects only the end (bottom) layout, which is used when pulling up to
        // load more.
        ILoadingLayout endLabels = myListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载...");    // 刚上拉时，显示的提示  
		endLabels.setRefreshingLabel("正在载入...");  // 刷新时 
		endLabels.setReleaseLabel("松开加载...");  // 松开加载时，显示的提示
	}
	
	/**
	 * Identical to the list overload, applied to a scroll view.
	 */
	public void Init(PullToRefreshScrollView myScrollView) {
		ILoadingLayout startLabels = myScrollView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");    // 刚下拉时，显示的提示  
		startLabels.setRefreshingLabel("正在载入...");  // 刷新时  
		startLabels.setReleaseLabel("松开刷新...");  // 下来达到一定距离时，显示的提示 
		
		ILoadingLayout endLabels = myScrollView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载...");    // 刚上拉时，显示的提示  
		endLabels.setRefreshingLabel("正在载入...");  // 刷新时 
		endLabels.setReleaseLabel("松开加载...");  // 松开加载时，显示的提示
	}
	
	/**
	 * Identical to the list overload, applied to a grid view.
	 */
	public void Init(PullToRefreshGridView myGridView) {
		ILoadingLayout startLabels = myGridView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");    // 刚下拉时，显示的提示  
		startLabels.setRefreshingLabel("正在载入...");  // 刷新时  
		startLabels.setReleaseLabel("松开刷新...");  // 下来达到一定距离时，显示的提示 
		
		ILoadingLayout endLabels = myGridView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载...");    // 刚上拉时，显示的提示  
		endLabels.setRefreshingLabel("正在载入...");  // 刷新时 
		endLabels.setReleaseLabel("松开加载...");  // 松开加载时，显示的提示
	}
}
