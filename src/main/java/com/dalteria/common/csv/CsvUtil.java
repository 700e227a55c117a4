package com.dalteria.common.csv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// RFC-4180 style CSV: a map is two records (keys, then values); fields are quoted when needed.
public class CsvUtil {

    /**
     * Reads a key record and a value record back into a mutable map. Null or blank input gives an
     * empty map; a missing value reads as "".
     */
    public static Map<String, String> csvToMap(String csv) {
        Map<String, String> map = new LinkedHashMap<>();
        List<List<String>> records = parse(csv);
        if (records.isEmpty()) {
            return map;
        }
        List<String> keys = records.get(0);
        List<String> values = records.size() > 1 ? records.get(1) : new ArrayList<String>();
        for (int i = 0; i < keys.size(); i++) {
            map.put(keys.get(i), i < values.size() ? values.get(i) : "");
        }
        return map;
    }

    /**
     * Writes the keys as the first record and the values, in the same order, as the second. Null
     * values are written as empty fields; a null map gives "".
     */
    public static String mapToCsv(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return "";
        }
        List<String> keys = new ArrayList<>(map.size());
        List<String> values = new ArrayList<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            keys.add(entry.getKey());
            values.add(entry.getValue());
        }
        StringBuilder sb = new StringBuilder();
        appendRecord(sb, keys);
        sb.append('\n');
        appendRecord(sb, values);
        return sb.toString();
    }

    /**
     * The fields of the text, in order; fields of further lines follow those of the first. Null or
     * blank input gives an empty array.
     */
    public static String[] csvToStringArray(String csv) {
        List<String> fields = new ArrayList<>();
        for (List<String> record : parse(csv)) {
            fields.addAll(record);
        }
        return fields.toArray(new String[0]);
    }

    /**
     * Joins the values with "," and no spaces; a value is quoted only when it holds a comma, a
     * quote or a line break.
     */
    public static String stringArrayToCsv(String[] values) {
        if (values == null || values.length == 0) {
            return "";
        }
        List<String> list = new ArrayList<>(values.length);
        for (String value : values) {
            list.add(value);
        }
        StringBuilder sb = new StringBuilder();
        appendRecord(sb, list);
        return sb.toString();
    }

    private static void appendRecord(StringBuilder sb, List<String> fields) {
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            String field = fields.get(i) == null ? "" : fields.get(i);
            // A lone blank field is quoted so that its line is not read as an empty line.
            boolean quote = field.indexOf(',') >= 0 || field.indexOf('"') >= 0
                    || field.indexOf('\r') >= 0 || field.indexOf('\n') >= 0
                    || (fields.size() == 1 && field.trim().isEmpty());
            if (quote) {
                sb.append('"').append(field.replace("\"", "\"\"")).append('"');
            } else {
                sb.append(field);
            }
        }
    }

    /**
     * Splits the text into records of fields. Accepts LF, CRLF and CR line ends, skips empty lines,
     * and takes quotes inside an unquoted field literally.
     */
    private static List<List<String>> parse(String csv) {
        List<List<String>> records = new ArrayList<>();
        if (csv == null || csv.trim().isEmpty()) {
            return records;
        }
        int start = csv.charAt(0) == '\uFEFF' ? 1 : 0;
        int len = csv.length();
        List<String> record = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        boolean lineHasContent = false;
        for (int i = start; i < len; i++) {
            char c = csv.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    if (i + 1 < len && csv.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == '"' && field.length() == 0) {
                inQuotes = true;
                lineHasContent = true;
            } else if (c == ',') {
                record.add(field.toString());
                field.setLength(0);
                lineHasContent = true;
            } else if (c == '\r' || c == '\n') {
                if (c == '\r' && i + 1 < len && csv.charAt(i + 1) == '\n') {
                    i++;
                }
                if (lineHasContent) {
                    record.add(field.toString());
                    records.add(record);
                    record = new ArrayList<>();
                }
                field.setLength(0);
                lineHasContent = false;
            } else {
                field.append(c);
                lineHasContent = true;
            }
        }
        if (lineHasContent) {
            record.add(field.toString());
            records.add(record);
        }
        return records;
    }
}
