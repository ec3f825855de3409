/*
 * Describes one program: the shared content fields from ContentData plus program-only fields such
 * as type, premiere dates, series, genre and transmission details. getAllParameters flattens
 * everything into a string map, starting from the custom parameters and writing each field under
 * its own key. equals and hashCode are both defined by that map.
 */
package com.gemius.sdk.stream;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.gemius.sdk.stream.internal.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProgramData extends ContentData {

    private static final long serialVersionUID = 1L;
    /**
     * setProgramGenre accepts any Integer, so a value such as 7, or null, is stored without being
     * checked against these constants.
     */
    public static final int GENRE_LIVE_PROGRAM = 1;
    public static final int GENRE_FILM = 2;
    public static final int GENRE_SERIES = 3;
    public static final int GENRE_PROGRAM = 4;
    public static final int GENRE_MUSIC = 5;
    public static final int GENRE_TRAILER = 6;

    /**
     * setTransmissionType likewise stores any Integer, and null clears the field.
     */
    public static final int TRANSMISSION_TYPE_ON_DEMAND = 1;
    public static final int TRANSMISSION_TYPE_LIVE = 2;

    public ProgramData() {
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

    @Override
    @Deprecated
    public void setTransmission(String transmission) {
        // The deprecated setter still works: the value passes through ContentData's 20-character
        // cut and is exported under _SCTR.
        super.setTransmission(transmission);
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

    public void setExternalPremiereDate(String externalPremiereDate) {
        this.externalPremiereDate = externalPremiereDate;
    }

    public void setPremiereDate(String premiereDate) {
        this.premiereDate = premiereDate;
    }

    public void setProgramType(ProgramType programType) {
        this.programType = programType;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public void setTypology(String typology) {
        this.typology = typology;
    }

    public void setProgramGenre(Integer programGenre) {
        this.programGenre = programGenre;
    }

    public void setProgramPartialName(String programPartialName) {
        this.programPartialName = programPartialName;
    }

    public void setProgramProducer(String programProducer) {
        this.programProducer = programProducer;
    }

    public void setProgramThematicCategory(String programThematicCategory) {
        this.programThematicCategory = programThematicCategory;
    }

    public void setProgramSeason(String programSeason) {
        this.programSeason = programSeason;
    }

    public void setTransmissionChannel(String transmissionChannel) {
        this.transmissionChannel = transmissionChannel;
    }

    public void setTransmissionStartTime(long transmissionStartTimeMillis) {
        // The millis overload stores the decimal text of the number, so 1500 becomes the string
        // 1500; both overloads end in the same String field.
        setTransmissionStartTime(String.valueOf(transmissionStartTimeMillis));
    }

    public void setTransmissionStartTime(String transmissionStartTime) {
        this.transmissionStartTime = transmissionStartTime;
    }

    public void setTransmissionType(Integer transmissionType) {
        this.transmissionType = transmissionType;
    }

    public enum ProgramType {
        AUDIO, VIDEO
    }

    public ProgramType getProgramType() {
        return programType;
    }

    public String getExternalPremiereDate() {
        return externalPremiereDate;
    }

    public String getPremiereDate() {
        return premiereDate;
    }

    /**
     * Program-only fields; the shared fields stay private in ContentData and are reached through
     * its getters.
     */
    private ProgramType programType;
    private String externalPremiereDate;
    private String premiereDate;
    private String series;
    private String typology;
    private Integer programGenre;
    private String programPartialName;
    private String programProducer;
    private String programThematicCategory;
    private String programSeason;
    private String transmissionChannel;
    private String transmissionStartTime;
    private Integer transmissionType;

    @CheckResult
    Map<String, String> getAllParameters() {
        // Custom entries go in first, so any fixed key set below wins over a custom entry with the
        // same name: a custom _SCT=a with the name News leaves _SCT=News.
        Map<String, String> result = new HashMap<>(getCustomParameters());
        ProgramType type = getProgramType();
        if (type != null) {
            // Locale.ROOT keeps the lower-casing independent of the device language, so VIDEO
            // becomes video on every device.
            result.put("_SCTE", type.toString().toLowerCase(Locale.ROOT));
        }
        Utils.putNotNull(result, "_SCD", getDuration());
        // getTransmission is deprecated here but still read, so a transmission that has been set
        // is still exported.
        Utils.putNotNull(result, "_SCTR", getTransmission());
        Utils.putNotNull(result, "_SCT", getName());
        Utils.putNotNull(result, "_SCS", getSeries());
        Utils.putNotNull(result, "_SCTY", getTypology());
        Utils.putNotNull(result, "_SCPD", getPremiereDate());
        Utils.putNotNull(result, "_SCEPD", getExternalPremiereDate());
        Utils.putNotNull(result, "_SCQ", getQuality());
        Utils.putNotNull(result, "_SCR", getResolution());
        Utils.putNotNull(result, "_SCV", getVolume());
        // From here on the fields are read directly instead of through their public getters, so a
        // subclass that overrides those getters does not change these entries.
        Utils.putNotNull(result, "_SCG", programGenre);
        Utils.putNotNull(result, "_SCPN", programPartialName);
        Utils.putNotNull(result, "_SCPP", programProducer);
        Utils.putNotNull(result, "_SCTC", programThematicCategory);
        Utils.putNotNull(result, "_SCSS", programSeason);
        Utils.putNotNull(result, "_SCTB", transmissionChannel);
        // Holds the value from whichever setTransmissionStartTime overload ran last.
        Utils.putNotNull(result, "_SCTS", transmissionStartTime);
        Utils.putNotNull(result, "_SCTT", transmissionType);
        return result;
    }

    @Deprecated
    @Override
    public String getTransmission() {
        // This deprecated override only re-marks the inherited getter; the value and its
        // truncation come from ContentData.
        return super.getTransmission();
    }

    public String getTypology() {
        return typology;
    }

    public String getSeries() {
        return series;
    }

    public Integer getProgramGenre() {
        return programGenre;
    }

    public String getProgramPartialName() {
        return programPartialName;
    }

    public String getProgramProducer() {
        return programProducer;
    }

    public String getProgramThematicCategory() {
        return programThematicCategory;
    }

    public String getProgramSeason() {
        return programSeason;
    }

    public String getTransmissionChannel() {
        return transmissionChannel;
    }

    public String getTransmissionStartTime() {
        return transmissionStartTime;
    }

    public Integer getTransmissionType() {
        return transmissionType;
    }

    @NonNull
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The fields declared here are Strings, Integers and an enum, so sharing them between the
        // clone and the original leaves both independent; only the custom map needs the copy made
        // in ContentData.
        return super.clone();
    }

    @Override
    public int hashCode() {
        // Rebuilds the whole parameter map on every call, and because the result depends on
        // mutable fields, a ProgramData used as a hash key must not be changed while it is stored.
        return getAllParameters().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Two ProgramData objects with equal maps are equal even if they differ in how a value was
        // set, for example a transmission start time given as the number 1500 or as the string
        // 1500.
        return (obj instanceof ProgramData) && getAllParameters().equals(((ProgramData) obj).getAllParameters());
    }
}
