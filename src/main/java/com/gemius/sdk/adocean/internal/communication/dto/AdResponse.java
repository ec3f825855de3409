/*
 * Holds one parsed ad definition: its markup or markup URL, base URL, format type and size, an
 * AdMob unit id, and the hit URLs to call when the ad loads, shows, closes or opens a link.
 * Instances are filled through the nested Builder and are then read-only. As a Parcelable they can
 * be written out and restored, and the parcel constructor must read fields in exactly the order
 * writeToParcel writes them. Open hits are chosen per link scheme, with a default fallback.
 */
package com.gemius.sdk.adocean.internal.communication.dto;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.gemius.sdk.adocean.internal.common.AdType;
import com.gemius.sdk.internal.utils.Utils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class AdResponse implements Parcelable {

	/**
	 * Each read here mirrors a write in writeToParcel at the same position, so adding or moving a
	 * field means changing both methods together, or every later field is read from the wrong
	 * offset.
	 */
	protected AdResponse(Parcel in) {
		mData = in.readString();
		mDataUrl = in.readParcelable(Uri.class.getClassLoader());
		mBaseUrl = in.readParcelable(Uri.class.getClassLoader());
		onVisibleHitUrl = in.readParcelable(Uri.class.getClassLoader());
		onCloseHitUrl = in.readParcelable(Uri.class.getClassLoader());
		onLoadedHitUrl = in.readParcelable(Uri.class.getClassLoader());
		defaultOnOpenHitUrl = in.readParcelable(Uri.class.getClassLoader());
		adMobAdUnitId = in.readString();

		// The scheme map is stored as a count followed by that many key/value pairs; a count of 0
		// yields an empty map.
		final int schemeSpecificOnOpenHitUrlSize = in.readInt();
		schemeSpecificOnOpenHitUrl = new HashMap<String, Uri>(schemeSpecificOnOpenHitUrlSize);
		for (int i = 0; i < schemeSpecificOnOpenHitUrlSize; i++) {
			final String key = in.readString();
			final Uri value = in.readParcelable(Uri.class.getClassLoader());
			this.schemeSpecificOnOpenHitUrl.put(key, value);
		}

		// -1 marks a null type. Other values are ordinals into AD_TYPES, so the enum's order must
		// be the same on the writing and reading sides.
		final int tmpMType = in.readInt();
		mType = tmpMType == -1 ? null : AD_TYPES[tmpMType];
		mWidth = in.readInt();
		mHeight = in.readInt();
	}

	/**
     * Builder for AdResponse.
	 */
	public static class Builder {
		private String mData;
		private Uri mDataUrl;
		private Uri mBaseUrl;
		private Uri onVisibleHitUrl;
		private Uri onCloseHitUrl;
		private Uri onLoadedHitUrl;
		private Uri defaultOnOpenHitUrl;
		private String adMobAdUnitId;
		private final Map<String, Uri> schemeSpecificOnOpenHitUrl = new HashMap<String, Uri>();

		private AdType mType;
		private int mWidth;
		private int mHeight;

		/**
		 * Two builders are equal when type and markup match; a null type on this side throws
		 * inside the try and ends as false.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Builder)) {
				return false;
			}

			try {
				Builder response = (Builder) o;
				return mType.equals(response.mType) && TextUtils.equals(mData, response.mData);
			} catch (Exception e) {
				return false;
			}
		}

		public void setBaseUrl(final Uri baseUrl) {
			mBaseUrl = baseUrl;
		}

		public void setHeight(int height) {
			mHeight = height;
		}

		public void setHitUrlOnClose(final Uri hitUrlOnClose) {
			this.onCloseHitUrl = hitUrlOnClose;
		}

		public void setHitUrlOnLoaded(final Uri hitUrlOnLoaded) {
			this.onLoadedHitUrl = hitUrlOnLoaded;
		}

		public void setHitUrlOnVisible(final Uri hitUrlOnVisible) {
			this.onVisibleHitUrl = hitUrlOnVisible;
		}

		public void setType(AdType type) {
			mType = type;
		}

		public void setWidth(int width) {
			mWidth = width;
		}

		public void setAdMobAdUnitId(String adMobAdUnitId) {
			this.adMobAdUnitId = adMobAdUnitId;
		}

		public String getData() {
			return mData;
		}

		public void setData(String data) {
			this.mData = data;
		}

		public Uri getDataUrl() {
			return mDataUrl;
		}

		public void setDataUrl(Uri dataUrl) {
			this.mDataUrl = dataUrl;
		}

		public void setDefaultOnOpenHitUrl(final Uri hitUrlOnOpenDefault) {
			this.defaultOnOpenHitUrl = hitUrlOnOpenDefault;
		}

		/**
		 * Keys are link schemes in the form URI.getScheme returns them, such as "market"; setting
		 * the same scheme again replaces the earlier URL.
		 */
		public void setOnOpenHitUrlForScheme(final String urlScheme, final Uri hitUrlOnOpenForScheme) {
			this.schemeSpecificOnOpenHitUrl.put(urlScheme, hitUrlOnOpenForScheme);
		}

		public AdResponse build() {
			return new AdResponse(this);
		}
	}

	/**
	 * Cached once so that parcel reads can turn a stored ordinal back into its constant.
	 */
	private static final AdType[] AD_TYPES = AdType.values();
	private final String mData;
	private final Uri mDataUrl;
	private final Uri mBaseUrl;
	private final Uri onVisibleHitUrl;
	private final Uri onCloseHitUrl;
	private final Uri onLoadedHitUrl;
	private final Uri defaultOnOpenHitUrl;
	private final String adMobAdUnitId;
	private final Map<String, Uri> schemeSpecificOnOpenHitUrl;

	private final AdType mType;
	private final int mWidth;
	private final int mHeight;

	/**
	 * The response keeps the builder's scheme map itself, not a copy.
	 */
	private AdResponse(final Builder builder) {
		mData = builder.mData;
		mDataUrl = builder.mDataUrl;
		mBaseUrl = builder.mBaseUrl;
		onVisibleHitUrl = builder.onVisibleHitUrl;
		onCloseHitUrl = builder.onCloseHitUrl;
		onLoadedHitUrl = builder.onLoadedHitUrl;
		defaultOnOpenHitUrl = builder.defaultOnOpenHitUrl;
		adMobAdUnitId = builder.adMobAdUnitId;
		schemeSpecificOnOpenHitUrl = builder.schemeSpecificOnOpenHitUrl;

		this.mType = builder.mType;
		this.mWidth = builder.mWidth;
		this.mHeight = builder.mHeight;
	}

	/**
	 * Same rule as Builder.equals: only type and markup are compared, and a null type here yields
	 * false.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AdResponse)) {
			return false;
		}

		try {
			AdResponse response = (AdResponse) o;
			return mType.equals(response.mType) && TextUtils.equals(mData, response.mData);
		} catch (Exception e) {
			return false;
		}
	}

	public Uri getBaseUrl() {
		return mBaseUrl;
	}

	public String getData() {
		return mData;
	}

	public Uri getDataUrl() {
		return mDataUrl;
	}

	public int getHeight() {
		return mHeight;
	}

	public Uri getHitUrlOnClose() {
		return onCloseHitUrl;
	}

	public Uri getHitUrlOnLoaded() {
		return onLoadedHitUrl;
	}

	public Uri getHitUrlOnOpen(final String url) {
		String urlScheme = null;
		try {
			urlScheme = URI.create(url).getScheme();
		} catch (Exception e) {
			// ignore
		}
		if (urlScheme == null) {
			urlScheme = "http";
		}

		Uri hitUrl = null;
		if (schemeSpecificOnOpenHitUrl != null) {
			hitUrl = schemeSpecificOnOpenHitUrl.get(urlScheme);
		}
		if (hitUrl == null) {
			hitUrl = defaultOnOpenHitUrl;
		}
		return hitUrl;
	}

	public Uri getHitUrlOnVisible() {
		return onVisibleHitUrl;
	}

	/**
	 * An unset type, such as one from an unrecognized format name, reads as UNKNOWN here, though
	 * the field and its parcel form stay null.
	 */
	public AdType getType() {
		if (mType == null) {
			return AdType.UNKNOWN;
		}
		return mType;
	}

	public int getWidth() {
		return mWidth;
	}

	/**
	 * True only when there is neither inline markup nor a markup URL; other fields do not count.
	 */
	public Boolean isEmpty() {
		return mData == null && mDataUrl == null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mData);
		dest.writeParcelable(mDataUrl, flags);
		dest.writeParcelable(mBaseUrl, flags);
		dest.writeParcelable(onVisibleHitUrl, flags);
		dest.writeParcelable(onCloseHitUrl, flags);
		dest.writeParcelable(onLoadedHitUrl, flags);
		dest.writeParcelable(defaultOnOpenHitUrl, flags);
		dest.writeString(adMobAdUnitId);

		dest.writeInt(schemeSpecificOnOpenHitUrl.size());
		for (final Map.Entry<String, Uri> entry : schemeSpecificOnOpenHitUrl.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeParcelable(entry.getValue(), flags);
		}

		dest.writeInt(mType == null ? -1 : mType.ordinal());
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
	}

	public static final Creator<AdResponse> CREATOR = new Creator<AdResponse>() {
		@Override
		public AdResponse createFromParcel(Parcel in) {
			return new AdResponse(in);
		}

		@Override
		public AdResponse[] newArray(int size) {
			return new AdResponse[size];
		}
	};

	public String getAdMobAdUnitId() {
		return adMobAdUnitId;
	}

	@NonNull
	@Override
	public String toString() {
		// An empty ad prints as "AdResponse{empty ad}"; otherwise type and the URL and unit fields
		// are appended.
		final StringBuilder sb = new StringBuilder("AdResponse{");
		if (isEmpty()) {
			sb.append("empty ad");
		} else {
			sb.append("type=").append(getType());
			Utils.toStringAppend(sb, "baseUrl", getBaseUrl());
			Utils.toStringAppend(sb, "dataUrl", getDataUrl());
			Utils.toStringAppend(sb, "adMobUnitId", getAdMobAdUnitId());
		}
        sb.append('}');
		return sb.toString();
	}
}
