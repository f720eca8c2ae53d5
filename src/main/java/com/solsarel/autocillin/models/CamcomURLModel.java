/*
 * Wraps a single url string behind a getter and setter, with no checks.
 */
package com.solsarel.autocillin.models;

public class CamcomURLModel {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
