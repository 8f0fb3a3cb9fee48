package com.obvibex.callrecordercore;

/**
 * Activity that hosts an InboxFragment and fills its list each time the fragment starts.
 */
public interface InboxHost {
    void refreshInbox();
}
