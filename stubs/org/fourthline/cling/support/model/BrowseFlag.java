// Stand-in for Cling's BrowseFlag (what a ContentDirectory Browse returns).
package org.fourthline.cling.support.model;

public enum BrowseFlag {
    DIRECT_CHILDREN
}
