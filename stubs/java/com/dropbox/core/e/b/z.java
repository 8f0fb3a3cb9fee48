// Stands in for the Dropbox SDK's folder listing page (ListFolderResult) under its shortened name.
package com.dropbox.core.e.b;

import java.util.List;

public class z {
    private final List<ad> entries;
    private final String cursor;
    private final boolean hasMore;

    z(List<ad> entries, String cursor, boolean hasMore) {
        this.entries = entries;
        this.cursor = cursor;
        this.hasMore = hasMore;
    }

    public List<ad> a() {
        return entries;
    }

    /** The cursor for the next page. */
    public String b() {
        return cursor;
    }

    /** Whether a next page follows. */
    public boolean c() {
        return hasMore;
    }
}
