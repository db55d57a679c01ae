/*
 * Holds one site with a status string: the site is fixed at construction, while setStatus changes
 * the status in place.
 */
package com.drariren.pornblocker.customfilter;

public class CustomWebsite {

    private final String site;
    private String status;

    public CustomWebsite(String site, String status) {
        this.site = site;
        this.status = status;
    }

    public String getSite() {
        return site;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
