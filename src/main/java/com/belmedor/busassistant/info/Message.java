/*
 * Holds one stored push message with its id, text and timestamp string; PushReceiver fills the
 * text and date before saving it through FinalDb.
 */
package com.belmedor.busassistant.info;

/**
 * 推送消息(FinalDb); date 为 yyyy-MM-dd HH:mm:ss, 可按文本排序
 */
public class Message {
    private int id;
    private String message;
    private String date;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
}
