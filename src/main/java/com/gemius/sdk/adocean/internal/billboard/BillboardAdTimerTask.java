/*
 * Asks its BillboardAd to load the next ad each time a Timer runs it.
 */
package com.gemius.sdk.adocean.internal.billboard;

import java.util.TimerTask;

/**
 * Timer task for Billboard.
 *
 */
final class BillboardAdTimerTask extends TimerTask {
    private final BillboardAd ad;

    public BillboardAdTimerTask(BillboardAd ad) {
        super();
        this.ad = ad;
    }

    @Override
    public void run() {
        ad.loadNextAd();
    }
}
