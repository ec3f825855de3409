/*
 * Describes one advertisement and flattens its fields into a map of string parameters.
 * getAllParameters starts from the inherited custom parameters and lays the fixed fields over
 * them. equals and hashCode are both computed from that map, so two ads are equal exactly when
 * their parameter maps match.
 */
package com.gemius.sdk.stream;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.gemius.sdk.stream.internal.Utils;

import java.util.HashMap;
import java.util.Map;

public class AdData extends ContentData {

    private static final long serialVersionUID = 1L;

    public static final int AD_TYPE_VIDEO = 1;
    public static final int AD_TYPE_AUDIO = 2;

    public AdData() {
        super();
    }

    @Override
    public void setName(String name) {
        super.setName(name);
    }

    @Override
    public void setDuration(Integer duration) {
        super.setDuration(duration);
    }

    public void setAdType(AdType adType) {
        this.adType = adType;
    }

    public void setCampaignClassification(String campaignClassification) {
        this.campaignClassification = campaignClassification;
    }

    public void setAdFormat(Integer adFormat) {
        this.adFormat = adFormat;
    }

    @Override
    public void setQuality(String quality) {
        super.setQuality(quality);
    }

    @Override
    public void setResolution(String resolution) {
        super.setResolution(resolution);
    }

    @Override
    public void setVolume(Integer volume) {
        super.setVolume(volume);
    }

    @Override
    public void addCustomParameter(String key, String value) {
        super.addCustomParameter(key, value);
    }

    @Deprecated
    @Override
    public void setTransmission(String transmission) {
        super.setTransmission(transmission);
    }

    public enum AdType {
        PROMO, SPOT, SPONSOR, BREAK
    }

    /**
     * adType, campaignClassification and adFormat are stored here; the remaining fields come from
     * ContentData.
     */
    private AdType adType;
    private String campaignClassification;
    private Integer adFormat;

    @CheckResult
    Map<String, String> getAllParameters() {
        // Custom parameters are copied first and the fixed keys are written after them, so a fixed
        // field replaces a custom entry with the same key: a custom _SAN=x together with the name
        // Spot gives _SAN=Spot.
        Map<String, String> result = new HashMap<>(getCustomParameters());
        AdType type = getAdType();
        if (type != null) {
            // The enum name is lower-cased, so SPONSOR is sent as sponsor.
            result.put("_SAT", type.toString().toLowerCase());
        }
        Utils.putNotNull(result, "_SAD", getDuration());
        // Transmission is still exported, even though its setter is deprecated.
        Utils.putNotNull(result, "_SATR", getTransmission());
        Utils.putNotNull(result, "_SAN", getName());
        Utils.putNotNull(result, "_SAC", getCampaignClassification());
        Utils.putNotNull(result, "_SAQ", getQuality());
        Utils.putNotNull(result, "_SAR", getResolution());
        Utils.putNotNull(result, "_SAV", getVolume());
        Utils.putNotNull(result, "_SAF", adFormat);
        return result;
    }

    public AdType getAdType() {
        return adType;
    }

    public String getCampaignClassification() {
        return campaignClassification;
    }

    public Integer getAdFormat() {
        return adFormat;
    }

    @NonNull
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The inherited clone gives the copy its own custom-parameter map; the fields declared
        // here hold an enum, a String and an Integer, so the shared references leave the two
        // objects independent.
        return super.clone();
    }

    @Override
    public int hashCode() {
        // The hash follows equals: both depend only on the parameter map, which is rebuilt on each
        // call.
        return getAllParameters().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof AdData) && getAllParameters().equals(((AdData) obj).getAllParameters());
    }
}
