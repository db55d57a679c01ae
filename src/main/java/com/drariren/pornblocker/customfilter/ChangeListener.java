/*
 * Callback the list adapter calls to flag that the site list changed.
 */
package com.drariren.pornblocker.customfilter;

public interface ChangeListener {
    void setChangeMade();
}
