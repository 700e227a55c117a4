package com.dalteria.common.csv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

/** The CSV every export, chooser config and .metadata file is written in. */
public class CsvUtilTest {

    @Test
    public void mapsAndListsRoundTripWithCommasQuotesNewlinesAndNestedCsv() {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("title", "A, \"quoted\" title");
        row.put("content", "line one\nline two\r\nline three");
        row.put("empty", "");
        row.put("url", "http://a.example/p?x=1,2");
        Map<String, String> outer = new LinkedHashMap<>();
        outer.put("Mr_Offline", CsvUtil.mapToCsv(row));
        outer.put("Mr_TaskList", CsvUtil.mapToCsv(row));

        assertEquals(row, CsvUtil.csvToMap(CsvUtil.mapToCsv(row)));
        Map<String, String> back = CsvUtil.csvToMap(CsvUtil.mapToCsv(outer));
        assertEquals(outer, back);
        assertEquals(row, CsvUtil.csvToMap(back.get("Mr_Offline")));

        String[] list = {"plain", "a,b", "say \"hi\"", "two\nlines", CsvUtil.mapToCsv(row), " "};
        assertArrayEquals(list, CsvUtil.csvToStringArray(CsvUtil.stringArrayToCsv(list)));
        // A lone blank value survives as one field; empty input gives nothing.
        assertArrayEquals(new String[]{""}, CsvUtil.csvToStringArray(CsvUtil.stringArrayToCsv(new String[]{""})));
        assertEquals(0, CsvUtil.csvToStringArray("").length);
        assertEquals(0, CsvUtil.csvToMap(null).size());
    }
}
