/*
 * Abstract base for fragments that must supply hooks to refresh data, update views, bind
 * listeners, release resources and restore saved state.
 */
package com.obvibex.callrecordercore;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment{
    abstract void refreshData();
    abstract void updateViews();
    abstract void bindListeners();
    abstract void releaseResources();
    abstract void restoreState(Bundle savedState);
}
