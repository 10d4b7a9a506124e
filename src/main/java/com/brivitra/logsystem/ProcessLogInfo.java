/*
 * Moves log entries off the request thread. record offers entries to a bounded queue, and one
 * background thread drains that queue into the LogInfoStorage. In single mode each entry is stored
 * as soon as it is taken; in many mode entries are collected into batches of the configured size.
 * The worker starts when an instance is built and runs until shutdown interrupts it, so each
 * instance needs shutdown once it is no longer used.
 */
package com.brivitra.logsystem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessLogInfo {

    private static final Logger log = LoggerFactory.getLogger(ProcessLogInfo.class);
    private LogInfoStorage logInfoStorage;
    private LogContext logContext;

    public ProcessLogInfo(LogInfoStorage logInfoStorage, LogContext logContext) {
        this.logInfoStorage = logInfoStorage;
        this.logContext = logContext;
        // started only after the fields above are set, the worker thread reads them
        this.recordOperation = new RecordOperation();
    }

    /**
     * Built in the constructor; its instance initializer submits the worker.
     */
    private RecordOperation recordOperation;

    public void record(LogInfo logInfo) {
        recordOperation.record(logInfo);
    }

    /**
     * Interrupts the worker thread, which stores the batch it holds and ends.
     */
    public void shutdown() {
        recordOperation.exe.shutdownNow();
    }

    private class RecordOperation {

        /**
         * With a single thread, entries are stored in the order they were queued and the batch
         * list needs no locking.
         */
        private ExecutorService exe = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "记录操作日志线程");
            }
        });

        /**
         * Bounded at 10240 entries so that record never blocks a request thread; when the queue is
         * full the entry is dropped with a warning.
         */
        private LinkedBlockingQueue<LogInfo> storageQueue = new LinkedBlockingQueue<>(10240);

        {
            exe.submit(new Runnable() {
                @Override
                public void run() {
                    // Local to the worker thread, so request threads never touch it.
                    List<LogInfo> storageCache = new ArrayList<>(logContext.getStorageCacheSize());
                    int index = 0;
                    while (true) {
                        try {
                            while (true) {
                                LogInfo info = storageQueue.take();
                                if (info != null) {
                                    if (LogContext.manyMode == logContext.getStorageMode()) {
                                        // With a size of 20, entries 1 to 20 are buffered. Entry
                                        // 21 flushes those 20 and starts the next batch, so a
                                        // batch is written only when a later entry arrives or at shutdown.
                                        if (index < logContext.getStorageCacheSize()) {
                                            storageCache.add(info);
                                            index++;
                                            continue;
                                        }
                                        logInfoStorage.storage(storageCache);
                                        storageCache.clear();
                                        // Set to 1 rather than 0 because the current entry becomes
                                        // the first of the new batch.
                                        index = 1;
                                        storageCache.add(info);

                                    } else {
                                        // Single mode and a mode of 0 both reach this branch and
                                        // store each entry at once.
                                        logInfoStorage.storage(info);
                                    }
                                }
                            }
                        } catch (InterruptedException e) {
                            // shutdown: store the buffered batch and end the thread
                            if (!storageCache.isEmpty()) {
                                logInfoStorage.storage(storageCache);
                            }
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            storageCache.clear();
                            index = 0;
                        }
                    }
                }
            });
        }

        public void record(LogInfo info) {
            if (info == null) return;
            // offer returns false at once, without waiting, when the queue already holds 10240
            // entries.
            if (!storageQueue.offer(info)) {
                log.warn("==操作日志未记录:{}", info);
            }
        }
    }


}
