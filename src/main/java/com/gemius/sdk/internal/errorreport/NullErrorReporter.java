/*
 * Error reporter that discards every fatal and non-fatal throwable it receives.
 */
package com.gemius.sdk.internal.errorreport;

public class NullErrorReporter implements ErrorReporter {

    @Override
    public void reportFatalError(Throwable throwable) {
        //NOOP
    }

    @Override
    public void reportNonFatalError(Throwable throwable) {
        //NOOP
    }
}
