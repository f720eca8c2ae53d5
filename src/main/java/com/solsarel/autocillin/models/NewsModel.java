/*
 * Holder of a news article with getters only: id, title, two image URLs, HTML content and
 * publication time. No code here assigns the fields, so unset ones stay null or 0.
 */
package com.solsarel.autocillin.models;

import java.util.Date;

/**
 * A news article; content is HTML.
 */
public class NewsModel {
    private int id;
    private String title;
    private String thumbnailImageUrl;
    private String imageUrl;
    private String content;
    private Date publishedDateTime;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getContent() {
        return content;
    }

    public Date getPublishedDateTime() {
        return publishedDateTime;
    }
}
