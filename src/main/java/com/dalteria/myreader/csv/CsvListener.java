package com.dalteria.myreader.csv;

import java.util.List;

/**
 * Callback for each valid line, which receives the parser that produced it.
 */
public interface CsvListener
{
    /**
     * Event call when a valid line is returned
     *
     * @param parser A CsvParser object
     * @param line A List object containing the line data as String
     */
    public void handleCsvLine(CsvParser parser, List<String> line);
}
