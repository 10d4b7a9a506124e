/*
 * Holds the batch size and storage mode that the ProcessLogInfo worker reads; the constructor
 * rejects modes outside 0 to 2.
 */
package com.brivitra.logsystem;

public class LogContext {

    /**
     * Both defaults are overwritten by the constructor, which is the only way to build an
     * instance.
     */
    private Integer storageCacheSize = 20;

    private Integer storageMode = singleMode;
    //多条挤压存储.
    public static final Integer manyMode = 2;
    //单条存储
    public static final Integer singleMode = 1;

    public LogContext(Integer storageCacheSize, Integer storageMode) {
        this.storageCacheSize = storageCacheSize;

        if (storageMode < 0 || storageMode > manyMode) {
            throw new IllegalArgumentException("storageMode 不合法!");
        }
        this.storageMode = storageMode;
    }

    public Integer getStorageCacheSize() {
        return storageCacheSize;
    }

    public Integer getStorageMode() {
        return storageMode;
    }
}
