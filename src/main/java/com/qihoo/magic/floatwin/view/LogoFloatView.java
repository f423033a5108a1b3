/*
 * Supplies the LOGO look for the floating icon: it inflates the logo layout into itself and binds
 * the side anchor and red-dot view that BaseFloatView's align, fade and visibility methods use,
 * with a fixed edge width of 36 dp.
 */
package com.qihoo.magic.floatwin.view;

import android.content.Context;
import android.widget.ImageView;

import com.qihoo.magic.xposek.R;

import magic.UiUtils;

class LogoFloatView extends BaseFloatView {

    public LogoFloatView(Context context, FloatIcon icon) {
        super(context, icon);
    }

    @Override
    protected void initViews() {
        inflate(context, R.layout.float_win_icon_logo, this);
        sideAnchor = (SideAnchor) findViewById(R.id.logo_icon);
        iconView = (ImageView)findViewById(R.id.float_red);
    }

    @Override
    public int getSideWidth() {
        return UiUtils.dpToPx(context, 36f);
    }
}
