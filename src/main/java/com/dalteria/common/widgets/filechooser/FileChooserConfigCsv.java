package com.dalteria.common.widgets.filechooser;

import com.dalteria.common.widgets.dirchooser.DirectoryChooserConfigCsv;

import java.util.Map;

// Settings of a FileChooserFragment: the same keys as the folder chooser's, carried as CSV.
public class FileChooserConfigCsv extends DirectoryChooserConfigCsv {

    public FileChooserConfigCsv() {
    }

    public FileChooserConfigCsv(Map<String, String> attributeMap) {
        super(attributeMap);
    }
}
