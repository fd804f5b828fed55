package com.y2w.uikit.utils.pinyinutils;

import java.util.Locale;

/**
 * A contact or device row of a list sorted by PinyinComparator. status and extend are the
 * screen's own labels; connector is the user a device is connected to.
 */
public class SortModel {
    private String id;
    private String userId;
    private String name;
    private String pinyin;
    private String sortLetters = "#";
    private String email;
    private String avatarUrl;
    private String status;
    private String extend;
    private String role;
    private String connector;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Also sets the sort letter: the first letter, upper case, or "#" when it is no letter A-Z.
     */
    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
        String first = pinyin == null || pinyin.length() == 0 ? "" : pinyin.substring(0, 1).toUpperCase(Locale.US);
        sortLetters = first.matches("[A-Z]") ? first : "#";
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getConnector() {
        return connector;
    }

    public void setConnector(String connector) {
        this.connector = connector;
    }
}
