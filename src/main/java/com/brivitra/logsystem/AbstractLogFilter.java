/*
 * Servlet filter base that, when the system property enableRecordOperationLog is "1", times each
 * request through the rest of the chain and builds a LogInfo from its method, URI, parameters,
 * remote address, duration, status and any exception. init reads the cache size and storage mode
 * from filter init parameters into a LogContext and asks the subclass for a LogInfoStorage, which
 * ProcessLogInfo then feeds from a background queue. For each request, the subclass decides
 * through storageBefore whether the entry is queued, and destroy stops the worker.
 */
package com.brivitra.logsystem;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLogFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(AbstractLogFilter.class);

    // 启用日志记录功能.
    private static final String enableRecordOperationLogKey = "enableRecordOperationLog";

    /**
     * Static, so it is shared by all instances of all subclasses and holds the value set by the
     * latest init; doFilter checks it on each request.
     */
    private static boolean enabled;

    private static final String STORAGE_CACHE_SIZE_KEY = "STORAGE_CACHE_SIZE";
    private static final String STORAGE_MODE_KEY = "STORAGE_MODE";

    /**
     * This field and processLogInfo stay null when logging is disabled, which is why destroy
     * checks for null.
     */
    private LogContext logContext;

    private ProcessLogInfo processLogInfo;


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        final String enabledValue = System.getProperty(enableRecordOperationLogKey);
        enabled = StringUtils.equals("1", enabledValue);
        if (enabled) {
            final String storageCacheSizeStr = filterConfig.getInitParameter(STORAGE_CACHE_SIZE_KEY);
            final String storageModeStr = filterConfig.getInitParameter(STORAGE_MODE_KEY);

            // Blank parameters fall back to a cache size of 20 and many mode. A non-numeric value
            // makes Integer.valueOf throw NumberFormatException out of init, and a mode below 0 or
            // above 2 is rejected by LogContext.
            logContext = new LogContext(StringUtils.isNoneBlank(storageCacheSizeStr) ?
                    Integer.valueOf(storageCacheSizeStr) : 20,
                    StringUtils.isNotBlank(storageModeStr) ? Integer.valueOf(storageModeStr) : LogContext.manyMode);
            processLogInfo = new ProcessLogInfo(initLogInfoStorage(logContext), logContext);
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        if (enabled) {
            recordLog(filterChain, request, response);
        } else {
            filterChain.doFilter(request, response);
        }
    }


    private void recordLog(FilterChain filterChain, HttpServletRequest request, HttpServletResponse response) {
        String uri = request.getRequestURI();
        // Taken before the chain runs, so the duration covers all later filters and the servlet;
        // for example, a start of 1000 ms and an end of 1250 ms give 250.
        final Date requestTime = new Date();
        Exception exception = null;
        // Exceptions from the rest of the chain are kept on the LogInfo and rethrown once it is
        // queued, so the status is read after the chain has finished.
        try {
            filterChain.doFilter(request, response);
        } catch (Exception e) {
            e.printStackTrace();
            exception = e;
        }
        final long endTime = System.currentTimeMillis();
        // Parameters are read after the chain has run, so for a POST without form parameters
        // LogUtils copies the body from the connector's buffer rather than reading the stream.
        LogInfo info = new LogInfo<>(request.getMethod(), uri, LogUtils.readParams(request), null, requestTime,
                request.getRemoteAddr(), endTime - requestTime.getTime()
                , response.getStatus(), exception, null);
        if (storageBefore(request, info)) {
            processLogInfo.record(info);
        }
        if (exception != null) {
            ExceptionUtils.rethrow(exception);
        }
    }


    @Override
    public void destroy() {
        if (processLogInfo != null) {
            processLogInfo.shutdown();
        }
    }

    /**
     * Receives the built entry; returning false drops it instead of queuing it.
     */
    protected abstract boolean storageBefore(HttpServletRequest request, LogInfo logInfo);


    /**
     * Called from init before ProcessLogInfo starts its worker; it supplies the sink for entries.
     */
    protected abstract LogInfoStorage initLogInfoStorage(LogContext logContext);
}
