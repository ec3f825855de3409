/*
 * Describes one ad request, made of a placement id, custom query parameters and keywords, and
 * turns it into the emitter's ad.js URL. A Builder collects the values and starts with the display
 * width and height in dp as x and y. build passes its map and keyword list to the request without
 * copying, so later Builder calls still change a built request. writeToParcel writes the placement
 * id, the parameter count, each key and value, then the keywords, and the Parcel constructor reads
 * them back in that order.
 */
package com.gemius.sdk.adocean.internal.communication.dto;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.Config;
import com.gemius.sdk.adocean.AdOceanConfig;
import com.gemius.sdk.internal.utils.DisplayUtils;
import com.gemius.sdk.internal.utils.Size;
import com.gemius.sdk.internal.utils.UriUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdRequest implements Parcelable {

    private final String mPlacementId;

    private final Map<String, String> mCustomRequestParams;

    private final List<String> keywords;

    public AdRequest(Builder builder) {
        mPlacementId = builder.placementId;
        mCustomRequestParams = builder.customRequestParams;
        keywords = builder.keywords;
    }

    protected AdRequest(Parcel in) {
        mPlacementId = in.readString();

        // The count written by writeToParcel tells how many key and value string pairs follow.
        int mCustomRequestParamsSize = in.readInt();
        mCustomRequestParams = new HashMap<>(mCustomRequestParamsSize);
        for (int i = 0; i < mCustomRequestParamsSize; i++) {
            String key = in.readString();
            String value = in.readString();

            //noinspection ConstantConditions
            mCustomRequestParams.put(key, value);
        }
        keywords = in.createStringArrayList();
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    @Nullable
    public Uri getUri(long timeStamp) {
        Uri url = AdOceanConfig.getEmitterHostUri();

        if (url == null) {
            return null;
        }

        Uri.Builder uriBuilder = url.buildUpon();
        // Example: timeStamp 42 appends the path "_42/ad.js" under the emitter host.
        uriBuilder.appendEncodedPath("_" + timeStamp + "/ad.js");

        // Custom parameters come first, followed by id, the keyword list under "key", and the
        // fixed SDK flags.
        for (Map.Entry<String, String> entry : mCustomRequestParams.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        uriBuilder.appendQueryParameter("id", mPlacementId);
        UriUtils.appendListQueryParameter(uriBuilder, "key", keywords);

        uriBuilder.appendQueryParameter("aousetimestamp", "1")
                .appendQueryParameter("aocodetype", "5000")
                .appendQueryParameter("aoissdkmobile", "1");

        // nc=1 is added only when user tracking is disabled.
        if (!Config.isUserTrackingEnabled()) {
            uriBuilder.appendQueryParameter("nc", "1");
        }

        return uriBuilder.build();
    }

    @NonNull
    @Override
    public String toString() {
        return "AdRequest{" +
                "mPlacementId='" + mPlacementId + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPlacementId);

        dest.writeInt(mCustomRequestParams.size());
        for (Map.Entry<String, String> entry : mCustomRequestParams.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }

        dest.writeStringList(keywords);
    }

    public static final Parcelable.Creator<AdRequest> CREATOR = new Parcelable.Creator<AdRequest>() {
        @Override
        public AdRequest createFromParcel(Parcel source) {
            return new AdRequest(source);
        }

        @Override
        public AdRequest[] newArray(int size) {
            return new AdRequest[size];
        }
    };

    public static class Builder {


        /**
         * Reserved names that setCustomRequestParam refuses, because getUri sets them from the
         * placement id and the keywords.
         */
        private final Set<String> PARAM_DEFINED = new HashSet<>(Arrays.asList("id", "key"));

        private final Map<String, String> customRequestParams;

        private String placementId;

        private List<String> keywords;


        public Builder(Context context) {
            keywords = new LinkedList<>();
            customRequestParams = new HashMap<>();

            Size displaySize = DisplayUtils.getDisplaySize(context, DisplayUtils.Unit.DP);
            customRequestParams.put("x", String.valueOf(displaySize.getWidth()));
            customRequestParams.put("y", String.valueOf(displaySize.getHeight()));
        }

        public AdRequest build() {
            return new AdRequest(this);
        }

        public Builder setPlacementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        /**
         * A null map throws; a null list or null element inside it fails on iteration or unboxing.
         */
        public Builder setClusterVariables(Map<String, List<Integer>> clusters) {
            if (clusters == null) {
                throw new IllegalArgumentException("setClusterVariables - null parameter");
            }

            for (Map.Entry<String, List<Integer>> entry : clusters.entrySet()) {
                double add = 0;
                double rem = 0;
                for (Integer num : entry.getValue()) {
                    // Positive n adds 2^(n-1) to ADD and any other n adds 2^(|n|-1) to REM.
                    // Example: [1, 3, -2] gives ADD 5.0 and REM 2.0. A 0 adds 0.5 to REM, and
                    // repeated numbers are summed, so [3, 3] gives 8.0.
                    if (num > 0) {
                        add += Math.pow(2, num - 1);
                    } else {
                        rem += Math.pow(2, Math.abs(num) - 1);
                    }
                }
                // The sums are doubles, so the values are sent as text like "5.0".
                setCustomRequestParameter("ADD_" + entry.getKey(), String.valueOf(add));
                setCustomRequestParameter("REM_" + entry.getKey(), String.valueOf(rem));

            }

            return this;
        }

        public Builder setCustomRequestParam(String key, String value) {
            // Reserved keys are ignored without error, while setNumericalVariables goes straight
            // to setCustomRequestParameter and skips this filter.
            if (PARAM_DEFINED.contains(key)) {
                return this;
            }
            // Kept as given: Uri.Builder encodes the value once in getUri.
            setCustomRequestParameter(key, value);
            return this;
        }

        public Builder setKeywords(List<String> keywords) {
            if (keywords == null) {
                throw new IllegalArgumentException("setKeywords - null parameter");
            }

            // The caller's list is kept as is, so changing it later changes the request's "key"
            // parameters.
            this.keywords = keywords;
            return this;
        }

        public Builder setNumericalVariables(Map<String, Long> variables) {
            if (variables == null) {
                throw new IllegalArgumentException("setNumericalVariables - null parameter");
            }

            for (Map.Entry<String, ?> entry : variables.entrySet()) {
                // A null value becomes the text "null" and is kept, because only empty strings
                // remove a key.
                setCustomRequestParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return this;
        }

        private Builder setCustomRequestParameter(String key, String value) {
            // A null or empty key throws instead of being ignored.
            if (TextUtils.isEmpty(key)) {
                throw new IllegalArgumentException("custom request parameter key is null or empty");
            }

            // A null or empty value removes any earlier entry for the key, including the default x
            // and y.
            if (!TextUtils.isEmpty(value)) {
                customRequestParams.put(key, value);
            } else {
                customRequestParams.remove(key);
            }

            return this;
        }
    }
}
