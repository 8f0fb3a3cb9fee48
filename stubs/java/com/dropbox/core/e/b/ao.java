// Stands in for the Dropbox SDK's upload write mode (WriteMode) under its shortened name; b is
// overwrite. Without a mode an upload only adds.
package com.dropbox.core.e.b;

public class ao {
    public static final ao b = new ao();

    private ao() {
    }
}
