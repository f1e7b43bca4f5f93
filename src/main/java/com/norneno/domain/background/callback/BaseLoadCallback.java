package com.norneno.domain.background.callback;

import app.widget.LoadingProgress;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * What to do with a command's result. onPreExecute and the progress run on the main thread before
 * the request; onSuccess or onError run on it afterwards. catchCache: a failed request answers
 * with the cached result when there is one. clearCache: the cached result is dropped first.
 */
public class BaseLoadCallback<T> {
    /**
     * Every handler is optional; a null one is skipped.
     */
    private LoadingProgress progress;
    private Function0<Unit> onPreExecute;
    private Function1<? super T, Unit> onSuccess;
    private Function1<? super Throwable, Unit> onError;
    private boolean catchCache;
    private boolean clearCache;

    public LoadingProgress getProgress() { return progress; }
    public void setProgress(LoadingProgress progress) { this.progress = progress; }
    public Function0<Unit> getOnPreExecute() { return onPreExecute; }
    public void setOnPreExecute(Function0<Unit> onPreExecute) { this.onPreExecute = onPreExecute; }
    public Function1<? super T, Unit> getOnSuccess() { return onSuccess; }
    public void setOnSuccess(Function1<? super T, Unit> onSuccess) { this.onSuccess = onSuccess; }
    public Function1<? super Throwable, Unit> getOnError() { return onError; }
    public void setOnError(Function1<? super Throwable, Unit> onError) { this.onError = onError; }
    /**
     * The get prefix lets Kotlin read these as the properties catchCache and clearCache.
     */
    public boolean getCatchCache() { return catchCache; }
    public void setCatchCache(boolean catchCache) { this.catchCache = catchCache; }
    public boolean getClearCache() { return clearCache; }
    public void setClearCache(boolean clearCache) { this.clearCache = clearCache; }

    /**
     * The progress is shown before onPreExecute runs.
     */
    public void start() {
        if (progress != null) progress.showProgress();
        if (onPreExecute != null) onPreExecute.invoke();
    }

    /**
     * The progress is hidden before onSuccess, so a handler that shows it again is not undone.
     */
    public void success(T result) {
        if (progress != null) progress.hideProgress();
        if (onSuccess != null) onSuccess.invoke(result);
    }

    /**
     * With no onError set, the error only hides the progress and is otherwise dropped.
     */
    public void error(Throwable throwable) {
        if (progress != null) progress.hideProgress();
        if (onError != null) onError.invoke(throwable);
    }
}
