package net.zalvovan.crash.impl;

import java.util.TimerTask;

/**
 * One run of the meta-info resend timer: sends the same context log again, at most
 * owner.maxRetryCount times. The timer then stays set, cancelled, so a failed last resend starts
 * no new one.
 */
class RetryTask extends TimerTask {
    private final MetaInfoRetryCallback callback;
    private int count = 0;

    RetryTask(MetaInfoRetryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (count++ >= callback.owner.maxRetryCount) {
            callback.owner.retryTimer.cancel();
            return;
        }
        callback.owner.sendMetaInfo(callback.metaInfo);
    }
}
