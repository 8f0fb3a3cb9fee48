// Stands in for the Dropbox SDK's request config (DbxRequestConfig) and its builder under their shortened names.
package com.dropbox.core;

import com.dropbox.core.a.b_2;

public class i {
    public static Builder a(String clientId) {
        return new Builder();
    }

    public static class Builder {
        /** The stand-in cloud has no network, so the requestor is only taken. */
        public Builder a(b_2 requestor) {
            return this;
        }

        public i a() {
            return new i();
        }
    }
}
