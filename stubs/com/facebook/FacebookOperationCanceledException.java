// Stand-in for the Facebook SDK's FacebookOperationCanceledException (the Facebook SDK is not
// available here).
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
