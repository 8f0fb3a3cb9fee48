/*
 * Checked exception that cloud operations throw, optionally wrapping an underlying cause.
 */
package com.obvibex.callrecordercore.cloud;

public class CloudException extends Exception {
    public CloudException(Exception cause) {
        super(cause);
    }

    public CloudException() {

    }
}
