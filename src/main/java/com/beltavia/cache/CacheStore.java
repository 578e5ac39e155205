/*
 * Declares a store whose operations address an entry by an id and an extension: saving from a
 * stream returns a String, opening yields an EntryStream (whole or by start and end offsets), and
 * list iterates Strings for one extension.
 */
package com.beltavia.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public interface CacheStore {
    /********* CRUD Operations ************/
    String saveStream(InputStream is, String ext, EntryMetadata meta) throws IOException;
    void save(String id, String ext, EntryMetadata meta) throws IOException;
    EntryStream open(String id, String ext) throws IOException;
    EntryStream openRange(String id, String ext, long start, long end) throws IOException;
    boolean remove(String id, String ext) throws IOException;

    /********** Query Operations **********/
    Iterator<String> list(String ext) throws IOException;
}
