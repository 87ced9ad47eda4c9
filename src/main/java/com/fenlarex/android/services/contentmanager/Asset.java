package com.fenlarex.android.services.contentmanager;

/**
 * Media attached to a page. The page details' asset lines are not read yet, so a Page holds none.
 */
public class Asset {
}
