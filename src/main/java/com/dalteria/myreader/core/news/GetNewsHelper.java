/*
 * Gives news parsers a shared date normaliser that falls back to the raw input when
 * DateUtils.formatDateStr throws.
 */
package com.dalteria.myreader.core.news;

import com.dalteria.myreader.utils.DateUtils;

public abstract class GetNewsHelper {


    public String formatDate(String date) {
        try {
            return DateUtils.formatDateStr("yyyy-MM-dd HH:mm:ss", date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

}
