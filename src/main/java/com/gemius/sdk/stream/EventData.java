/*
 * Base for data attached to a single playback event, with free-form custom parameters alongside
 * the typed fields. getPlayEventParameters builds the map for a play event here, and subclasses
 * build their change-parameter maps from the same getters. Unlike ContentData, the custom map is
 * created when the field is initialised rather than in a constructor.
 */
package com.gemius.sdk.stream;

import androidx.annotation.NonNull;

import com.gemius.sdk.stream.internal.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class EventData implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean autoPlay;
    private String listID;
    private String quality;
    private String resolution;
    private Integer volume;
    /**
     * Copied in clone, so a clone has its own map.
     */
    private Map<String, String> customParameters = new HashMap<>(0);

    public Boolean getAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(Boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getListID() {
        return listID;
    }

    public void setListID(String listID) {
        this.listID = listID;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public Integer getVolume() {
        return volume;
    }

    public void setVolume(Integer volume) {
        this.volume = volume;
    }

    public void addCustomParameter(String key, String value) {
        // A repeated key replaces the earlier value.
        this.customParameters.put(key, value);
    }

    @NonNull
    public Map<String, String> getCustomParameters() {
        // Returns the live map.
        return customParameters;
    }

    Map<String, String> getPlayEventParameters() {
        // Only autoplay, volume and resolution go into this map; list ID, quality and the custom
        // parameters are left out.
        HashMap<String, String> params = new HashMap<>();
        Boolean autoPlay = getAutoPlay();
        if (autoPlay != null) {
            // A null autoplay omits _ECA; true gives 1 and false gives 0.
            params.put("_ECA", autoPlay ? "1" : "0");
        }
        Utils.putNotNull(params, "_SPVN", getVolume());
        Utils.putNotNull(params, "_SPRN", getResolution());
        return params;
    }

    @NonNull
    @Override
    protected Object clone() throws CloneNotSupportedException {
        EventData eventData = (EventData) super.clone();
        eventData.customParameters = new HashMap<>(customParameters);
        return eventData;
    }
}
