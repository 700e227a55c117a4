/*
 * Sets how a toolbar inside an AppBarLayout reacts to scrolling, based on a stored preference.
 */
package com.dalteria.myreader.utils;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

public class WidgetHelper {

	public static void setupToolbarScrollFlags(Toolbar toolbar) {
        // The cast needs the toolbar's direct parent to be an AppBarLayout; any other parent
        // throws ClassCastException.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();

        // When the preference is on (the default), the toolbar scrolls away and comes back on any
        // upward scroll.
        if(PreferencesUtils.getBoolean(toolbar.getContext(), "toolbar_enteralways", true)) {
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS| AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        } else {
            // Without SCROLL the ENTER_ALWAYS flag has no effect, so the toolbar stays fixed.
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        }
    }
}
