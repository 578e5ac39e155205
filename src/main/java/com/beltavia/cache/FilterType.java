/*
 * Categories a filter provider reports for the filters it creates.
 */
package com.beltavia.cache;

public enum FilterType {
    CRYPTO, COMPRESS, CHECKSUM, OTHER;
}
