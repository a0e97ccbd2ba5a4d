// Stand-in for the Facebook SDK's AccessToken (the Facebook SDK is not available here): the token
// text and the permissions it grants.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccessToken {
    final String token;
    final List<String> permissions;

    AccessToken(String token, List<String> permissions) {
        this.token = token;
        this.permissions = permissions != null ? permissions : new ArrayList<String>();
    }

    public static AccessToken createFromExistingAccessToken(String token, Date expires,
            Date lastRefresh, Object source, List<String> permissions) {
        return new AccessToken(token, permissions);
    }
}
