/*
 * Holds one banner's title, image references and publish time as a mutable bean with no
 * validation. Each setter stores its argument as given and each getter returns that same
 * reference, so the Date from getPublishedDateTime is the very object last passed to
 * setPublishedDateTime.
 */
package com.solsarel.autocillin.models;

import java.util.Date;

public class BannerModel {
    private int id;
    private String title;
    private String imageFilename;
    /**
     * imageUrl, thumbnailImageUrl and imageFilename are set separately, and nothing here derives
     * one from another or keeps them consistent.
     */
    private String imageUrl;
    private Date publishedDateTime;
    private String thumbnailImageUrl;

    public int getId() {
        return id;
    }

    public String getImageFilename() {
        return imageFilename;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Date getPublishedDateTime() {
        return publishedDateTime;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageFilename(String imageFilename) {
        this.imageFilename = imageFilename;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPublishedDateTime(Date publishedDateTime) {
        this.publishedDateTime = publishedDateTime;
    }

    public void setThumbnailImageUrl(String thumbnailImageUrl) {
        this.thumbnailImageUrl = thumbnailImageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
