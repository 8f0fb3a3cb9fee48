/*
 * Contract for an on-screen panel that controls its visibility, lock state and running state, and
 * its final release.
 */
package com.obvibex.callrecordercore.panel;

public interface Panel {

    void show();
    void hide();
    void setLocked(boolean locked);
    void start();
    void stop();
    void setVisible(boolean visible);
    void release();

}
