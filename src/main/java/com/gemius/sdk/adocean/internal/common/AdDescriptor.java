/*
 * Pairs one ad request with its response and a numeric id, and can be written to and read from a
 * Parcel. Most getters pass straight through to the response. getBaseUrl chooses a base URI from a
 * fixed chain of sources and falls back to Uri.EMPTY, so it never returns null.
 */
package com.gemius.sdk.adocean.internal.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.gemius.sdk.adocean.AdOceanConfig;
import com.gemius.sdk.adocean.internal.communication.dto.AdRequest;
import com.gemius.sdk.adocean.internal.communication.dto.AdResponse;
import com.gemius.sdk.adocean.internal.preview.PreviewSettings;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.UriUtils;

public class AdDescriptor implements Parcelable {

    private static final String TAG = "AdOceanAd";

    @NonNull
    private final AdRequest adRequest;
    @NonNull
    private final AdResponse adResponse;
    /**
     * Set by the two-argument constructor to the creation time in milliseconds, so descriptors
     * created in the same millisecond share an id.
     */
    private final long id;

    public AdDescriptor(@NonNull AdRequest adRequest, @NonNull AdResponse adResponse) {
        this(adRequest, adResponse, System.currentTimeMillis());
    }

    public AdDescriptor(@NonNull AdRequest adRequest, @NonNull AdResponse adResponse, long id) {
        this.adRequest = adRequest;
        this.adResponse = adResponse;
        this.id = id;
    }

    /**
     * Returns a boxed Boolean taken from the response.
     */
    public Boolean isEmpty() {
        return getResponse().isEmpty();
    }

    @NonNull
    public AdRequest getRequest() {
        return adRequest;
    }

    @NonNull
    public AdResponse getResponse() {
        return adResponse;
    }

    public AdType getType() {
        return adResponse.getType();
    }

    public String getData() {
        return adResponse.getData();
    }

    public Uri getDataUrl() {
        return adResponse.getDataUrl();
    }

    public Uri getBaseUrl() {
        return getBaseUrl(System.currentTimeMillis());
    }

    /**
     * Each source is tried in order and the first non-null one wins: the base of the preview
     * request URI for this timestamp, the response's base URL, the configured base URL, the
     * configured emitter host, and the request's own URI for this timestamp.
     */
    public Uri getBaseUrl(long timestamp) {
        Uri baseUrl = UriUtils.extractBaseUri(PreviewSettings.getPreviewRequestUri(timestamp));
        if (baseUrl == null) {
            baseUrl = adResponse.getBaseUrl();
        }
        if (baseUrl == null) {
            baseUrl = AdOceanConfig.getBaseUrlUri();
        }
        if (baseUrl == null) {
            baseUrl = AdOceanConfig.getEmitterHostUri();
        }
        if (baseUrl == null) {
            baseUrl = adRequest.getUri(timestamp);
        }
        if (baseUrl == null) {
            SDKLog.w(TAG, "Could not determine base URL!");
            // A last resort, so callers always get a usable Uri object even when every source is
            // null.
            baseUrl = Uri.EMPTY;
        }
        return baseUrl;
    }

    /**
     * Fields are read in the order writeToParcel writes them (request, response, id), so any
     * change to one method must be matched in the other.
     */
    protected AdDescriptor(Parcel in) {
        adRequest = in.readParcelable(AdRequest.class.getClassLoader());
        adResponse = in.readParcelable(AdResponse.class.getClassLoader());
        id = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(adRequest, flags);
        dest.writeParcelable(adResponse, flags);
        dest.writeLong(id);
    }


    public static final Creator<AdDescriptor> CREATOR = new Creator<AdDescriptor>() {
        @Override
        public AdDescriptor createFromParcel(Parcel in) {
            return new AdDescriptor(in);
        }

        @Override
        public AdDescriptor[] newArray(int size) {
            return new AdDescriptor[size];
        }
    };

    public long getId() {
        return id;
    }

    @Override
    @NonNull
    public String toString() {
        return "AdDescriptor{" +
                "id=" + id +
                ", request=" + adRequest +
                ", response=" + adResponse +
                '}';
    }
}
