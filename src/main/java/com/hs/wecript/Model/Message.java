package com.hs.wecript.Model;

/**
 * One entry of a chat, group chat or comment list: the text, the sender's uid and the server time.
 */
public class Message {

    private String message;
    private String from;
    /**
     * These are the server's milliseconds written by ChatActivity. The value is 0 when a record
     * lacks the field.
     */
    private long time;

    /**
     * The database maps records onto this class through the no-argument constructor and the
     * getters and setters, whose names match the stored keys.
     */
    public Message() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
