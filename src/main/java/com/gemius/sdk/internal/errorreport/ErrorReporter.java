/*
 * Contract for reporting throwables, split into fatal and non-fatal cases.
 */
package com.gemius.sdk.internal.errorreport;

public interface ErrorReporter {
    void reportFatalError(Throwable throwable);
    void reportNonFatalError(Throwable throwable);
}
