/*
 * Resolves ads by sending the request as an HTTP call that returns JSON. AdJsonHttpRequest does
 * the call with the shared HTTP client and user-agent resolver, and its AdResponse is paired with
 * the original AdRequest in an AdDescriptor.
 */
package com.gemius.sdk.adocean.internal.communication.adresolver;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.adocean.internal.common.AdDescriptor;
import com.gemius.sdk.adocean.internal.communication.dto.AdRequest;
import com.gemius.sdk.adocean.internal.communication.dto.AdResponse;
import com.gemius.sdk.adocean.internal.communication.http.AdJsonHttpRequest;
import com.gemius.sdk.internal.communication.HTTPClient;
import com.gemius.sdk.internal.communication.RequestException;
import com.gemius.sdk.internal.utils.resolver.Resolver;

public class HttpAdResolver implements AdResolver {

    private final Context context;
    private final HTTPClient httpClient;
    private final Resolver<String> userAgentResolver;


    public HttpAdResolver(Context context, HTTPClient httpClient, Resolver<String> userAgentResolver) {
        this.context = context;
        this.httpClient = httpClient;
        this.userAgentResolver = userAgentResolver;
    }

    @Override
    @Nullable
    public AdDescriptor resolveAd(@NonNull AdRequest request) throws RequestException {
        // A new request object is built on each call, so nothing is shared between resolutions
        // except the client and the resolver.
        AdJsonHttpRequest httpRequest = new AdJsonHttpRequest(httpClient, userAgentResolver, request);
        AdResponse response = httpRequest.execute(context);
        // A null response becomes a null descriptor rather than an error, and RequestException
        // from execute passes on to the caller.
        return response == null ? null : new AdDescriptor(request, response);
    }
}
