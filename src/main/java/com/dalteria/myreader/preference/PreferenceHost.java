package com.dalteria.myreader.preference;

import com.dalteria.myreader.api.html.entry.FormatterEntry;

/**
 * Per-host settings from PreferenceHost.json: the image attributes to save, the selectors to
 * delete when saving, and the rules for rebuilding a page.
 */
public class PreferenceHost {
    private String url;
    private String[] saveImages;
    private String[] deleteRelates;
    private FormatterEntry formatterEntry;

    public String getUrl() {
        return url;
    }

    public String[] getSaveImages() {
        return saveImages;
    }

    public String[] getDeleteRelates() {
        return deleteRelates;
    }

    public FormatterEntry getFormatterEntry() {
        return formatterEntry;
    }
}
