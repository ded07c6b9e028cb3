package com.unicom.xiaowo.inner.ipflow.model;

/**
 * One event for the log server. The session names an event by its log id (also called event id),
 * the step (also called status), and a few details; the log server's record has fixed columns, so
 * the details go to the columns below: name = event name, isAutoLogin = one-key mode,
 * isSuccess = "1" when the result code is 0, ext1 = step, ext2 = business, ext3 = result code,
 * ext4 = detail, ext5 = extra, ext6 = phone. The tag (the path on the log server) is the log id.
 */
public class LogParams {
    private String logId = "";
    private String step = "";
    private String business = "";
    private String resultCode = "";
    private String detail = "";
    private String extra = "";
    private String oneKey = "";
    private String phone = "";
    private String eventName = "";

    public void setLogId(String logId) {
        this.logId = nz(logId);
    }

    public void setEventId(String eventId) {
        setLogId(eventId);
    }

    public void setStep(String step) {
        this.step = nz(step);
    }

    public void setStatus(String status) {
        setStep(status);
    }

    public void setBusiness(String business) {
        this.business = nz(business);
    }

    public void setResultCode(String resultCode) {
        this.resultCode = nz(resultCode);
    }

    public void setDetail(String detail) {
        this.detail = nz(detail);
    }

    public void setExtra(String extra) {
        this.extra = nz(extra);
    }

    public void setOneKey(String oneKey) {
        this.oneKey = nz(oneKey);
    }

    public void setPhone(String phone) {
        this.phone = nz(phone);
    }

    public void setEventName(String eventName) {
        this.eventName = nz(eventName);
    }

    public String getTag() {
        return logId;
    }

    public String getName() {
        return eventName;
    }

    public String getIsAutoLogin() {
        return oneKey;
    }

    public String getIsSuccess() {
        return resultCode.isEmpty() ? "" : ("0".equals(resultCode) ? "1" : "0");
    }

    public String getExt1() {
        return step;
    }

    public String getExt2() {
        return business;
    }

    public String getExt3() {
        return resultCode;
    }

    public String getExt4() {
        return detail;
    }

    public String getExt5() {
        return extra;
    }

    public String getExt6() {
        return phone;
    }

    // Columns of the log record this SDK has no value for.
    public String getOpenType() {
        return "";
    }

    public String getIsFirst() {
        return "";
    }

    public String getPushId() {
        return "";
    }

    public String getVisitType() {
        return "";
    }

    public String getButtonClick() {
        return "";
    }

    public String getClickEvent() {
        return "";
    }

    public String getMainType() {
        return "";
    }

    public String getLoadingType() {
        return "";
    }

    public String getIsFreePackage() {
        return "";
    }

    public String getIsAutoGet() {
        return "";
    }

    public String getExt7() {
        return "";
    }

    public String getExt8() {
        return "";
    }

    public String getIsCache() {
        return "";
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
