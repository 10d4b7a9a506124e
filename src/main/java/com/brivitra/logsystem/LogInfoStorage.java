/*
 * Sink for log entries, taking either one entry or a whole batch.
 */
package com.brivitra.logsystem;

import java.util.List;

public interface LogInfoStorage {

    void storage(final LogInfo logInfo);

    void storage(List<LogInfo> logInfos);
}
