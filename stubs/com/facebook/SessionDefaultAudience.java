// Stand-in for the Facebook SDK's SessionDefaultAudience (the Facebook SDK is not available here).
package com.facebook;

public enum SessionDefaultAudience {
    FRIENDS
}
