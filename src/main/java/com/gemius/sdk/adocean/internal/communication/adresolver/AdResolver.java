/*
 * Contract for turning an AdRequest into an AdDescriptor, where null means no ad and failures are
 * thrown.
 */
package com.gemius.sdk.adocean.internal.communication.adresolver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.adocean.internal.common.AdDescriptor;
import com.gemius.sdk.adocean.internal.communication.dto.AdRequest;

public interface AdResolver {

    @Nullable
    AdDescriptor resolveAd(@NonNull AdRequest request) throws Exception;
}
