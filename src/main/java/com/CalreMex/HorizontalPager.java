package com.CalreMex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, each as wide as the pager, and shows one of them at a time.
 * A horizontal swipe (a fling or a drag over half a screen) or setCurrentScreen changes the screen.
 */
public class HorizontalPager extends ViewGroup {

	/**
	 * Told the new screen each time the current screen changes.
	 */
	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private OnScreenSwitchListener onScreenSwitchListener;
	private int currentScreen;
	private int touchSlop;
	/**
	 * Speed in pixels per second over which a swipe turns the page whatever its length.
	 */
	private int flingVelocity;
	private float downX;
	private float downY;
	private float lastX;
	private boolean dragging;

	public HorizontalPager(Context context) {
		this(context, null);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		flingVelocity = (int) (400 * getResources().getDisplayMetrics().density);
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		onScreenSwitchListener = listener;
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Shows the screen. While the pager is not on a window yet (called from onCreate), the listener
	 * is told once it is, so that it finds the views the activity sets up afterwards.
	 */
	public void setCurrentScreen(int screen, boolean animate) {
		if (snapToScreen(screen, animate)) {
			if (getWindowToken() != null) {
				notifyScreenSwitched();
			} else {
				post(new Runnable() {
					@Override
					public void run() {
						notifyScreenSwitched();
					}
				});
			}
		}
	}

	private void notifyScreenSwitched() {
		if (onScreenSwitchListener != null) {
			onScreenSwitchListener.onScreenSwitched(currentScreen);
		}
	}

	/**
	 * Makes screen current at once and scrolls to it.
	 * @return true if the current screen changed
	 */
	private boolean snapToScreen(int screen, boolean animate) {
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		boolean changed = screen != currentScreen;
		currentScreen = screen;
		scroller.forceFinished(true);
		int dx = screen * getWidth() - getScrollX();
		if (animate && getWidth() > 0) {
			scroller.startScroll(getScrollX(), 0, dx, 0);
			invalidate();
		} else {
			scrollBy(dx, 0);
		}
		return changed;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		if (scroller.isFinished() && !dragging) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		track(ev);
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		return true;
	}

	/**
	 * Follows a gesture. A DOWN that reaches both methods above is handled twice, to the same end.
	 */
	private void track(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		float x = ev.getX();
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			velocityTracker.clear();
			downX = lastX = x;
			downY = ev.getY();
			dragging = false;
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			float distance = Math.abs(x - downX);
			if (!dragging && distance > touchSlop && distance > Math.abs(ev.getY() - downY)) {
				dragging = true;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			if (dragging) {
				scroller.forceFinished(true);
				int max = Math.max(0, (getChildCount() - 1) * getWidth());
				scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (lastX - x))), 0);
			}
			lastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				// Decided by the drag itself, not by the scroll, which may lag behind an animation.
				float drag = (downX - x) / Math.max(1, getWidth());
				int screen = currentScreen + Math.round(drag);
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getXVelocity();
				if (velocity < -flingVelocity && drag > 0) {
					screen = Math.max(screen, currentScreen + 1);
				} else if (velocity > flingVelocity && drag < 0) {
					screen = Math.min(screen, currentScreen - 1);
				}
				dragging = false;
				if (snapToScreen(screen, true)) {
					notifyScreenSwitched();
				}
			}
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
	}
}
