/*
 * Reads a view's width and height in px. On the UI thread it reads them directly; otherwise it
 * posts the read to the view's queue and blocks the calling thread until the read has run.
 */
package com.gemius.sdk.adocean.internal.common;

import android.view.View;

import androidx.annotation.NonNull;

import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.Size;
import com.gemius.sdk.internal.utils.Utils;

import java.util.concurrent.Semaphore;

public class ViewSizeHelper {

    public Size getSizeInPxOnceViewIsReady(final View view) {
        // A direct read avoids blocking the UI thread on work it would have to run itself. The
        // values are 0 if the view has not been laid out.
        if (Utils.isUiThread()) {
            return new Size(view.getWidth(), view.getHeight());
        } else {
            return getSizeOnceViewIsReadyWorkerThread(view);
        }
    }

    @NonNull
    private Size getSizeOnceViewIsReadyWorkerThread(final View view) {
        final Utils.Holder<Size> resultHolder = new Utils.Holder<>();

        // Starts with zero permits, so acquire waits for the posted runnable; the finally block
        // releases even if the read throws.
        final Semaphore semaphore = new Semaphore(0);
        view.post(new Runnable() {
            @Override
            public void run() {
                try {
                    resultHolder.setValue(new Size(view.getWidth(), view.getHeight()));
                } finally {
                    semaphore.release();
                }
            }
        });

        acquire(semaphore);

        // The value is null if the wait was interrupted or the read failed, and a 0x0 size is
        // returned then.
        Size size = resultHolder.getValue();
        if (size == null) {
            return new Size(0, 0);
        } else {
            return size;
        }
    }

    private void acquire(Semaphore semaphore) {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            SDKLog.w("Exception on acquiring semaphore", e);
        }
    }
}
