/*
 * Exercises EntryMetadata on a fresh instance per test: unparseable or null values read back as
 * null, only "true" in any letter case reads as true, and list attributes stored as one
 * comma-joined string reject items containing a comma and ignore duplicates.
 */
package com.beltavia.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class EntryMetadataTest {
    /**
     * JUnit 4 creates a new test class instance for each test method, so attributes never leak
     * between tests.
     */
    private final EntryMetadata meta = new EntryMetadata();

    @Test
    public void unparseableLongAndNullDateReadAsNull() {
        meta.setAttribute("size", "12kb");
        assertNull(meta.getLong("size"));

        meta.setDate(EntryMetadata.EXPIRES, null);
        assertNull(meta.getExpiresAt());
        // Setting a null date still leaves its name among getNames.
        assertTrue(meta.getNames().contains(EntryMetadata.EXPIRES));
    }

    @Test
    public void onlyTrueInAnyCaseReadsAsTrue() {
        meta.setAttribute("a", "TRUE");
        meta.setAttribute("b", "yes");
        assertTrue(meta.getBoolean("a"));
        assertFalse(meta.getBoolean("b"));
        assertFalse(meta.getBoolean("missing"));
    }

    @Test
    public void addToListRefusesBadItemsAndDuplicates() {
        // An item holding a comma would be split apart in the joined "a,b" form, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> meta.addToList("tags", "a,b"));
        assertTrue(meta.addToList("tags", "a"));
        assertTrue(meta.addToList("tags", "b"));
        assertFalse(meta.addToList("tags", "a"));
        assertEquals("a,b", meta.getAttribute("tags"));
    }

    @Test
    public void removingLastItemLeavesEmptyList() {
        meta.addToList("tags", "a");
        assertTrue(meta.removeFromList("tags", "a"));
        // Removing the last item leaves an empty list rather than null.
        assertEquals(Collections.emptyList(), meta.getList("tags"));
    }
}
