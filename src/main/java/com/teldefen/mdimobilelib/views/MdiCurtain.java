/*
 * A view that fades in and out over 500 ms and passes taps to the delegate given through init.
 * show fades it to opaque, while showNow jumps straight to opaque. hide fades it to transparent
 * and, through the animator callbacks, sets it GONE once alpha reaches zero.
 */
package com.teldefen.mdimobilelib.views;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teldefen.mdimobilelib.MdiUtils;

public class MdiCurtain extends View implements Animator.AnimatorListener
{
    private IMdiCurtainDelegate _delegate;

    public MdiCurtain(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void init(IMdiCurtainDelegate delegate)
    {
        _delegate = delegate;
    }

    public void show()
    {
        setVisibility(View.VISIBLE);
        animate().setDuration(500).alpha(1f);
    }

    public void showNow()
    {
        setVisibility(View.VISIBLE);
        setAlpha(1f);
    }

    public void hide()
    {
        // Visibility is left as is here; onAnimationEnd sets GONE once the fade-out ends.
        animate().setDuration(500).alpha(0f).setListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP && _delegate != null)
        {
            _delegate.onClick(this);
        }
        // A fully transparent curtain declines ACTION_DOWN, so it gets no later ACTION_UP from
        // that gesture and the touch reaches views beneath it.
        return getAlpha() != 0;
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
        MdiUtils.log(getAlpha());
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        MdiUtils.log(getAlpha());
        // Only a view left fully transparent is removed from layout; an animation ending at any
        // other alpha leaves visibility alone.
        if (getAlpha() == 0)
        {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {

    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {

    }
}
