/*
 * Runnable whose run does nothing; it only keeps the title and delay given to its constructor.
 */
package com.lanvarel.window.photoframe;

final class NoopTask implements Runnable
{
    private final long delay;
    private final String title;

    NoopTask(final String title, final long delay) {
        this.title = title;
        this.delay = delay;
    }

    @Override
    public final void run() {
    }
}
