/*
 * Holds one parsed ad: its markup or markup URL, type, size, refresh interval, id and the tracking
 * URLs to hit when the ad is visible, loaded, closed or opened. RequestJsonAd fills it in through
 * the setters. The open hit URL can be set once as a default and also per URL scheme;
 * getHitUrlOnOpen picks between them for a given link. Equality compares only the type and the
 * markup.
 */
package com.gemius.sdk.adocean.internal.common;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class AdResponse implements Serializable {
    private static final long serialVersionUID = 6844147296087361644L;
    private int mRefreshInterval;
    private String mData;
    private String mDataUrl;
    private String mHitUrlOnVisible;
    private String mHitUrlOnClose;
    private String mHitUrlOnLoaded;
    private String mHitUrlDefaultOnOpen;
    /**
     * Maps a URL scheme to its open hit URL. Created on the first scheme-specific set and null
     * until then.
     */
    private Map mHitUrlSchemeSpecificOnOpen;
    private int mWidth;
    private int mHeight;
    private long mId;
    private Ad.Type mType;


    /**
     * An ad is empty when it has neither inline markup nor a markup URL.
     */
    public Boolean isEmpty() {
        return this.mData == null && this.mDataUrl == null;
    }

    public String getData() {
        return this.mData;
    }

    public void setData(String data) {
        this.mData = data;
    }

    public String getDataUrl() {
        return this.mDataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.mDataUrl = dataUrl;
    }

    public String getHitUrlOnVisible() {
        return this.mHitUrlOnVisible;
    }

    public void setHitUrlOnVisible(String hitUrlOnVisible) {
        this.mHitUrlOnVisible = hitUrlOnVisible;
    }

    public String getHitUrlOnClose() {
        return this.mHitUrlOnClose;
    }

    public void setHitUrlOnClose(String hitUrlOnClose) {
        this.mHitUrlOnClose = hitUrlOnClose;
    }

    public String getHitUrlOnLoaded() {
        return this.mHitUrlOnLoaded;
    }

    public void setHitUrlOnLoaded(String hitUrlOnLoaded) {
        this.mHitUrlOnLoaded = hitUrlOnLoaded;
    }

    /**
     * A null, unparsable or scheme-less URL counts as http. When the scheme has no entry, the
     * default is returned. For example, "tel:1" uses the tel entry if one exists, while "/a" uses
     * the http entry.
     */
    public String getHitUrlOnOpen(String url) {
        String scheme = null;
        try {
            scheme = URI.create(url).getScheme();
        } catch (Exception e) {
        }
        String effectiveScheme = scheme == null ? "http" : scheme;
        String hitUrl = null;
        if (this.mHitUrlSchemeSpecificOnOpen != null) {
            hitUrl = (String) this.mHitUrlSchemeSpecificOnOpen.get(effectiveScheme);
        }
        return hitUrl != null ? hitUrl : this.mHitUrlDefaultOnOpen;
    }

    public void setHitUrlOnOpen(String hitUrlOnOpenDefault) {
        this.mHitUrlDefaultOnOpen = hitUrlOnOpenDefault;
    }

    public void setHitUrlOnOpen(String urlScheme, String hitUrlOnOpenForScheme) {
        if (this.mHitUrlSchemeSpecificOnOpen == null) {
            this.mHitUrlSchemeSpecificOnOpen = new HashMap();
        }
        // Setting the same scheme again replaces its earlier URL.
        this.mHitUrlSchemeSpecificOnOpen.put(urlScheme, hitUrlOnOpenForScheme);
    }

    public Ad.Type getType() {
        return this.mType;
    }

    public void setType(Ad.Type type) {
        this.mType = type;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public int getWidth() {
        return this.mWidth;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public int getHeight() {
        return this.mHeight;
    }

    public int getRefreshInterval() {
        return this.mRefreshInterval;
    }

    public void setRefresh(int refreshInterval) {
        this.mRefreshInterval = refreshInterval;
    }

    public long getId() {
        return this.mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    /**
     * Only type and markup are compared. A non-AdResponse argument fails the cast, and a null type
     * on this side throws on dereference; the catch turns both cases into false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        try {
            AdResponse adResponse = (AdResponse) obj;
            if (!this.mType.equals(adResponse.mType) || !TextUtils.equals(this.mData, adResponse.mData)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
