/*
 * One entry of the domains list, pairing a domain with a status string such as blocked or
 * whitelisted, as the tests store them.
 */
package com.drariren.sms.model;

public class FilterCustomizationsDomainsItem {

    private String domain;
    private String status;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
