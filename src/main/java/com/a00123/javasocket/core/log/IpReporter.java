/*
 * Single shared collector whose methods synchronize on it, so log lines and error codes from
 * several threads are kept in order of arrival. A fetch ends with onFetchSuccess or
 * onFetchFailure, each of which prints and then clears; report() prints without clearing.
 */
package com.a00123.javasocket.core.log;

import java.util.ArrayList;
import java.util.List;

/**
 * 收集一次获取最优IP流程的日志与错误码，在被要求时或流程失败时作为一份报告经 Log2 输出
 */
public class IpReporter {
    private static IpReporter INSTANCE = new IpReporter();

    private final List<String> lines = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private int logLevel;

    private IpReporter() {
    }

    public static IpReporter getInstance() {
        return INSTANCE;
    }

    public synchronized void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public synchronized void addLog(String content) {
        lines.add(content);
    }

    public void report(String content) {
        addLog(content);
    }

    public synchronized void addError(int error) {
        errors.add(error);
    }

    private String text() {
        // Output is a header such as "[IpReporter] LogLevel=1, errors=[107, 109]" followed by one
        // stored line per row.
        StringBuilder builder = new StringBuilder("[IpReporter] LogLevel=" + logLevel + ", errors=" + errors);
        for (String line : lines) {
            builder.append('\n').append(line);
        }
        return builder.toString();
    }

    /**
     * 输出当前收集的报告
     */
    public synchronized void report() {
        Log2.error(text());
    }

    /**
     * 获取成功时报告只在DEBUG模式下输出
     */
    public synchronized void onFetchSuccess() {
        // Printed at debug level, so nothing shows unless Log2 debug mode is on; the data is
        // cleared either way.
        Log2.debug(text());
        clear();
    }

    public synchronized void onFetchFailure() {
        report();
        clear();
    }

    private void clear() {
        lines.clear();
        errors.clear();
    }
}
