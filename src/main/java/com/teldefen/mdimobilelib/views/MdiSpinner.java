/*
 * Overlays a centred, indeterminate large ProgressBar on a parent view by adding a new
 * RelativeLayout wrapper to that parent. The Activity overload uses the window's content view as
 * the parent. Instances come only from the static show methods. dismiss detaches the wrapper and
 * drops both references, so setColor must not be called after it.
 */
package com.teldefen.mdimobilelib.views;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class MdiSpinner
{
    private RelativeLayout _layout;
    private ProgressBar _progressBar;

    private MdiSpinner(ViewGroup parentView, int style)
    {
        _layout = new RelativeLayout(parentView.getContext());
        parentView.addView(_layout);
        _progressBar = new ProgressBar(_layout.getContext(), null, style);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        _layout.addView(_progressBar, p);
    }

    public static MdiSpinner show(ViewGroup parentView)
    {
        return new MdiSpinner(parentView, android.R.attr.progressBarStyleLarge);
    }

    public static MdiSpinner show(Activity activity)
    {
        ViewGroup viewGroup = activity.getWindow().getDecorView().findViewById(android.R.id.content);

        return show(viewGroup);
    }

    public void dismiss()
    {
        // Null after an earlier dismiss, so repeated calls do nothing.
        if (_layout != null)
        {
            _layout.removeView(_progressBar);
            ((ViewGroup)_layout.getParent()).removeView(_layout);
        }
        _layout = null;
        _progressBar = null;
    }

    public void setColor(int color)
    {
        // SRC_ATOP paints the colour only where the drawable already draws, which tints the
        // spinner while keeping its shape.
        _progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
