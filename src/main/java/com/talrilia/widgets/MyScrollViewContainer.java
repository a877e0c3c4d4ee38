/*
 * Turns two stacked scroll views into a two-page container: when the top view is scrolled to its
 * end, a further upward drag slides both children up until the bottom view fills the container,
 * and a downward drag from the bottom view's top slides them back. The shared offset myMoveLength
 * is the top child's y position. It ranges from 0 (top page shown) to -myViewHeight (bottom page
 * shown), and onLayout places both children from it. dispatchTouchEvent drags the offset and picks
 * the target state on release. A Timer posts ticks to a main-thread Handler, which steps the
 * offset until it reaches a resting page, then updates the hint text.
 */
package com.talrilia.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talrilia.mobile.R;

import java.util.Timer;
import java.util.TimerTask;

/*
 * 上拉刷新控件(ScrollView),弹出式
 * 属性：
   myViewWidth,myViewHeight,myMoveLength,myState,myAutoUp,myAutoDown,myAnimDone,myCurrentViewIndex
 *       分别：ContainerView宽度，高度，偏移值，当前状态，向上动画中多次回调赋予的值，向下动画中多次回调赋予的值，动画完成时赋予的值，当前显示的View索引
 */ 
@SuppressLint({ "NewApi","ClickableViewAccessibility","HandlerLeak" })
public class MyScrollViewContainer extends RelativeLayout{
	
	// Recreated or cleared on every ACTION_DOWN; released after a release that starts an
	// animation.
	private VelocityTracker myVTracker;
	
	private View myTopView,myBottomView;//要拖拉的视图(上视图,下视图)
	private TextView myHintTxt;
	
	private float myLastY,myMoveLength;
	// myEvents is reset to 0 on ACTION_DOWN, so dragging happens only while it stays 0. A move
	// that is not a pull increments it, and a second finger sets it to -1; either stops dragging
	// for that move.
	private int myViewWidth,myViewHeight,myAutoUp=0,myAutoDown=1,myAnimDone=2, myState=myAnimDone,myCurrentViewIndex=0,myEvents;
	// Pixels moved per timer tick; at one tick every 2 ms this is roughly 2.5 px per ms.
	private float myAnimSpeed =5;	//动画连续回调速度----数值越大越快
	private boolean canPullUp,canPullDown,isMeasured=false;//是否可以上拉和下拉
	private MyTimer myTimer;

	public MyScrollViewContainer(Context context) {
		super(context);
		Init();
	}

	public MyScrollViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public MyScrollViewContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}
	//重写onMeasure()
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children and sizes are captured once, so the container needs exactly two children, both
		// ScrollViews (the listeners cast them). Later size changes are not picked up.
		if (!isMeasured)
		{
			isMeasured = true; // 重要：保证子视图和尺寸只初始化一次，同时监听只会被设置一次
			
			myTopView = getChildAt(0);
			myTopView.setOnTouchListener(MyTopViewTouchListener);
			myBottomView = getChildAt(1);
			myBottomView.setOnTouchListener(MyBottomViewTouchListener);	
			
			myViewWidth = getMeasuredWidth();
			myViewHeight = getMeasuredHeight();
		}
	}
	//重写onLayout()
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The top child sits at the offset and the bottom child directly below it. With height
		// 1000 and offset -300, the top spans -300..700 and the bottom starts at 700.
		myTopView.layout(0, (int)myMoveLength,myViewWidth, myTopView.getMeasuredHeight()+(int)myMoveLength);
		myBottomView.layout(0, myTopView.getMeasuredHeight()+(int)myMoveLength,myViewWidth, myTopView.getMeasuredHeight()+(int)myMoveLength+myBottomView.getMeasuredHeight());		
	}
	//重写dispatchTouchEvent()
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		//获取Action(无法回避)
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				//初始化速度追踪器
				if (myVTracker == null)
				{
					myVTracker = VelocityTracker.obtain();
				}
				else
				{
					myVTracker.clear();
				}
				//获取按下时y坐标
				myLastY = event.getY();
				//加入追踪
				myVTracker.addMovement(event);
				myEvents = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				//加入追踪
				myVTracker.addMovement(event);
				// canPullUp and canPullDown are set by the children's touch listeners, which run
				// inside super.dispatchTouchEvent at the end of this method, so here they reflect
				// the previous event.
				if(canPullUp&&myCurrentViewIndex==0&&myEvents==0)
				{
					myMoveLength += (event.getY() - myLastY);
					// Clamps the offset to the two page positions and records which page is
					// reached.
					if(myMoveLength>0)
					{
						myMoveLength = 0;
						myCurrentViewIndex = 0;						
					}
					else if(myMoveLength<-myViewHeight)
					{
						myMoveLength = -myViewHeight;
						myCurrentViewIndex = 1;
					}
					//只有大于8才认为是上拉操作
					if(-myMoveLength>8)
					{
						// The child gets a cancel instead of the move, so it stops scrolling its
						// own content while the container drags. Example: a 300 px upward drag
						// gives offset -300, and 300 > 8 cancels.
						event.setAction(MotionEvent.ACTION_CANCEL);
					}
				}
				else if(canPullDown&&myCurrentViewIndex==1&&myEvents==0)
				{
					myMoveLength += (event.getY() - myLastY);
					if(myMoveLength<-myViewHeight)
					{
						myMoveLength = -myViewHeight;
						myCurrentViewIndex = 1;
					}else if(myMoveLength>0)
					{
						myMoveLength =0;
						myCurrentViewIndex = 0;
					}
					//只有大于8才认为是下拉操作
					if(myMoveLength>8-myViewHeight)
					{
						event.setAction(MotionEvent.ACTION_CANCEL);
					}
				}
				else
				{
					// This gesture now moves only the child's content, not the container.
					myEvents++;
				}		
				myLastY = event.getY();
				requestLayout();
				break;
			case MotionEvent.ACTION_UP:
				//加入追踪
				myLastY = event.getY();
				myVTracker.addMovement(event);
				// 1000 provides pixels per second
				myVTracker.computeCurrentVelocity(600);
				float yVelocity = myVTracker.getYVelocity();
				//如果当前有偏移
				if(myMoveLength!=0&&myMoveLength!=-myViewHeight)
				{
					// 速度小于500，采用位移判断法
					if (Math.abs(yVelocity) < 500)
					{
						// With height 1000, a slow release at -300 is above -500, so it animates
						// back down; at -600 it animates up.
						if (myMoveLength <=-myViewHeight/2)
						{
							myState = myAutoUp;
						} 
						else if (myMoveLength>-myViewHeight/2)
						{
							myState = myAutoDown;
						}
					} else
					{
						// 速度向上，向上滑动，速度向下，向下滑动
						if (yVelocity < 0)
						{
							myState = myAutoUp;
						} else
						{
							myState = myAutoDown;
						}
					}
					// 激活定时器（每2ms刷新一次）
					myTimer.schedule(2);
					//释放速度追踪器
					myVTracker.recycle();
					myVTracker=null;
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				myEvents = -1; // 多一只手指 设置为多点触摸
				break;
		}
		super.dispatchTouchEvent(event); // 交由父类处理
		return true;
	}
	private void Init(){
		myTimer = new MyTimer(handler);
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resumes an animation that was still running when the view was detached.
		if (myState != myAnimDone)
		{
			myTimer.schedule(2);
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		// Cancels the task and then the Timer thread itself. The Timer is nulled so a later
		// schedule creates a fresh one.
		myTimer.cancel();
		if (myTimer.timer != null)
		{
			myTimer.timer.cancel();
			myTimer.timer = null;
		}
		super.onDetachedFromWindow();
	}
	//更新提示文本
	private void UpdatePromptTxt(String direction){
		// The hint view is looked up once among this container's descendants and cached.
		if(myHintTxt==null){myHintTxt = (TextView) findViewById(R.id.wstx_store$commodity_main_pull_hint_txt);}
		// "up" means the bottom page is now shown, so it gets the pull-down hint; any other value
		// gets the pull-up hint.
		if(direction.equals("up"))
		{
			myHintTxt.setText(R.string.store$commodity_main_pull_down_hint);
		}else{
			myHintTxt.setText(R.string.store$commodity_main_pull_up_hint);
		}
	}
	//自定义计时器，按指定周期回调handler
	public class MyTimer
	{
		private Handler handler;
		private Timer timer;
		private MyTask task;

		public MyTimer(Handler handler)
		{
			this.handler = handler;
			timer = new Timer();
		}

		public void schedule(long period)
		{
			// Keeps at most one task running. A cancelled TimerTask cannot be rescheduled, so a
			// new one is created each time.
			if (task != null)
			{
				task.cancel();
				task = null;
			}
			task = new MyTask(handler);
			if (timer == null)
			{
				timer = new Timer();
			}
			timer.schedule(task, 0, period);
		}
		public void cancel()
		{
			if (task != null)
			{
				task.cancel();
				task = null;
			}			
		}
	}
	public class MyTask extends TimerTask
	{
		private Handler handler;
		public MyTask(Handler handler)
		{
			this.handler = handler;
		}
		public void run()
		{
			// Runs on the Timer thread and only posts an empty message, so the offset and layout
			// change on the Handler's thread.
			handler.obtainMessage().sendToTarget();
		}
	}
	//自定义handler类，负责处理定时器回调的消息
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// An offset of 0 means the top page is reached, so ticking stops. Once the state is
			// myAnimDone, the next tick also cancels.
			if(myMoveLength!=0){
				if (myState == myAutoUp)
				{
					myMoveLength -= myAnimSpeed;
					if (myMoveLength <= -myViewHeight)
					{
						myMoveLength= -myViewHeight;
						myState = myAnimDone;
						myCurrentViewIndex = 1;
						UpdatePromptTxt("up");
					}
				} 
				else if (myState == myAutoDown)
				{
					myMoveLength += myAnimSpeed;
					if (myMoveLength >= 0)
					{
						myMoveLength = 0;
						myState = myAnimDone;
						myCurrentViewIndex = 0;
						UpdatePromptTxt("down");
					}
				} 					
				else
				{
					myTimer.cancel();
				}
			}
			else
			{
				// 已回到顶部，停止定时器
				myTimer.cancel();
			}
			requestLayout(); // 请求重新布局container
		}
	};
	
	//顶部视图手势监听
    private OnTouchListener MyTopViewTouchListener = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ScrollView o = ((ScrollView)v);
			// The top scroll view counts as at its end when its scroll position equals its content
			// height minus its own height. It returns false, so the scroll view still handles the
			// touch.
			if(o.getScrollY() == ((o.getChildAt(0).getMeasuredHeight()) - o.getMeasuredHeight())&&myCurrentViewIndex==0)
			{
				canPullUp = true;
			}else{canPullUp = false;}						
			return false;
		}
	};
	//底部视图手势监听
    private OnTouchListener MyBottomViewTouchListener = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ScrollView o = ((ScrollView)v);
			// Pull-down is allowed only while the bottom scroll view is at its top and the bottom
			// page is shown.
			if(o.getScrollY()==0&&myCurrentViewIndex==1)
			{
				canPullDown = true;
			}else{canPullDown = false;}
			
			return false;
		}
	};
}
