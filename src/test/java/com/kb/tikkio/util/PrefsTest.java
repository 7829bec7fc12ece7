/*
 * Walks one key through absent, empty, set, null and removed states, checking hasValue against
 * both getters at each step.
 */
package com.kb.tikkio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Prefs: a stored "" is present for hasValue but absent for the getters; null removes. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    @Test
    public void presenceOfAbsentEmptyAndSetValues() {
        assertFalse(Prefs.hasValue("k"));
        assertNull(Prefs.getStringOrNull("k"));
        assertEquals("d", Prefs.getStringOrDefault("k", "d"));

        Prefs.putString("k", "");
        assertTrue(Prefs.hasValue("k"));
        assertNull(Prefs.getStringOrNull("k"));
        assertEquals("d", Prefs.getStringOrDefault("k", "d"));

        Prefs.putString("k", "v");
        assertTrue(Prefs.hasValue("k"));
        assertEquals("v", Prefs.getStringOrNull("k"));
        assertEquals("v", Prefs.getStringOrDefault("k", "d"));

        // Storing null leaves the key absent, the same end state as remove below.
        Prefs.putString("k", null);
        assertFalse(Prefs.hasValue("k"));
        // Set again so remove has a stored value to drop.
        Prefs.putString("k", "v");
        Prefs.remove("k");
        assertFalse(Prefs.hasValue("k"));
        assertEquals("d", Prefs.getStringOrDefault("k", "d"));
    }
}
