/*
 * Runnable that calls refresh() on the stored Settings activity every time it runs.
 */
package com.lanvarel.window.photoframe;

final class SettingsRefreshTask implements Runnable
{
    final Settings settings;

    SettingsRefreshTask(final Settings settings) {
        this.settings = settings;
    }

    @Override
    public final void run() {
        this.settings.refresh();
    }
}
