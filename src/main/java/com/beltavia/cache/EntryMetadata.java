/*
 * Keeps an entry's attributes as a string-to-string map and layers typed access on top of it.
 * Longs are stored as decimal text, dates as epoch milliseconds through the long helpers, booleans
 * as "true" or "false", and lists as comma-joined items. The named accessors for filename, expiry,
 * creation time, temporary flag, encryption algorithm and extensions delegate to these typed
 * helpers, so each value round-trips through the same text encoding.
 */
package com.beltavia.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntryMetadata {
    private final static Logger LOGGER = LoggerFactory.getLogger(EntryMetadata.class);

    public static final String FILENAME = "filename";
    public static final String CONTENT_TYPE = "content-type";
    public static final String LENGTH = "length";
    public static final String CREATED_AT = "created-at";
    public static final String EXPIRES = "expires";
    public static final String TEMPORARY = "temporary";
    public static final String ENCRYPT_ALG = "encrypt-alg";
    public static final String EXTENSIONS = "extensions";

    /**
     * Backing store for every attribute; all typed accessors read and write text here, and a
     * missing key reads as null.
     */
    private final Map<String, String> attributes  = new HashMap<String, String>();

    public Collection<String> getNames() {
        return Collections.unmodifiableCollection(attributes.keySet());
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /**
     * Returns null both when the attribute is absent or empty and when it is not a parseable long;
     * only the latter logs a warning, so callers cannot tell the two cases apart.
     */
    public Long getLong(String name) {
        String value = getAttribute(name);
        if (value == null || value.length() == 0) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            LOGGER.warn("Invalid type for <{}>, expected LONG, got <{}>", name, value);
            return null;
        }
    }

    public void setLong(String name, long value) {
        setAttribute(name, Long.toString(value));
    }

    public Date getDate(String name) {
        Long value = getLong(name);
        if (value == null) {
            return null;
        }
        return new Date(value);
    }

    public void setDate(String name, Date value) {
        if (value == null) {
            // A null date is stored as an empty string rather than removed; getLong treats that
            // empty text as null, so getDate returns null again.
            setAttribute(name, "");
        } else {
            setLong(name, value.getTime());
        }
    }

    public void setBoolean(String name, boolean value) {
        setAttribute(name, Boolean.toString(value));
    }

    /**
     * Boolean.valueOf is true only for text equal to "true" ignoring case, so a missing or
     * malformed attribute reads as false.
     */
    public boolean getBoolean(String name) {
        return Boolean.valueOf(getAttribute(name));
    }

    public List<String> getList(String name) {
        return parseList(getAttribute(name));
    }

    /**
     * Items must be non-empty runs of Java identifier characters, and a comma is not one, so no
     * item can contain the separator and the split in parseList recovers the same items. Example:
     * adding gzip to "a,b" stores "a,b,gzip"; adding it again returns false and writes nothing.
     */
    public boolean addToList(String name, String value) {
        if (!isValidIdentifier(value)) {
            throw new IllegalArgumentException(
                    "Illegal collection item value, only java identifiers are allowed, got: <" + value + ">");
        }
        List<String> list = getList(name);
        if (list.contains(value)) {
            return false;
        }

        // The parsed list is fixed-size or immutable, so it is copied before adding.
        List<String> newList = new ArrayList<String>(list);
        newList.add(value);

        setAttribute(name, joinList(newList));

        return true;
    }

    /**
     * Unlike addToList, the value is not checked; a value not in the list returns false without
     * writing.
     */
    public boolean removeFromList(String name, String value) {
        List<String> list = getList(name);
        if (!list.contains(value)) {
            return false;
        }

        List<String> newList = new ArrayList<String>(list);
        newList.remove(value);

        setAttribute(name, joinList(newList));

        return true;

    }

    /**
     * Arrays.asList gives a fixed-size view over the split array, and the empty case returns an
     * immutable empty list, so callers of getList must not modify the result.
     */
    private List<String> parseList(String value) {
        if (value == null || value.isEmpty()) {
            return Collections.emptyList();
        }

        String[] names  = value.split(",");
        return Arrays.asList(names);
    }

    private String joinList(List<String> list) {
        StringBuffer sb = new StringBuffer();
        for (String str : list) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(str);
        }
        return sb.toString();
    }

    private boolean isValidIdentifier(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (!Character.isJavaIdentifierPart(c)) {
                return false;
            }
        }
        return true;
    }

    public String getFilename() {
        return getAttribute(FILENAME);
    }

    public void setFilename(String filename) {
        setAttribute(FILENAME, filename);
    }

    public Date getExpiresAt() {
        return getDate(EXPIRES);
    }

    public void setExpiresAt(Date value) {
        setDate(EXPIRES, value);
    }

    public Date getCreatedAt() {
        return getDate(CREATED_AT);
    }

    public void setCreatedAt(Date value) {
        setDate(CREATED_AT, value);
    }

    public boolean isTemporary() {
        return getBoolean(TEMPORARY);
    }

    public void setTemporary(boolean value) {
        setBoolean(TEMPORARY, value);
    }

    public String getEncryptAlg() {
        return getAttribute(ENCRYPT_ALG);
    }

    public void setEncryptAlg(String value) {
        setAttribute(ENCRYPT_ALG, value);
    }

    public List<String> getExtensions() {
        return getList(EXTENSIONS);
    }
    /**
     * Discards whether the item was new, so adding a duplicate changes nothing and reports
     * nothing.
     */
    public void addExtension(String value) {
        addToList(EXTENSIONS, value);
    }
}
