/*
 * Names a filter, reports its category, and builds a filter from an entry's metadata.
 */
package com.beltavia.cache;

public interface FilterProvider {
    public String name();
    public FilterType getType();
    public StreamFilter createFilter(EntryMetadata metadata);
}
