package com.brivitra.logsystem;

import java.util.Date;

/**
 * One recorded request; T is the type of the extra data a subclass adds in storageBefore.
 */
public class LogInfo<T> {

    private String method;

    private String uri;

    private String params;

    private RequestUser requestUser;

    private Date requestTime;

    private String ip;

    // 耗时,毫秒.
    private long duration;

    private int status;

    private Exception exception;

    private T otherInfo;

    public LogInfo(String method, String uri, String params, RequestUser requestUser, Date requestTime, String ip,
                   long duration, int status, Exception exception, T otherInfo) {
        this.method = method;
        this.uri = uri;
        this.params = params;
        this.requestUser = requestUser;
        this.requestTime = requestTime;
        this.ip = ip;
        this.duration = duration;
        this.status = status;
        this.exception = exception;
        this.otherInfo = otherInfo;
    }

    public String getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }

    public String getParams() {
        return params;
    }

    public RequestUser getRequestUser() {
        return requestUser;
    }

    public void setRequestUser(RequestUser requestUser) {
        this.requestUser = requestUser;
    }

    public Date getRequestTime() {
        return requestTime;
    }

    public String getIp() {
        return ip;
    }

    public long getDuration() {
        return duration;
    }

    public int getStatus() {
        return status;
    }

    public Exception getException() {
        return exception;
    }

    public T getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(T otherInfo) {
        this.otherInfo = otherInfo;
    }
}
