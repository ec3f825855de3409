// Stand-in for the (unavailable) Google Play services class of the same name, for builds and tests here.
package com.google.android.gms.appset;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class AppSet {
    private static final String ID = UUID.randomUUID().toString();

    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient() {
            @Override
            public Task<AppSetIdInfo> getAppSetIdInfo() {
                // Already complete here; the real task completes asynchronously.
                return Tasks.forResult(new AppSetIdInfo(ID));
            }
        };
    }
}
