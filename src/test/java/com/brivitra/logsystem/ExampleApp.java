package com.brivitra.logsystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/**
 * Example, kept out of the library's jar: embedded Tomcat with a filter whose storage prints every
 * entry and batch as JSON. Records only with -DenableRecordOperationLog=1; -Dport (8080),
 * -DSTORAGE_MODE and -DSTORAGE_CACHE_SIZE are optional.
 */
public class ExampleApp {

    public static void main(String[] args) throws Exception {
        Map<String, String> initParams = new HashMap<>();
        for (String key : new String[]{"STORAGE_MODE", "STORAGE_CACHE_SIZE"}) {
            if (System.getProperty(key) != null) {
                initParams.put(key, System.getProperty(key));
            }
        }
        Tomcat tomcat = start(Integer.parseInt(System.getProperty("port", "8080")), new PrintLogFilter(), initParams,
                new EchoServlet());
        System.out.println("listening on port " + tomcat.getConnector().getLocalPort());
        tomcat.getServer().await();
    }

    /**
     * Starts Tomcat on the port (0: any free one), with the filter on all paths and the servlet
     * behind it.
     */
    public static Tomcat start(int port, AbstractLogFilter filter, Map<String, String> initParams,
                               HttpServlet servlet) throws LifecycleException {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(System.getProperty("java.io.tmpdir"));
        tomcat.setPort(port);
        Context context = tomcat.addContext("", null);
        // Java 9 and later refuse the reflective cache clearing that Tomcat 8.0 does on stop
        ((StandardContext) context).setClearReferencesObjectStreamClassCaches(false);
        Tomcat.addServlet(context, "echo", servlet);
        context.addServletMapping("/*", "echo");
        FilterDef filterDef = new FilterDef();
        filterDef.setFilterName("log");
        filterDef.setFilter(filter);
        for (Map.Entry<String, String> param : initParams.entrySet()) {
            filterDef.addInitParameter(param.getKey(), param.getValue());
        }
        context.addFilterDef(filterDef);
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName("log");
        filterMap.addURLPattern("/*");
        context.addFilterMap(filterMap);
        tomcat.start();
        return tomcat;
    }

    /**
     * Reads the whole body, as an application would, and answers with its length.
     */
    public static class EchoServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            int length = 0;
            while (req.getInputStream().read() != -1) {
                length++;
            }
            resp.getWriter().write("read " + length + " bytes\n");
        }
    }

    public static class PrintLogFilter extends AbstractLogFilter {
        @Override
        protected boolean storageBefore(HttpServletRequest request, LogInfo logInfo) {
            return true;
        }

        @Override
        protected LogInfoStorage initLogInfoStorage(LogContext logContext) {
            return new LogInfoStorage() {
                @Override
                public void storage(LogInfo logInfo) {
                    System.out.println(LogUtils.toJson(logInfo));
                }

                @Override
                public void storage(List<LogInfo> logInfos) {
                    System.out.println(LogUtils.toJson(logInfos));
                }
            };
        }
    }
}
