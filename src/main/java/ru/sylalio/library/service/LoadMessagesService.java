/*
 * Runs a started-only Service that, on every start command, spawns a background thread which
 * reloads messages from offset zero three times, after waits of 60, 360 and 300 seconds, and then
 * stops the service.
 */
package ru.sylalio.library.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

import ru.sylalio.library.interactor.messages.MessagesInteractor;
import ru.sylalio.library.interactor.messages.MessagesInteractorImpl;

public class LoadMessagesService extends Service {

    private static final int ZERO_OFFSET = 0;
    /**
     * Waits are in seconds and each one runs after the previous load, so the loads happen about
     * 60, 420 and 720 seconds (12 minutes) after the start.
     */
    private static final int[] CHECK_INTERVALS = new int[] {60, 360, 300};
    private MessagesInteractor messagesInteractor;

    public LoadMessagesService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        messagesInteractor = MessagesInteractorImpl.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        loadMessagesHistoryWithDelay();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    void loadMessagesHistoryWithDelay() {
        final LoadMessagesService service = this;
        // Each onStartCommand creates a new thread, so repeated starts run overlapping sequences.
        Thread thread = new Thread(() -> {
            for (int i = 0; i < CHECK_INTERVALS.length; i++) {
                try {
                    TimeUnit.SECONDS.sleep(CHECK_INTERVALS[i]);
                    MessagesInteractorImpl.getInstance().getMessagesWithOffset(ZERO_OFFSET, null);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }
            }
            // stopSelf() without a start id stops the service even if a thread from a later start
            // is still sleeping; that thread keeps running after this.
            service.stopSelf();
        });
        thread.start();
    }
}
