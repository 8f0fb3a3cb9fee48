// Stands in for the Dropbox SDK's checked exception (DbxException) under its shortened name.
package com.dropbox.core;

public class g extends Exception {
    public g(String message) {
        super(message);
    }
}
