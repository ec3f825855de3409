/*
 * Base holder for the descriptive fields shared by program and ad data, plus a map of free-form
 * custom parameters. Values are stored as given, except transmission, which is cut to 20
 * characters. Subclasses read the getters to build their parameter maps. clone gives the copy a
 * separate custom-parameter map, so the copy and the original can be changed independently.
 */
package com.gemius.sdk.stream;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class ContentData implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "ContentData";

    public ContentData() {
        customParameters = new HashMap<>();
    }

    public void addCustomParameter(String key, String value) {
        // Adding an existing key replaces its value.
        customParameters.put(key, value);
    }

    void addCustomParameters(@NonNull Map<String, String> parameters) {
        // Package-private bulk add; entries in parameters overwrite existing keys.
        customParameters.putAll(parameters);
    }

    public Map<String, String> getCustomParameters() {
        return customParameters;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setTransmission(String transmission) {
        // transmission must be non-null, since its length is read. A 25-character value keeps
        // characters 0 to 19 and logs a warning showing the kept text.
        if (transmission.length() > 20) {
            transmission = transmission.substring(0, 20);
            Log.w(TAG, "Transmission method string too long; truncated to '" + transmission + "'");
        }
        this.transmission = transmission;
    }

    public String getTransmission() {
        return transmission;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    private String name;
    private Integer duration;
    private String transmission;
    private String quality;
    private String resolution;
    private Integer volume;
    private Map<String, String> customParameters;

    @NonNull
    @Override
    protected Object clone() throws CloneNotSupportedException {
        ContentData contentData = (ContentData) super.clone();
        // Object.clone copied only the map reference; a fresh map stops edits to one object's
        // custom parameters from showing in the other, while the key and value strings stay
        // shared.
        contentData.customParameters = new HashMap<>();
        contentData.customParameters.putAll(this.customParameters);
        return contentData;
    }
}
