package com.dalteria.common.widgets.filechooser;

import java.io.File;

// Implemented by the host activity of a FileChooserFragment or DirectoryChooserFragment that was
// given no IOnSelectCallBack; hosts that only pick folders need not handle files or cancel.
public interface OnFragmentInteractionListener {

    default void onSelectFiles(File[] files) {
    }

    void onSelectDirectory(String path);

    default void onCancelChooser() {
    }
}
