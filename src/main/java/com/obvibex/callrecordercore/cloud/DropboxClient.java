/*
 * Keeps one process-wide Dropbox API client: initClient builds it only if none exists, buildClient
 * always replaces it, and getClient hands it out.
 */
package com.obvibex.callrecordercore.cloud;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Static dropbox client which handles single client instance
 */
public class DropboxClient {

    private static DbxClientV2 client;

    /**
     * A call made when a client already exists ignores the given token.
     */
    public static void initClient(String secret) {

        if (client == null) {
            buildClient(secret);
        }
    }

    public static void buildClient(String accessToken) {
        // Create Dropbox client
        DbxRequestConfig config = DbxRequestConfig.newBuilder("callrecorder-v2").withHttpRequestor(StandardHttpRequestor.INSTANCE).build();
        client = new DbxClientV2(config, accessToken);
    }

    public static DbxClientV2 getClient() {
        // Until initClient or buildClient has run, callers get IllegalStateException.
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

}
