// Stand-in for the Facebook SDK (sign-in service): a successful sign-in.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Outcome of a successful sign-in.
 */
public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
