/*
 * Handles a MetaInfo upload response. Success cancels and clears the owner's shared retry timer. A
 * status of 500 or more, or either listed result code, starts one timer repeating every 10
 * seconds, unless a timer already exists or maxRetryCount is 0.
 */
package net.zalvovan.crash.impl;

import java.util.List;
import java.util.Map;
import java.util.Timer;

class MetaInfoRetryCallback implements HttpAsyncTask2.ResponseCallback {
    final LogHandlerComponent owner;
    final CrashReportData.ContextLog metaInfo;

    MetaInfoRetryCallback(LogHandlerComponent logHandlerComponent, CrashReportData.ContextLog contextLog) {
        this.owner = logHandlerComponent;
        this.metaInfo = contextLog;
    }

    @Override
    public void onResponse(CallResult result, Map<String, List<String>> headers, String body) {
        if (result.getCode() == 0) {

            if (owner.retryTimer != null) {
                owner.retryTimer.cancel();
                owner.retryTimer = null;
            }

        } else if ((result.getStatusCode() >= 500 ||
                result.getCode() == 65537 ||
                result.getCode() == 65540) && owner.retryTimer == null) {
            if (owner.maxRetryCount != 0) {
                // 10초 간격으로 재시도
                owner.retryTimer = new Timer();
                // RetryTask receives this callback; its first run comes 10 seconds after the
                // failure.
                owner.retryTimer.scheduleAtFixedRate(new RetryTask(this), 10 * 1000, 10 * 1000);

            }
        }
    }
}
