package com.gemius.sdk.stream.internal;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.gemius.sdk.internal.utils.UriUtils;

/**
 * Holds player identifiers along with gemiusID value and custom HIT collector host.
 */
public class PlayerConfig {
    @NonNull
    private final String instanceID;
    @NonNull
    private final String playerID;
    @NonNull
    private final String gemiusID;
    @NonNull
    private final Uri hitCollectorHost;

    /**
     * @param instanceID      The identifier of the instance.
     * @param playerID        The identifier of the player.
     * @param gemiusID        The gemius identifier.
     * @param hitCollectorHost The uri of the hit collector host. Must be https scheme.
     */
    public PlayerConfig(@NonNull String instanceID, @NonNull String playerID, @NonNull String gemiusID, @NonNull Uri hitCollectorHost) {
        // Runs before any field is assigned, so a non-https host fails construction and no
        // PlayerConfig exists with it.
        UriUtils.requireHttpsScheme(hitCollectorHost);
        this.instanceID = instanceID;
        this.playerID = playerID;
        this.gemiusID = gemiusID;
        this.hitCollectorHost = hitCollectorHost;
    }

    /**
     * @return The identifier of the instance.
     */
    @NonNull
    public String getInstanceID() {
        return instanceID;
    }

    /**
     * @return The identifier of the player.
     */
    @NonNull
    public String getPlayerID() {
        return playerID;
    }

    /**
     * @return The gemius identifier.
     */
    @NonNull
    public String getGemiusID() {
        return gemiusID;
    }

    /**
     * @return The uri of the hit collector host.
     */
    @NonNull
    public Uri getHitCollectorHost() {
        return hitCollectorHost;
    }

    /**
     * All four fields take part, so two configs differing only in collector host are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlayerConfig that = (PlayerConfig) o;

        if (!instanceID.equals(that.instanceID)) return false;
        if (!playerID.equals(that.playerID)) return false;
        if (!gemiusID.equals(that.gemiusID)) return false;
        return hitCollectorHost.equals(that.hitCollectorHost);
    }

    /**
     * Uses the same four fields as equals, in order, with the usual 31 multiplier; keep both
     * methods in step when adding fields.
     */
    @Override
    public int hashCode() {
        int result = instanceID.hashCode();
        result = 31 * result + playerID.hashCode();
        result = 31 * result + gemiusID.hashCode();
        result = 31 * result + hitCollectorHost.hashCode();
        return result;
    }
}
