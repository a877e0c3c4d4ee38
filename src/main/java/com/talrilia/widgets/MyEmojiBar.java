/*
 * Emoji picker that, after inflation, splits the PNG assets of its type's folder into ViewPager
 * pages of grid cells. It links those pages to an EditText in the hosting Activity and keeps a
 * RadioGroup of dot indicators in step with the shown page. Tapping an emoji inserts its text code
 * into the EditText, covered by an ImageSpan of its bitmap. The delete cell removes a whole emoji
 * code or bbs image tag ending at the cursor, and otherwise one character. CallRecycleEmojiBitmap
 * recycles the bitmap of every cell of every page.
 */
package com.talrilia.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.talrilia.app.MyApp;
import com.talrilia.functions.MyFunctions;
import com.talrilia.functions.MyValidate;
import com.talrilia.mobile.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("InflateParams")
public class MyEmojiBar extends RelativeLayout {
	
	private RadioGroup myEmojiRadioGroup;
	private ViewPager myEmojiViewPager;
	
	private EditText myInputMessageETxt;
	
	private Context myContext;
	
	/**
	 * "news" or "bbs": names the asset folder, sets the emoji code format and, with
	 * myEmojiBarActivity, picks which view ids are looked up.
	 */
	private String myEmojiBarType;
	/**
	 * With the type it selects the views: article_comment for news, posting or post_comment for
	 * bbs.
	 */
	private String myEmojiBarActivity;
	
	public MyEmojiBar(Context context) {
		super(context);
		myContext = context;
	}

	public MyEmojiBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Only this constructor reads the type and activity attributes that the delayed setup
		// needs; the other two constructors leave both null.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.emojibar);
		myContext = context;
		// Attribute 0: emoji bar type, attribute 1: hosting activity
		myEmojiBarType = ta.getString(0);
		myEmojiBarActivity = ta.getString(1);
		ta.recycle();

		System.gc();
	}

	public MyEmojiBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		myContext = context;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// All setup below runs on the main thread 0xC8 milliseconds after inflation, not during
		// it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Indicator button i gets id base + i; onPageSelected uses the same offset to
				// check the dot of the shown page.
				myEmojiRadioBtnIdBaseValue = new MyFunctions().RandomNum(1000, 9999);
				try {
					String[] emojiNames = myContext.getAssets().list(myEmojiBarType + "_emoji");
					// Pages hold 20 emojis each, e.g. 45 assets give ceil(2.25) = 3 pages; an
					// empty folder gives no pages.
					int pageSize = (int) Math.ceil(emojiNames.length / 20.0);
					for (int i = 0; i < pageSize; i++) {
						List<Map<String, Object>> emojiList = new ArrayList<Map<String, Object>>();
						// Page i covers indexes 20i to 20i+19 and always ends with one delete
						// cell: a full page has 21 cells, and the last page for 45 assets adds
						// 40–44, then the delete cell at j = 45, and stops.
						int startFlag = 0 + i * 20;
						int endFlag = 19 + i * 20;
						for (int j = startFlag; j <= endFlag; j++) {
							if (j < emojiNames.length) {
								emojiList.add(EmojiMap(emojiNames[j]));
								if (j == endFlag) {
									emojiList.add(DeleteMap());
								}
							}
							else {
								emojiList.add(DeleteMap());
								break;
							}
						}
						// Each page is inflated fresh without a parent; the pager adapter adds it
						// later.
						RelativeLayout emojiViewLayout = (RelativeLayout) LayoutInflater.from(myContext).inflate(R.layout.wstx_emojibar_emoji_view, null);
						GridView emojiGridView = (GridView) emojiViewLayout.findViewById(R.id.wstx_emojibar$emoji$view_gridview);
						emojiGridView.setAdapter(new MyEmojiViewAdapter(emojiList));
						myEmojiViewList.add(emojiViewLayout);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The Activity cast requires the context to be an Activity; a type and activity
				// pair not listed leaves the input field, pager and radio group unset.
				if (myEmojiBarType.equals("news")) {
					if (myEmojiBarActivity.equals("article_comment")) {
						myInputMessageETxt = (EditText) ((Activity) myContext).findViewById(R.id.news$article$comment_content_etxt);
						myEmojiViewPager = (ViewPager) findViewById(R.id.news$article$comment_emojibar_emoji_viewpager);
						myEmojiRadioGroup = (RadioGroup) findViewById(R.id.news$article$comment_emojibar_emoji_radiogroup);
					}
				}
				else if (myEmojiBarType.equals("bbs")) {
					if (myEmojiBarActivity.equals("posting")) {
						myInputMessageETxt = (EditText) ((Activity) myContext).findViewById(R.id.bbs$posting_post_content_etxt);
						myEmojiViewPager = (ViewPager) findViewById(R.id.bbs$posting_emojibar_emoji_viewpager);
						myEmojiRadioGroup = (RadioGroup) findViewById(R.id.bbs$posting_emojibar_emoji_radiogroup);
					}
					else if (myEmojiBarActivity.equals("post_comment")) {
						myInputMessageETxt = (EditText) ((Activity) myContext).findViewById(R.id.bbs$post$comment_content_etxt);
						myEmojiViewPager = (ViewPager) findViewById(R.id.bbs$post$comment_emojibar_emoji_viewpager);
						myEmojiRadioGroup = (RadioGroup) findViewById(R.id.bbs$post$comment_emojibar_emoji_radiogroup);
					}
				}
				myEmojiViewPager.setAdapter(new MyEmojiPagerAdapter());
				myEmojiViewPager.setOnPageChangeListener(new MyEmojiPageChangeListener());
				myEmojiViewPager.setCurrentItem(0);
				for (int i = 0; i < myEmojiViewList.size(); i++) {
					// Each dot is 8dp square with 4dp margins on both sides.
					RadioGroup.LayoutParams rgParams = new RadioGroup.LayoutParams(
							new MyApp().DPConvertToPX(myContext, 8), 
							new MyApp().DPConvertToPX(myContext, 8));
					rgParams.setMargins(
							new MyApp().DPConvertToPX(myContext, 4),
							0,
							new MyApp().DPConvertToPX(myContext, 4),
							0);
					RadioButton rgBtn = new RadioButton(myContext);
					rgBtn.setId(myEmojiRadioBtnIdBaseValue + i);
					rgBtn.setLayoutParams(rgParams);
					// The transparent button drawable leaves only the selector background visible,
					// and with clicks disabled the dots change only through page selection.
					rgBtn.setButtonDrawable(android.R.color.transparent);
					rgBtn.setBackgroundResource(R.drawable.wstx_selector_emojibar_radiobutton);
					rgBtn.setClickable(false);
					myEmojiRadioGroup.addView(rgBtn);
					// Checks the first dot to match setCurrentItem(0).
					if (i == 0) {
						myEmojiRadioGroup.check(myEmojiRadioBtnIdBaseValue);
					}
				}
			}
		}, 0x000000C8);
	}
	
	/**
	 * Recycles every cell bitmap, delete cells included, so the grids must not be drawn again
	 * afterwards.
	 */
	public void CallRecycleEmojiBitmap() {
		for (View view : myEmojiViewList) {
			RelativeLayout emojiViewLayout = (RelativeLayout) view;
			GridView emojiGridView = (GridView) emojiViewLayout.findViewById(R.id.wstx_emojibar$emoji$view_gridview);
			MyEmojiViewAdapter adapter = (MyEmojiViewAdapter) emojiGridView.getAdapter();
			for (Map<String, Object> map : adapter.myEmojiList) {
				Bitmap bitmap = (Bitmap) map.get("bitmap");
				bitmap.recycle();
				System.gc();
			}
		}
	}
	
	/**
	 * Built by the setup task, read by the pager adapter and by CallRecycleEmojiBitmap; index i is
	 * page i.
	 */
	private List<View> myEmojiViewList = new ArrayList<View>();
	private int myEmojiRadioBtnIdBaseValue;
	
	private class MyEmojiPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// Page 2 checks the button with id base + 2, created in the setup loop.
			myEmojiRadioGroup.check(myEmojiRadioBtnIdBaseValue + position);
		}
		
	}

	/**
	 * Serves the prebuilt page views; each view is also the key object for its page.
	 */
	private class MyEmojiPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return myEmojiViewList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		/**
		 * Adds the stored page to the pager and returns that same view, which isViewFromObject
		 * matches by identity.
		 */
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(myEmojiViewList.get(arg1));
			return myEmojiViewList.get(arg1);
		}
		
		/**
		 * Removes the page by index; the view stays in myEmojiViewList for reuse.
		 */
		@Override
		public void destroyItem(ViewGroup arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(myEmojiViewList.get(arg1));
		}
	}

	/**
	 * Grid adapter for one page; each cell map holds "name", "value" and "bitmap".
	 */
	private class MyEmojiViewAdapter extends BaseAdapter {

		public List<Map<String, Object>> myEmojiList;

		public MyEmojiViewAdapter(List<Map<String, Object>> emojiList) {
			myEmojiList = emojiList;
		}

		@Override
		public int getCount() {
			return myEmojiList.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position, not the cell map; click handling reads myEmojiList directly.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View arg1, ViewGroup arg2) {
			MyEmojiViewHolder viewHolder;
			// A new cell view gets a holder in its tag; a reused view takes its holder back, so
			// only the bitmap and listener are reset.
			if (arg1 == null) {
				viewHolder = new MyEmojiViewHolder();
				arg1 = LayoutInflater.from(myContext).inflate(R.layout.wstx_emojibar_emoji_item, null);
				viewHolder.emojiImg = (ImageView) arg1.findViewById(R.id.wstx_emojibar$emoji$item_emoji_img);
				arg1.setTag(viewHolder);
			}
			else {
				viewHolder = (MyEmojiViewHolder) arg1.getTag();
			}
			final Bitmap bitmap = (Bitmap) myEmojiList.get(position).get("bitmap");
			viewHolder.emojiImg.setImageBitmap(bitmap);
			// A new listener is set on each bind and captures this position and its bitmap.
			viewHolder.emojiImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (new MyValidate().IsCanShortClick()) {
						// For a news asset such as 05.png the inserted text is "[r05]", with the
						// image span covering all five characters at the cursor.
						if (!myEmojiList.get(position).get("name").toString().equals("delete")) {
							ImageSpan imageSpan = new ImageSpan(myContext, bitmap);
							SpannableStringBuilder ssBuilder = new SpannableStringBuilder(myEmojiList.get(position).get("value").toString());
							ssBuilder.setSpan(imageSpan, 0, ssBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							Editable editable = myInputMessageETxt.getText();
							editable.insert(myInputMessageETxt.getSelectionStart(), ssBuilder);
						}
						else {
							// Delete a whole emoji code or image tag ending at the cursor, otherwise one character
							int deleteFlag = myInputMessageETxt.getSelectionStart();
							// At position 0 there is nothing before the cursor, so nothing is
							// deleted.
							if (deleteFlag > 0) {
								Editable editable = myInputMessageETxt.getText();
								// The single character just before the cursor decides which
								// pattern to try.
								String strEnd = editable.toString().substring(deleteFlag - 1, deleteFlag);
								if (myEmojiBarType.equals("news")) {
									if (strEnd.equals("]")) {
										String strTest = editable.toString().substring(0, deleteFlag);
										// A news code is five characters: with "hi[r05]" and the
										// cursor at 7, substring(2, 7) is "[r05]", it matches, and
										// all five are deleted.
										if (strTest.length() >= 5) {
											Pattern patEmoji = Pattern.compile("\\[r\\d{2}\\]");
											Matcher mcEmoji = patEmoji.matcher(editable.toString().substring(deleteFlag - 5, deleteFlag));
											if (mcEmoji.matches()) {
												editable.delete(deleteFlag - 5, deleteFlag);
											}
											else {
												editable.delete(deleteFlag - 1, deleteFlag);
											}
										}
										else {
											editable.delete(deleteFlag - 1, deleteFlag);
										}
									}
									else {
										editable.delete(deleteFlag - 1, deleteFlag);
									}
								}
								else if (myEmojiBarType.equals("bbs")) {
									if (strEnd.equals("}")) {
										String strTest = editable.toString().substring(0, deleteFlag);
										// A bbs code such as "{:01_002:}" is exactly ten
										// characters, so at least ten must precede the cursor
										// before the whole code is deleted.
										if (strTest.length() >= 10) {
											Pattern patEmoji = Pattern.compile("\\{:\\d{2}_\\d{3}:\\}");
											Matcher mcEmoji = patEmoji.matcher(editable.toString().substring(deleteFlag - 10, deleteFlag));
											if (mcEmoji.matches()) {
												editable.delete(deleteFlag - 10, deleteFlag);
											}
											else {
												editable.delete(deleteFlag - 1, deleteFlag);
											}
										}
										else {
											editable.delete(deleteFlag - 1, deleteFlag);
										}
									}
									else if (strEnd.equals(">")) {
										// For a trailing ">", the text is scanned for
										// "<img>http…</img>" tags; patFlag is where the first
										// occurrence of the matched text ends, and when that
										// equals the cursor the whole tag is deleted.
										boolean isMatcherFind = false;
										Pattern patImg = Pattern.compile("<img>http.*?</img>");
										Matcher mcImg = patImg.matcher(editable.toString());
										while (mcImg.find()) {
											String strImg = mcImg.group();
											int patFlag = editable.toString().indexOf(strImg) + strImg.length();
											if (deleteFlag == patFlag) {
												isMatcherFind = true;
												editable.delete(deleteFlag - strImg.length(), deleteFlag);
												break;
											}
										}
										// No emoji code or tag ends at the cursor, so only one
										// character is removed.
										if (!isMatcherFind) {
											editable.delete(deleteFlag - 1, deleteFlag);
										}
									}
									else {
										editable.delete(deleteFlag - 1, deleteFlag);
									}
								}
							}
						}
					}
				}
				
			});
			return arg1;
		}
	}
	
	/**
	 * Builds one cell. "value" is the file name minus ".png", wrapped as "[r…]" for news or
	 * "{:…:}" for bbs. The bitmap is scaled to 32dp square and the decoded original is recycled,
	 * unless it already had that size and so is the scaled bitmap itself.
	 * On IOException the map has no "bitmap".
	 */
	private Map<String, Object> EmojiMap(String assetsItem) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", assetsItem);
		if (myEmojiBarType.equals("news")) {
			map.put("value", "[r" + assetsItem.replace(".png", "") + "]");
		}
		else if (myEmojiBarType.equals("bbs")) {
			map.put("value", "{:" + assetsItem.replace(".png", "") + ":}");
		}
		try {
			// Opens the file from the same "<type>_emoji" folder that the setup listed.
			Bitmap oBitmap = BitmapFactory.decodeStream(myContext.getAssets().open(myEmojiBarType + "_emoji/" + assetsItem));
			Bitmap nBitmap = Bitmap.createScaledBitmap(oBitmap, new MyApp().DPConvertToPX(myContext, 32), new MyApp().DPConvertToPX(myContext, 32), true);
			if (nBitmap != oBitmap) oBitmap.recycle();
			System.gc();
			map.put("bitmap", nBitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * The name "delete" is what the click handler checks to switch to deletion, so the empty value
	 * is never inserted.
	 */
	private Map<String, Object> DeleteMap() {
		Bitmap oBitmap = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.wstx_emojibar_emoji_delete);
		Bitmap nBitmap = Bitmap.createScaledBitmap(oBitmap, new MyApp().DPConvertToPX(myContext, 32), new MyApp().DPConvertToPX(myContext, 32), true);
		if (nBitmap != oBitmap) oBitmap.recycle();
		System.gc();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", "delete");
		map.put("value", "");
		map.put("bitmap", nBitmap);
		return map;
	}
	
	/**
	 * Caches the cell's ImageView so findViewById runs only when a cell view is first inflated.
	 */
	private static class MyEmojiViewHolder {
		private ImageView emojiImg;
	}
}
