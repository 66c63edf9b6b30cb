package com.bribevan.entity;

/**
 * A system notice: its id, the sender and time text, and the content.
 */
public class SystemMessage {

    private String msgID;
    private String send;
    private String content;

    public SystemMessage(String msgID, String send, String content) {
        this.msgID = msgID;
        this.send = send;
        this.content = content;
    }

    public String getMsgID() {
        return msgID;
    }

    public String getSend() {
        return send;
    }

    public String getContent() {
        return content;
    }
}
