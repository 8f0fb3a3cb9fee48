/*
 * List fragment that inflates the inbox layout and asks its hosting activity to refresh the inbox
 * each time the fragment starts.
 */
package com.obvibex.callrecordercore;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvibex.callrecorder.R;

public class InboxFragment extends ListFragment {
    @Override // android.support.v4.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.inbox, viewGroup, false);
    }

    /**
     * The hosting activity must implement InboxHost, or the cast throws ClassCastException; the
     * refresh request runs before the superclass start.
     */
    @Override // android.support.v4.app.ListFragment, android.support.v4.app.Fragment
    public void onStart() {
        ((InboxHost) getActivity()).refreshInbox();
        super.onStart();
    }
}
