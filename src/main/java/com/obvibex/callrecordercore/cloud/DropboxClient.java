package com.obvibex.callrecordercore.cloud;

import com.dropbox.core.a.b_2;
import com.dropbox.core.e.a_2;
import com.dropbox.core.i;

/**
 * Static dropbox client which handles single client instance
 */
public class DropboxClient {

    private static a_2 client;

    public static void initClient(String secret) {

        if (client == null) {
            buildClient(secret);
        }
    }

    public static void buildClient(String accessToken) {
        // Create Dropbox client
        i config = i.a("callrecorder-v2").a(b_2.c).a();
        client = new a_2(config, accessToken);
    }

    public static a_2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

}
