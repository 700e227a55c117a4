package com.dalteria.myreader.api.html.entry;

/**
 * Rules HtmlMaker uses to rebuild a page of one host: tags to remove, and for each part a list of
 * selectors of which the first that finds text wins.
 */
public class FormatterEntry {
    private boolean script_remove;
    private String[] remove_tags;
    private String[] title_select;
    private String[] author_select;
    private String[] date_select;
    private String[] content_select;
    private String[] comments_select;

    public boolean isScript_remove() {
        return script_remove;
    }

    public String[] getRemove_tags() {
        return remove_tags;
    }

    public String[] getTitle_select() {
        return title_select;
    }

    public String[] getAuthor_select() {
        return author_select;
    }

    public String[] getDate_select() {
        return date_select;
    }

    public String[] getContent_select() {
        return content_select;
    }

    public String[] getComments_select() {
        return comments_select;
    }
}
