/*
 * Plain data holder that the database fills from a NewsFeeds child, using the no-argument
 * constructor and the getter/setter pairs. Each property name must match a key that CreatNewsFeeds
 * writes for its value to be read.
 */
package com.hs.wecript.Model;

/**
 * A post as stored under NewsFeeds/<key>. posted_at is the server time in milliseconds.
 */
public class News {

    private String newsfeed_id;
    private String postedby_userid;
    private String post_description;
    /**
     * Null for posts saved without an image link, because that key is then not written at all.
     */
    private String newsfeed_image;
    /**
     * Millisecond counts stay far below 2^53, so a double holds them exactly.
     */
    private double posted_at;

    /**
     * Required by the database to create an instance before it calls the setters.
     */
    public News() {
    }

    public String getNewsfeed_id() {
        return newsfeed_id;
    }

    public void setNewsfeed_id(String newsfeed_id) {
        this.newsfeed_id = newsfeed_id;
    }

    public String getPostedby_userid() {
        return postedby_userid;
    }

    public void setPostedby_userid(String postedby_userid) {
        this.postedby_userid = postedby_userid;
    }

    public String getPost_description() {
        return post_description;
    }

    public void setPost_description(String post_description) {
        this.post_description = post_description;
    }

    public String getNewsfeed_image() {
        return newsfeed_image;
    }

    public void setNewsfeed_image(String newsfeed_image) {
        this.newsfeed_image = newsfeed_image;
    }

    public double getPosted_at() {
        return posted_at;
    }

    public void setPosted_at(double posted_at) {
        this.posted_at = posted_at;
    }
}
