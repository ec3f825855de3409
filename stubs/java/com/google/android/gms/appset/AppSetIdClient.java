// Stand-in for the (unavailable) Google Play services class of the same name, for builds and tests here.
package com.google.android.gms.appset;

import com.google.android.gms.tasks.Task;

public interface AppSetIdClient {
    Task<AppSetIdInfo> getAppSetIdInfo();
}
