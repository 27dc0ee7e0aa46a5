// Stand-in for SlidingMenu (not served by any registry): a small drawer with only the members this project calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** The menu lies behind the content; showing it shifts the content aside, leaving behindOffset of it visible. */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0, RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener { void onOpen(); }

    public interface OnOpenedListener { void onOpened(); }

    public interface OnCloseListener { void onClose(); }

    public interface OnClosedListener { void onClosed(); }

    private final FrameLayout behind, above;
    private int mode = LEFT, behindOffset;
    private boolean menuShowing;
    private OnOpenListener openListener;
    private OnOpenedListener openedListener;
    private OnCloseListener closeListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        update();
    }

    /** Moves the activity's content (android.R.id.content's children) above the menu and puts this drawer there. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // The library's SlidingMenu also accepts SLIDING_WINDOW, which this stub does not define,
        // so every style but SLIDING_CONTENT throws here.
        if (slideStyle != SLIDING_CONTENT) throw new IllegalArgumentException("only SLIDING_CONTENT is supported");
        if (getParent() != null) throw new IllegalStateException("This SlidingMenu is already attached");
        ViewGroup content = activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            above.addView(child);
        }
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View menu) {
        behind.removeAllViews();
        behind.addView(menu);
    }



    /**
     * Any int is stored here, and any mode but RIGHT lays out as LEFT; the library's SlidingMenu
     * also has LEFT_RIGHT and throws for a mode it doesn't know.
     */
    public void setMode(int mode) { this.mode = mode; update(); }

    // this drawer has no drag modes, shadow or fade: these settings change nothing
    public void setTouchModeAbove(int touchMode) {}

    public void setShadowWidth(int width) {}

    public void setShadowDrawable(int resId) {}

    public void setBehindOffset(int offset) { behindOffset = offset; update(); }

    public void setFadeDegree(float degree) {}

    public void setFadeEnabled(boolean enabled) {}

    public void setOnOpenListener(OnOpenListener l) { openListener = l; }

    public void setOnOpenedListener(OnOpenedListener l) { openedListener = l; }

    public void setOnCloseListener(OnCloseListener l) { closeListener = l; }

    public void setOnClosedListener(OnClosedListener l) { closedListener = l; }

    public boolean isMenuShowing() { return menuShowing; }

    public void toggle() { toggle(true); }

    public void toggle(boolean animate) {
        if (menuShowing) showContent(animate);
        else showMenu(animate);
    }

    public void showMenu() { showMenu(true); }

    public void showMenu(boolean animate) { show(true); }

    public void showContent() { showContent(true); }

    public void showContent(boolean animate) { show(false); }

    /** No animation: the state changes at once, then the listeners run (open, opened / close, closed). */
    private void show(boolean menu) {
        if (menu == menuShowing) return;
        menuShowing = menu;
        update();
        if (menu) {
            if (openListener != null) openListener.onOpen();
            if (openedListener != null) openedListener.onOpened();
        } else {
            if (closeListener != null) closeListener.onClose();
            if (closedListener != null) closedListener.onClosed();
        }
    }

    private void update() {
        LayoutParams lp = (LayoutParams) behind.getLayoutParams();
        int left = mode == RIGHT ? behindOffset : 0, right = mode == RIGHT ? 0 : behindOffset;
        if (lp.leftMargin != left || lp.rightMargin != right) {
            lp.leftMargin = left;
            lp.rightMargin = right;
            behind.setLayoutParams(lp);
        }
        behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        int shift = menuShowing ? Math.max(0, getWidth() - behindOffset) : 0;
        above.setTranslationX(mode == RIGHT ? -shift : shift);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }

    /** While the menu shows, a touch on the visible strip of content closes it. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (menuShowing && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float x = ev.getX() - above.getTranslationX();
            if (x >= 0 && x < above.getWidth()) {
                showContent();
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
