/*
 * Body of the filtercustomizations endpoint, holding the list of domain entries; domains is null
 * until set or deserialized.
 */
package com.drariren.sms.model;

import java.util.List;

public class FilterCustomizations {

    private List<FilterCustomizationsDomainsItem> domains;

    public List<FilterCustomizationsDomainsItem> getDomains() {
        return domains;
    }

    public void setDomains(List<FilterCustomizationsDomainsItem> domains) {
        this.domains = domains;
    }
}
