// Stands in for the Dropbox SDK's route errors (CreateFolderError, DeleteError) together with the
// path error they carry (WriteError, LookupError): b() gives the path error, c() its one case.
package com.dropbox.core.e.b;

public class PathError {
    private final boolean matched;

    PathError(boolean matched) {
        this.matched = matched;
    }

    public PathError b() {
        return this;
    }

    /** For a folder creation: the folder exists; for a deletion: nothing is at the path. */
    public boolean c() {
        return matched;
    }
}
