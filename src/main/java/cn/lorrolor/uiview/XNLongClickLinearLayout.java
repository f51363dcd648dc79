/*
 * Reports long presses to an OnXNLongClickListener along with the layout's on-screen position. On
 * each touch down, dispatchTouchEvent stores raw minus local coordinates, which gives the layout's
 * top-left corner on screen. Both the platform long-click callback and onTimeEnd pass those stored
 * values, so the listener gets the position from the most recent touch down.
 */
package cn.lorrolor.uiview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.lorrolor.utils.common.XNTimer;

/**
 * 长按监听
 */

public class XNLongClickLinearLayout extends LinearLayout implements View.OnLongClickListener, XNTimer.OnTimeEndListener {

	private Context context;
	private OnXNLongClickListener xnLongClickListener;
	private float y, x;
	private XNTimer xnTimer;
	private float yLast;
	public XNLongClickLinearLayout(Context context)
	{
		super(context);
		onCreate(context);
	}

	public XNLongClickLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		onCreate(context);
	}

	public XNLongClickLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		onCreate(context);
	}

	private void onCreate(Context context)
	{
		this.context = context;
		setOnLongClickListener(this);
		xnTimer = new XNTimer();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// For example, a raw Y of 500 with a local Y of 120 puts the layout's top at 380
				// on screen.
				y = ev.getRawY() - ev.getY();
				x = ev.getRawX() - ev.getX();
				yLast = ev.getY();
				break;
		}

		return super.dispatchTouchEvent(ev);
	}

	public void setOnXNLongClickListener(OnXNLongClickListener l)
	{
		this.xnLongClickListener = l;
	}

	@Override
	public boolean onLongClick(View view)
	{
		if (xnLongClickListener != null)
		{
			xnLongClickListener.onXNLongClick(x, y);
		}
		// Returning false leaves the long click unconsumed, so a normal click can still follow
		// when the finger lifts.
		return false;
	}

	@Override
	public void onTimeEnd()
	{
		if (xnLongClickListener != null)
		{
			xnLongClickListener.onXNLongClick(x, y);
		}
	}

	public interface OnXNLongClickListener
	{
		void onXNLongClick(float x, float y);
	}

	long startTime = 0;
}
