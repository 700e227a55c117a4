/*
 * Fragment subclass whose adapter refresh ignores its query and does nothing.
 */
package com.dalteria.myreader.func.news;

import com.dalteria.myreader.MrRecyclerFragment;

public class WeiboTopFragment extends MrRecyclerFragment {

    @Override
    protected void refreshAdapter(String query) {

    }

}
