/*
 * Describes the player rather than the content: current domain, resolution and volume, exported
 * through getAllParameters. Equality and hashing both use that map, so two players with the same
 * three values are equal. Because all three fields hold immutable types, the inherited
 * field-by-field clone leaves the copy independent of the original.
 */
package com.gemius.sdk.stream;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.gemius.sdk.stream.internal.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PlayerData implements Cloneable, Serializable {

    public PlayerData() {
        super();
    }

    private static final long serialVersionUID = 1L;

    public String getCurrentDomain() {
        return currentDomain;
    }

    public void setCurrentDomain(String currentDomain) {
        this.currentDomain = currentDomain;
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

    private String currentDomain;
    private String resolution;
    private Integer volume;

    @CheckResult
    Map<String, String> getAllParameters() {
        // Keys _SPD, _SPR and _SPV; unlike AdData and ProgramData, there are no custom parameters
        // to start from.
        HashMap<String, String> result = new HashMap<>();
        Utils.putNotNull(result, "_SPD", getCurrentDomain());
        Utils.putNotNull(result, "_SPR", getResolution());
        Utils.putNotNull(result, "_SPV", getVolume());
        return result;
    }

    @NonNull
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int hashCode() {
        return getAllParameters().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof PlayerData) && getAllParameters().equals(((PlayerData) obj).getAllParameters());
    }
}
