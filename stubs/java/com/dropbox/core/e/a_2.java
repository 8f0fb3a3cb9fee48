// Stands in for the Dropbox SDK's client (DbxClientV2) under its shortened name. The cloud it
// reaches is a folder on this machine, see FileRequests.
package com.dropbox.core.e;

import com.dropbox.core.e.b.FileRequests;
import com.dropbox.core.i;

public class a_2 {
    private final FileRequests files = new FileRequests();

    public a_2(i config, String accessToken) {
    }

    /** The files requests. */
    public FileRequests a() {
        return files;
    }
}
