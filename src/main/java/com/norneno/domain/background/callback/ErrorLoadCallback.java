package com.norneno.domain.background.callback;

import com.crashlytics.CrashlyticsManager;
import com.norneno.domain.exception.NoInternetException;

/** A callback that also reports every failure other than a lost connection to crash reporting. */
public class ErrorLoadCallback<T> extends BaseLoadCallback<T> {
    @Override
    public void error(Throwable throwable) {
        // A lost connection is expected, so it is not reported; the report is made before the
        // handlers run.
        if (!(throwable instanceof NoInternetException)) CrashlyticsManager.INSTANCE.logThrowable(throwable);
        super.error(throwable);
    }
}
