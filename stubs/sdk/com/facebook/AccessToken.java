// Stand-in for the Facebook SDK (sign-in service): the token a sign-in returns.
package com.facebook;

import java.io.Serializable;

/**
 * Token of a signed-in Facebook account. It also carries the account's name and email, which the
 * /me request answers with.
 */
public final class AccessToken implements Serializable {
    private final String token;
    private final String userId;
    final String name;
    final String email;

    public AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
