/*
 * Per-event details for a program, adding part ID and program duration to the shared event fields.
 * Its change-parameter map holds volume, resolution and quality, with quality under _SCQN. Part
 * ID, program duration and the custom parameters are not included.
 */
package com.gemius.sdk.stream;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.gemius.sdk.stream.internal.Utils;

import java.util.HashMap;
import java.util.Map;

public class EventProgramData extends EventData {

    private static final long serialVersionUID = 1L;

    public EventProgramData() {
        super();
    }

    public Integer getPartID() {
        return partID;
    }

    public void setPartID(Integer partID) {
        this.partID = partID;
    }

    public Integer getProgramDuration() {
        return programDuration;
    }

    public void setProgramDuration(Integer programDuration) {
        this.programDuration = programDuration;
    }


    @Override
    public void addCustomParameter(String key, String value) {
        super.addCustomParameter(key, value);
    }

    private Integer partID;
    private Integer programDuration;

    @CheckResult
    Map<String, String> getChangeParamEventParameters() {
        // Built fresh from the current getter values on each call, so later setter calls don't
        // alter a map already returned.
        HashMap<String, String> params = new HashMap<>();
        Utils.putNotNull(params, "_SPVN", getVolume());
        Utils.putNotNull(params, "_SPRN", getResolution());
        Utils.putNotNull(params, "_SCQN", getQuality());
        return params;
    }

    @NonNull
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
