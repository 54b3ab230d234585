package com.velrotia.cachecleaner.Adapter;

/**
 * One row of the cache list: an app's package name, its cache size and its code plus data size,
 * in bytes.
 */
public class CacheApp {
    public String pkName;
    public Long cacheSize;
    public Long totalSize;
}
