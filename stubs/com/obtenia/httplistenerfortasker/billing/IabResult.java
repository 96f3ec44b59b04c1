/*
 * STAND-IN: the app store's in-app billing client is not available here. This package is a plain
 * stand-in with only the members the app calls; it always answers "unpaid".
 */
package com.obtenia.httplistenerfortasker.billing;

/** The outcome of a billing call: response 0 is success, anything else a failure. */
public class IabResult {
    private final int response;
    private final String message;

    /**
     * Keeps the message as given; the real IabResult appends the response's description.
     */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
