/*
 * Reports an uninstall. It sends an HTTP GET with the key as parameter k, logs a
 * LWP_USAGE/UNINSTALL event with the key, then dispatches pending events.
 */
package com.lanvarel.window.photoframe;

final class UninstallReportTask implements Runnable
{
    private final String key;

    UninstallReportTask(final String key) {
        this.key = key;
    }

    @Override
    public final void run() {
        AppHelper.httpGet("http://stats.example/lwp_phone_uninstall.jsp?k=" + this.key);
        UsageReporter.trackEvent("LWP_USAGE", "UNINSTALL", this.key, 0);
        UsageReporter.dispatch();
    }
}
