/*
 * Holds one user's profile and organisation details as plain strings. Each setter stores its
 * argument as given, null included, and each getter turns a stored null into "", so callers can
 * show or join values with no null check. Nothing links the organisation fields to userId or
 * checks any value. The class is Serializable, and since every field is a String, a whole instance
 * can go through Java serialization.
 */
package com.milavio.cgwl.pojo;

import java.io.Serializable;

/**
 * The logged-in user. A guest has none of the fields, and every getter gives "" for a missing one.
 */
public class UserInfo implements Serializable {

    /**
     * Every field stays null until its setter runs; no constructor fills them, so a new instance
     * reads as all empty strings.
     */
    private String userId;
    private String userName;
    private String manPhoto;
    private String nickname;
    private String userTel;
    private String userSex;
    private String myStory;
    private String userAddr;
    private String userQq;
    private String userEmail;
    /**
     * Tags are kept as one string, and whatever list it holds is never split here.
     */
    private String personTagNames;
    private String orgName;
    private String areaName;
    private String orgTrade;
    private String orgDesc;
    private String orgNetAddr;
    private String orgEmail;

    public String getUserId() {
        // Because null comes back as "", a caller cannot tell an unset id from one set to ""; test
        // isEmpty() rather than null.
        return userId == null ? "" : userId;
    }

    public void setUserId(String userId) {
        // Null is stored as is, and only the getter hides it.
        this.userId = userId;
    }

    public String getUserName() {
        return userName == null ? "" : userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getManPhoto() {
        return manPhoto == null ? "" : manPhoto;
    }

    public void setManPhoto(String manPhoto) {
        this.manPhoto = manPhoto;
    }

    public String getNickname() {
        return nickname == null ? "" : nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUserTel() {
        return userTel == null ? "" : userTel;
    }

    public void setUserTel(String userTel) {
        this.userTel = userTel;
    }

    public String getUserSex() {
        return userSex == null ? "" : userSex;
    }

    public void setUserSex(String userSex) {
        this.userSex = userSex;
    }

    public String getMyStory() {
        return myStory == null ? "" : myStory;
    }

    public void setMyStory(String myStory) {
        this.myStory = myStory;
    }

    public String getUserAddr() {
        return userAddr == null ? "" : userAddr;
    }

    public void setUserAddr(String userAddr) {
        this.userAddr = userAddr;
    }

    public String getUserQq() {
        return userQq == null ? "" : userQq;
    }

    public void setUserQq(String userQq) {
        this.userQq = userQq;
    }

    public String getUserEmail() {
        return userEmail == null ? "" : userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getPersonTagNames() {
        return personTagNames == null ? "" : personTagNames;
    }

    public void setPersonTagNames(String personTagNames) {
        this.personTagNames = personTagNames;
    }

    /**
     * The organisation fields start here and are set and read on their own, with no check that
     * they agree with the personal fields above.
     */
    public String getOrgName() {
        return orgName == null ? "" : orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getAreaName() {
        return areaName == null ? "" : areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getOrgTrade() {
        return orgTrade == null ? "" : orgTrade;
    }

    public void setOrgTrade(String orgTrade) {
        this.orgTrade = orgTrade;
    }

    public String getOrgDesc() {
        return orgDesc == null ? "" : orgDesc;
    }

    public void setOrgDesc(String orgDesc) {
        this.orgDesc = orgDesc;
    }

    public String getOrgNetAddr() {
        return orgNetAddr == null ? "" : orgNetAddr;
    }

    public void setOrgNetAddr(String orgNetAddr) {
        this.orgNetAddr = orgNetAddr;
    }

    public String getOrgEmail() {
        // Same rule as the other getters: a null address comes back as "".
        return orgEmail == null ? "" : orgEmail;
    }

    public void setOrgEmail(String orgEmail) {
        this.orgEmail = orgEmail;
    }
}
