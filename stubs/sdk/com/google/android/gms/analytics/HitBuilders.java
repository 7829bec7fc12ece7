// Stand-in for Google Analytics (analytics service): builds hit parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders for hits.
 */
public class HitBuilders {
    /**
     * A screen view hit.
     */
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> params = new HashMap<>();
            // The real builder keeps the hit type under the key "&t"; this one uses "type".
            params.put("type", "screenview");
            return params;
        }
    }
}
