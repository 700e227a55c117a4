/*
 * Holds one preference key, whose string equals its own name.
 */
package com.dalteria.myreader;

public interface IMyReaderConst {

    /* Preference */
    String PREF_IS_HIDE_NON_DONE = "PREF_IS_HIDE_NON_DONE";
}
