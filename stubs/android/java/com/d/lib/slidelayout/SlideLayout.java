/*
 * Stand-in for Dsiner's SlideLayout (com.d.lib.slidelayout, not served by a registry here): a row
 * whose first child is its content and whose second child (the delete view) lies to the right of
 * it; sliding the content left opens the row. It reads the attrs that the committed
 * com.d.lib.slidelayout.R names. Only the members the app calls are here.
 */
package com.d.lib.slidelayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class SlideLayout extends ViewGroup {
    public interface OnStateChangeListener {
        void onChange(SlideLayout layout, boolean open);

        boolean closeAll(SlideLayout layout);
    }

    private final Scroller scroller;
    private final int duration;
    private final boolean enable;
    private final int slideSlop;
    private boolean open;
    private boolean dragging;
    private float downX, downY, lastX;
    private OnStateChangeListener listener;

    public SlideLayout(Context context) {
        this(context, null);
    }

    public SlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideLayout);
        duration = a.getInt(R.styleable.SlideLayout_sl_duration, 250);
        enable = a.getBoolean(R.styleable.SlideLayout_sl_enable, true);
        slideSlop = a.getDimensionPixelSize(R.styleable.SlideLayout_sl_slideSlop, ViewConfiguration.get(context).getScaledTouchSlop());
        a.recycle();
        scroller = new Scroller(context);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open, boolean withAnim) {
        this.open = open;
        int target = open ? menuWidth() : 0;
        scroller.forceFinished(true);
        if (withAnim) {
            scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, duration);
            postInvalidateOnAnimation();
        } else {
            scrollTo(target, 0);
        }
    }

    public void close() {
        if (open) changeState(false);
    }

    private void changeState(boolean open) {
        setOpen(open, true);
        if (listener != null) listener.onChange(this, open);
    }

    private int menuWidth() {
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        View content = getChildAt(0);
        setMeasuredDimension(resolveSize(content.getMeasuredWidth(), widthMeasureSpec), content.getMeasuredHeight());
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        content.measure(width, height);
        if (getChildCount() > 1)
            getChildAt(1).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        getChildAt(0).layout(0, 0, width, b - t);
        if (getChildCount() > 1) getChildAt(1).layout(width, 0, width + menuWidth(), b - t);
        if (!scroller.isFinished()) return;
        scrollTo(open ? menuWidth() : 0, 0);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enable) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // A touch on a row while another row is open only closes that one.
                return listener != null && listener.closeAll(this);
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > slideSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enable) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                int x = (int) (getScrollX() + lastX - ev.getX());
                scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                boolean shouldOpen = getScrollX() > menuWidth() / 2;
                if (shouldOpen != open) changeState(shouldOpen);
                else setOpen(open, true);
                return true;
            default:
                return true;
        }
    }
}
