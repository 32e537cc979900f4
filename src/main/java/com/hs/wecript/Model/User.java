/*
 * Data holder that the database fills from a Users child through its no-argument constructor and
 * getters and setters. Stored keys with no matching property here, such as name or Contcts, are
 * not read into it.
 */
package com.hs.wecript.Model;

/**
 * A user record as stored under Users/<uid>.
 */
public class User {

    private String uid;
    private String phone;
    private String device_token;
    /**
     * May hold the text "null", which Profile treats as having no picture.
     */
    private String profile_image;

    public User() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDevice_token() {
        return device_token;
    }

    public void setDevice_token(String device_token) {
        this.device_token = device_token;
    }

    public String getProfile_image() {
        return profile_image;
    }

    public void setProfile_image(String profile_image) {
        this.profile_image = profile_image;
    }
}
