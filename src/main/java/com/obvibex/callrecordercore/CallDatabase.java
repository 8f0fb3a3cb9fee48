package com.obvibex.callrecordercore;

import android.content.Context;

/**
 * The recordings store under the name the service and the contact lists use.
 */
public class CallDatabase extends RecordingDatabase {

    public CallDatabase(Context context) {
        super(context);
    }

    /**
     * The version argument names the schema the caller expects; there is one.
     */
    public CallDatabase(Context context, int version) {
        super(context);
    }
}
