// Stands in for the Dropbox SDK's delete error exception (DeleteErrorException) under its
// shortened name.
package com.dropbox.core.e.b;

import com.dropbox.core.g;

public class h extends g {
    public final PathError a;

    h(String message, PathError error) {
        super(message);
        a = error;
    }
}
