// Stand-in for the old Facebook SDK's com.facebook.android.FacebookError (the Facebook SDK is not
// available here): an error answer from Facebook.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
