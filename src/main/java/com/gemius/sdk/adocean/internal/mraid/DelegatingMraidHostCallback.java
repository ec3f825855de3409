/*
 * Forwards every MraidHost.Callback call to a replaceable delegate. The delegate is a public field
 * that can be set, swapped or cleared at any time. While it is null, each call is dropped
 * silently, and neither an exception nor a queue is involved.
 */
package com.gemius.sdk.adocean.internal.mraid;

import com.gemius.sdk.adocean.internal.common.AdDescriptor;

public class DelegatingMraidHostCallback implements MraidHost.Callback {

    public MraidHost.Callback delegate;

    @Override
    public void onExpand(AdDescriptor adDescriptor, String url) {
        if (delegate != null) {
            delegate.onExpand(adDescriptor, url);
        }
    }

    @Override
    public void onUnexpand(AdDescriptor adDescriptor) {
        if (delegate != null) {
            delegate.onUnexpand(adDescriptor);
        }
    }

    @Override
    public void onUrlOpen(AdDescriptor adDescriptor, String url, boolean opened) {
        if (delegate != null) {
            delegate.onUrlOpen(adDescriptor, url, opened);
        }
    }

    @Override
    public void closeWidget(AdDescriptor adDescriptor) {
        if (delegate != null) {
            delegate.closeWidget(adDescriptor);
        }
    }
}
