/*
 * ACRA collector that rewrites a crash report so the version code, version name and package fields
 * describe the Gemius SDK, while the host app's own values stay under CLIENT_APP_* keys.
 */
package com.gemius.sdk.internal.errorreport.acra;

import android.content.Context;

import androidx.annotation.NonNull;

import com.gemius.sdk.BuildConfig;

import org.acra.ReportField;
import org.acra.builder.ReportBuilder;
import org.acra.collector.Collector;
import org.acra.collector.CollectorException;
import org.acra.config.CoreConfiguration;
import org.acra.data.CrashReportData;

public class GemiusSdkVersionCollector implements Collector {

    public void collect(@NonNull Context context, @NonNull CoreConfiguration config, @NonNull ReportBuilder reportBuilder, @NonNull CrashReportData crashReportData) throws CollectorException {
        replace(crashReportData, ReportField.APP_VERSION_CODE, "CLIENT_APP_VERSION_CODE", BuildConfig.GEMIUS_SDK_VERSION_CODE);
        replace(crashReportData, ReportField.APP_VERSION_NAME, "CLIENT_APP_VERSION_NAME", BuildConfig.GEMIUS_SDK_VERSION);
        replace(crashReportData, ReportField.PACKAGE_NAME, "CLIENT_APP_PACKAGE_NAME", BuildConfig.LIBRARY_PACKAGE_NAME);
    }

    /**
     * Order matters: the old value is copied to newKey before reportField is overwritten, and
     * swapping the two puts would lose it. For example, PACKAGE_NAME holding the app's package
     * ends up with that package under CLIENT_APP_PACKAGE_NAME and the library package in
     * PACKAGE_NAME.
     */
    protected void replace(@NonNull CrashReportData crashReportData,
                           ReportField reportField,
                           String newKey,
                           String newValue) {
        crashReportData.put(newKey, crashReportData.getString(reportField));
        crashReportData.put(reportField, newValue);
    }

    /**
     * Asks ACRA to run this collector last, so the fields it replaces have already been filled.
     */
    @NonNull
    public Collector.Order getOrder() {
        return Collector.Order.LAST;
    }

    @Override
    public boolean enabled(@NonNull final CoreConfiguration config) {
        return true;
    }
}
