package com.valnozo.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports every scroll and, once a drag or fling has stopped, the end of
 * the scroll.
 */
public class ManticHorizontalScrollViewObservable extends HorizontalScrollView {

	public interface OnScrollListener {
		void onScrollChanged(ManticHorizontalScrollViewObservable v, int x, int y, int oldX, int oldY);
		void onEndScroll(ManticHorizontalScrollViewObservable v);
	}

	// time in ms without movement after which the scroll counts as ended
	private static final int SETTLE_DELAY = 100;
	private OnScrollListener onScrollListener;
	private int lastScrollX;

	private final Runnable scrollChecker = new Runnable() {
		@Override
		public void run() {
			if (lastScrollX == getScrollX()) {
				if (onScrollListener != null) {
					onScrollListener.onEndScroll(ManticHorizontalScrollViewObservable.this);
				}
			} else {
				lastScrollX = getScrollX();
				postDelayed(scrollChecker, SETTLE_DELAY);
			}
		}
	};

	public ManticHorizontalScrollViewObservable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		if (onScrollListener != null) {
			onScrollListener.onScrollChanged(this, x, y, oldX, oldY);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			lastScrollX = getScrollX();
			removeCallbacks(scrollChecker);
			postDelayed(scrollChecker, SETTLE_DELAY);
		}
		return handled;
	}

}
