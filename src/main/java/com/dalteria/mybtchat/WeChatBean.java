package com.dalteria.mybtchat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * One chat row or one transfer-progress report. Type ordinals travel in Message.arg1 and on the wire, so keep their order.
 */
public class WeChatBean {

    public enum Type {
        TXT, IMAGE, FILE, FOLDER, SHARE
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum Status {
        SUCCESS, FAIL, INPROGRESS
    }

    private final String msgId = UUID.randomUUID().toString();
    private final String createDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    private Type type = Type.TXT;
    private Direct direct = Direct.SEND;
    private Status status = Status.INPROGRESS;
    private String msg;
    private int msgLen;
    private String progress = "";
    private String transSpeed = "0";
    private String upPercent = "0";

    public String getMsgId() {
        return msgId;
    }

    public String getCreateDateTime() {
        return createDateTime;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Direct getDirect() {
        return direct;
    }

    public void setDirect(Direct direct) {
        this.direct = direct;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getMsgLen() {
        return msgLen;
    }

    public void setMsgLen(int msgLen) {
        this.msgLen = msgLen;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getTransSpeed() {
        return transSpeed;
    }

    public void setTransSpeed(String transSpeed) {
        this.transSpeed = transSpeed;
    }

    public String getUpPercent() {
        return upPercent;
    }

    public void setUpPercent(String upPercent) {
        this.upPercent = upPercent;
    }
}
