package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task (play-services-tasks, which cannot be had here), as the
 * sign-in and messaging stand-ins give it: work that has already finished, with its result or the
 * exception that failed it. A listener is called at once.
 */
public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        return result;
    }

    /** The result; the failure is thrown as it is when it is of that type. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Runs at once here; Play services calls it on the main thread.
        listener.onComplete(this);
        return this;
    }
}
