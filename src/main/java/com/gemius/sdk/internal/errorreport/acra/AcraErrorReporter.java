/*
 * Adapts the SDK's error reporter contract to an ACRA reporter passed in.
 */
package com.gemius.sdk.internal.errorreport.acra;

import com.gemius.sdk.internal.errorreport.ErrorReporter;

public class AcraErrorReporter implements ErrorReporter {

    private final org.acra.ErrorReporter acraErrorReporter;

    public AcraErrorReporter(org.acra.ErrorReporter acraErrorReporter) {
        this.acraErrorReporter = acraErrorReporter;
    }

    @Override
    public void reportFatalError(Throwable throwable) {
        // Fatal errors go through ACRA's regular exception handling.
        acraErrorReporter.handleException(throwable);
    }

    @Override
    public void reportNonFatalError(Throwable throwable) {
        // Non-fatal errors use ACRA's silent report path.
        acraErrorReporter.handleSilentException(throwable);
    }
}
