/*
 * Contract for sources that report network availability changes to one listener between enable and
 * disable.
 */
package com.gemius.sdk.internal.utils.network;

import android.content.Context;

public interface NetworkInfoProvider {

    void setListener(NetworkChangeListener listener);

    void enable(Context context);

    void disable(Context context);
}
