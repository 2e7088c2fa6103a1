/*
 * Holds one recorded call as CallDatabaseHelper writes and reads it: number, optional name,
 * direction type, call time in epoch millis, note, favorite flag, recording path and duration, and
 * a creation day. The accessors are plain getters and setters with no checks. The public flags
 * isSelected, isRecent and isMarked carry list state that is not stored in the table. isRecent is
 * set by cursorToCall when the call is less than five minutes old.
 */
package com.dallavan.callrecorder.model;

public class CallRecord {
    private int id;
    /**
     * -1 means no position has been assigned; the table does not store this field.
     */
    private int position = -1;
    private String peopleName; // can be null
    private String phoneNumber;
    private int type; // can be incoming or outgoing
    private long callAt; // time in millis
    private String note;
    private boolean isFav; // isFavorite

    public boolean isSelected = false;
    public boolean isRecent = false;
    public boolean isMarked = false;
    /**
     * A record built with the no-argument constructor has type 0, which is TYPE_NONE, until
     * setType is called.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_INCOMING = 1;
    public static final int TYPE_OUTGOING = 2;

    //Record
    private String filePath;
    private long fileDuration;
    /**
     * TYPE_RECORDED has the same value, 1, as TYPE_INCOMING, so the two cannot be told apart by
     * value.
     */
    public static final int TYPE_RECORDED = 1;
    private String createDay;

    public CallRecord() {

    }

    /**
     * The id is not set here and stays 0 until setId is called; insertCall does not write it, and
     * the database assigns the row id.
     */
    public CallRecord(String phoneNumber, String peopleName, int type, long callAt, String note, boolean isFav, String filePath, long fileDuration, String createDay) {
        this.peopleName = peopleName;
        this.phoneNumber = phoneNumber;
        this.type = type;
        this.callAt = callAt;
        this.note = note;
        this.isFav = isFav;
        this.filePath = filePath;
        this.fileDuration = fileDuration;
        this.createDay = createDay;
    }

    public String getPeopleName() {
        return peopleName;
    }

    public void setPeopleName(String peopleName) {
        this.peopleName = peopleName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getCallAt() {
        return callAt;
    }

    public void setCallAt(long callAt) {
        this.callAt = callAt;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isFav() {
        return isFav;
    }

    public void setFav(boolean fav) {
        isFav = fav;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileDuration() {
        return fileDuration;
    }

    public void setFileDuration(long fileDuration) {
        this.fileDuration = fileDuration;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCreateDay() {
        return createDay;
    }

    public void setCreateDay(String createDay) {
        this.createDay = createDay;

    }
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
