/*
 * Reports an install. It sends an HTTP GET with the key as parameter k, logs a LWP_USAGE/INSTALL
 * event with the key, then dispatches pending events.
 */
package com.lanvarel.window.photoframe;

final class InstallReportTask implements Runnable
{
    private final String key;

    InstallReportTask(final String key) {
        this.key = key;
    }

    @Override
    public final void run() {
        AppHelper.httpGet("http://stats.example/lwp_phone_install.jsp?k=" + this.key);
        UsageReporter.trackEvent("LWP_USAGE", "INSTALL", this.key, 0);
        UsageReporter.dispatch();
    }
}
