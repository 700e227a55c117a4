/*
 * Callback receiving a CSV line's fields together with the parser that read them.
 */
package com.dalteria.myreader.core.csv;

import java.util.List;

public interface CsvListener {
	void handleCsvLine(CsvParser parser,List<String> fields);
}
