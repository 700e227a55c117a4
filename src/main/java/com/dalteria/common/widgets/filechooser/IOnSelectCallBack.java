package com.dalteria.common.widgets.filechooser;

import java.io.File;

// Receives the choice of a FileChooserFragment (the chosen files) or DirectoryChooserFragment
// (the chosen folder), or the cancel.
public interface IOnSelectCallBack {

    void onSelect(File... files);

    void onCancel();
}
