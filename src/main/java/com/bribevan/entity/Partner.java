/*
 * A plain mutable holder for one user of the instant-message list, filled either through the
 * five-argument constructor or through the no-argument constructor and the setters.
 */
package com.bribevan.entity;

/**
 * A user of the instant-message list: user name (id), display text, real name, record id and
 * online state.
 */
public class Partner {

    private String id;
    private String text;
    private String realName;
    private String recordId;
    /**
     * Stays false after the no-argument constructor until setOnline is called.
     */
    private boolean online;

    public Partner() {
    }

    /**
     * Stores the values in field order as given, without checks, so any of the strings may be
     * null.
     */
    public Partner(String id, String text, String realName, String recordId, boolean online) {
        this.id = id;
        this.text = text;
        this.realName = realName;
        this.recordId = recordId;
        this.online = online;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
