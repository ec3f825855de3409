/*
 * Per-event details for an ad, adding position, break size and ad duration to the shared event
 * fields. Its change-parameter map carries only volume, resolution and quality, with quality under
 * _SAQN where EventProgramData uses _SCQN. The ad-specific fields and the custom parameters stay
 * out of that map.
 */
package com.gemius.sdk.stream;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.gemius.sdk.stream.internal.Utils;

import java.util.HashMap;
import java.util.Map;

public class EventAdData extends EventData {

    private static final long serialVersionUID = 1L;

    public EventAdData() {
        super();
    }

    public Integer getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(Integer adPosition) {
        this.adPosition = adPosition;
    }

    public Integer getBreakSize() {
        return breakSize;
    }

    public void setBreakSize(Integer breakSize) {
        this.breakSize = breakSize;
    }

    public Integer getAdDuration() {
        return adDuration;
    }

    public void setAdDuration(Integer adDuration) {
        this.adDuration = adDuration;
    }


    @Override
    public void addCustomParameter(String key, String value) {
        super.addCustomParameter(key, value);
    }

    private Integer adPosition;
    private Integer breakSize;
    private Integer adDuration;

    @CheckResult
    Map<String, String> getChangeParamEventParameters() {
        // A new map is built on each call, so callers may modify it without touching this object.
        HashMap<String, String> params = new HashMap<>();
        Utils.putNotNull(params, "_SPVN", getVolume());
        Utils.putNotNull(params, "_SPRN", getResolution());
        Utils.putNotNull(params, "_SAQN", getQuality());
        return params;
    }

    @NonNull
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // EventData.clone gives the copy a new custom map; the three Integer fields are shared
        // references to immutable values.
        return super.clone();
    }

}
