package com.gemius.sdk.internal.config;

import android.net.Uri;

import com.gemius.sdk.internal.Dependencies;

import java.net.URI;

public class CookieHelperConfig {

    private URI hitDomain;
    private boolean hitDomainIsPrioritized;

    public CookieHelperConfig() {
        this.hitDomain = null;
        this.hitDomainIsPrioritized = false;
    }

    public void setHitDomain(String domain, boolean isPrioritized) {
        try {
            // Malformed strings make URI.create throw; the previous domain and priority stay
            // unchanged.
            setHitDomain(URI.create(domain), isPrioritized);
        } catch (Exception e) {
            //In case of exception leave old value.
        }
    }

    public void setHitDomain(Uri domain, boolean isPrioritized) {
        setHitDomain(domain.toString(), isPrioritized);
    }

    public void setHitDomain(URI domain, boolean isPrioritized) {
        // Once a prioritized domain is stored, only another prioritized call can replace it.
        if (hitDomainIsPrioritized && !isPrioritized) {
            //Do not overwrite a prioritized value with a non-prioritized one
            return;
        }

        String scheme = domain.getScheme();
        if (scheme == null) {
            scheme = "http";
            // A host name without a scheme parses as a path; read it again as the authority.
            if (domain.getAuthority() == null) {
                domain = URI.create("//" + domain);
            }
        }

        this.hitDomain = URI.create(scheme + "://" + domain.getAuthority()); //Save the domain part of uri.
        this.hitDomainIsPrioritized = isPrioritized;

        // Pushes the new value to the live cookie helper; before initialization it is only stored
        // here.
        if (Dependencies.isInitialized()) {
            Dependencies.get().getCookieHelper().setConfig(this);
        }
    }

    public URI getHitDomain() {
        return hitDomain;
    }

    public boolean isHitDomainIsPrioritized() {
        return hitDomainIsPrioritized;
    }
}
