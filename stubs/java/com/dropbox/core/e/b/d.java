// Stands in for the Dropbox SDK's create-folder error exception (CreateFolderErrorException)
// under its shortened name.
package com.dropbox.core.e.b;

import com.dropbox.core.g;

public class d extends g {
    public final PathError a;

    d(String message, PathError error) {
        super(message);
        a = error;
    }
}
