// Stand-in for the Facebook SDK (sign-in service): a Graph API reply.
package com.facebook;

import org.json.JSONObject;

/**
 * Reply to a Graph request.
 */
public class GraphResponse {
    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return "{Response: " + object + "}";
    }
}
