/*
 * Pairs a display caption with a field string, both fixed at construction because the class has no
 * setters.
 */
package com.bribevan.entity;

public class TableColumnInfo {

    private String caption;
    private String fiels;

    public String getCaption() {
        return caption;
    }

    public String getFiels() {
        return fiels;
    }

    public TableColumnInfo(String caption, String fiels) {
        this.caption = caption;
        this.fiels = fiels;
    }
}
