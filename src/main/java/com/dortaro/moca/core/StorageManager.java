/*
 * Keeps one process-wide manager over a LocalStorage that is opened per app key. Event additions,
 * property writes and collection changes run in AsyncTasks, off the calling thread. A Timer fires
 * first after 3 seconds and then every 2 minutes; each tick records an "active" event and submits
 * queued events in batches of up to 256 KiB. submitEvents drops or releases each batch depending
 * on the cloud status code. Callers obtain the manager with getOrCreateInstance and then call
 * start to schedule the timer; shutdown stops the timer and clears the singleton, and the storage
 * is closed later in a task's onPostExecute.
 */
package com.dortaro.moca.core;

import android.os.AsyncTask;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.cloud.Cloud;
import com.dortaro.moca.cloud.HTTPs;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.utils.MLog;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Local storage manager.
 */
public class StorageManager {

    /**
     * Single shared instance; it is created under the class lock and cleared when shutdown
     * begins.
     */
    private static StorageManager TheStorage = null;
    /**
     * Name of the container that getProperty(Dimension) reads global properties from.
     */
    private static final String GLOBAL_CONTAINER = ".sys";
    /**
     * 2 * 60 * 1000 = 120000 ms between timer runs.
     */
    private static final long DO_REQUESTS_FREQUENCY_MS = 2*60*1000; // 2 minutes
    private static final long FIRST_SEND_DELAY_MS = 3000;
    /**
     * 256 * 1024 = 262144 bytes, passed to selectEvents as the size cap for one upload batch.
     */
    private static final long MAX_BYTES_EVENTS_REQUEST = 256*1024;

    /**
     * Null while timers are stopped; startTimers and stopTimers switch it between a live Timer and
     * null.
     */
    private Timer _timer;
    /**
     * Set to null by ShutdownTask after close, so the tasks below check it or catch the failure.
     */
    private LocalStorage _storage;
    private MOCA.LibContext _context;

    /**
     * Uses the same class lock as shutdown and ShutdownTask, so creating and clearing the
     * singleton cannot interleave; the context argument is used only when the instance is created
     * and is ignored on later calls.
     */
    public static StorageManager getOrCreateInstance(MOCA.LibContext context) {
        synchronized (StorageManager.class) {
            if (TheStorage == null) {
                TheStorage = new StorageManager(context);
            }
            return TheStorage;
        }
    }

    /**
     * Unsynchronized read; returns null before the first getOrCreateInstance or after shutdown has
     * started.
     */
    public static StorageManager getInstance() {
        return TheStorage;
    }

    private StorageManager(MOCA.LibContext context) {
        _context = context;
        _storage = new LocalStorage(context.getApplication(), context.getAppKey());
    }

    public void start() {
        startTimers();
    }

    public void stop() {
        stopTimers();
    }

    public void shutdown() {
        synchronized (StorageManager.class) {
            stopTimers();
            TheStorage = null;
            // The singleton is cleared before the storage closes, so a getOrCreateInstance call
            // made now builds a new manager while this one is still closing. AsyncTask.execute
            // runs tasks one at a time on its serial executor, so the close in onPostExecute
            // happens after the background steps of tasks queued earlier.
            new ShutdownTask().execute();
        }
    }

    public LocalStorage edit() {
        return _storage;
    }

    public boolean addEventAsync(Event e) {
        new AddEventAsyncTask().execute(e);
        // Returns true as soon as the task is queued; whether the event was stored is not
        // reported.
        return true;
    }

    public void uploadAsync() {
        processEventsAsync();
    }

    public Object getProperty(Dimension dim) {
        // Synchronous read from the global container, made on the calling thread.
        return _storage.getProperty(GLOBAL_CONTAINER, dim.getName());
    }

    public String getStringProperty(Dimension dim) {
        Object value = getProperty(dim);
        return (value != null) ? value.toString() : null;
    }

    public void setPropertyAsync(String container, Dimension dim, Object value) {
        setPropertyAsync(container, dim.getName(), value);
    }

    public void setPropertyAsync(String container, String propertyName, Object value) {
        // Arguments travel as Object varargs; their order (container, name, value) must match the
        // casts in SetPropertyAsyncTask.
        new SetPropertyAsyncTask().execute(container, propertyName, value);
    }

    public void setPropertiesAsync(String container, PropertyContainer properties) {
        new SetPropertiesAsyncTask().execute(container, properties);
    }

    public PropertyContainer loadProperties(String container) throws IOException {
        return _storage.loadProperties(container);
    }

    public Map<String,PropertyContainer> loadCollection(String collectionId) throws IOException {
        return _storage.loadCollection(collectionId);
    }

    public boolean upsertCollectionObjectAsync(String collectionId, String objectId, PropertyContainer pc) {
        new UpsertCollectionObjectAsyncTask().execute(collectionId, objectId, pc);
        return true;
    }

    public boolean removeCollectionObjectAsync(String collectionId, String objectId) {
        new RemoveCollectionObjectAsyncTask().execute(collectionId, objectId);
        return true;
    }

    void startTimers() {
        MLog.d("Start timers");
        // The null check keeps a second start call from scheduling a second timer.
        if (_timer == null) {
            _timer = new Timer();
            _timer.scheduleAtFixedRate(new DoRequestTimerTask(), FIRST_SEND_DELAY_MS, DO_REQUESTS_FREQUENCY_MS);
        }
    }

    void stopTimers() {
        MLog.d("Stop timers");
        if (_timer != null) {
            // Timer.cancel does not interrupt a run that is already in progress; that run finishes
            // first.
            _timer.cancel();
            _timer = null;
        }
    }

    void processEventsAsync() {
        // Submission is skipped entirely until the SDK reports that it is initialized.
        if (!MOCA.initialized()) {
            MLog.v("Ignoring submit events because MOCA SDK is not initialized");
        } else {
            MLog.v("processEventsAsync");
            new SubmitEventsAsyncTask().execute();
        }
    }

    // returns true if events were uploaded or there were none to upload, false otherwise
    private boolean submitEvents() {
        boolean submitted = false;
        // Locks the manager itself, so overlapping timer ticks and uploadAsync calls submit one
        // batch at a time; AddEventAsyncTask locks the storage object instead.
        synchronized (this) {
            MOCA.LibContext context = _context;
            // When the library is not Ready, has no connection or is shut down, no events are
            // touched and the method returns false.
            if (context != null && _storage != null && context.getState() == MOCA.LibContext.LibState.Ready && context.hasInternetConnection()) {
                // A null result means the selection failed and gives false; an empty list means
                // nothing is pending and gives true.
                List<Event> events = _storage.selectEvents(MAX_BYTES_EVENTS_REQUEST);
                if (events != null) {
                    if (events.size() == 0) {
                        MLog.d("There are no events to process");
                        submitted = true;
                    } else {
                        if (MLog.isVerboseEnabled()) {
                            MLog.v("Submit %d events", events.size());
                        }
                        try {
                            HTTPs.StatusCode stCode = Cloud.get().uploadEvents(events);
                            switch (stCode) {
                                case Success:
                                    // Success removes the uploaded batch from storage.
                                    _storage.dropEvents(events);
                                    MLog.d("Uploaded " + events.size() + " event(s)");
                                    submitted = true;
                                    break;
                                case ErrorAndRetry:
                                    // Clearing the processing flag puts the events back among
                                    // those that later selections can pick, so they are retried on
                                    // the next run.
                                    _storage.clearProcessingFlagForEvents(events);
                                    MLog.e("Send events failed due to server error. Will try later.");
                                    break;
                                case ErrorAndNoRetry:
                                    MLog.e("Send events failed due to client error. Dropping " + events.size() + " events");
                                    // A client error drops the batch too, but submitted stays
                                    // false.
                                    _storage.dropEvents(events);
                                    break;
                                default:
                                    // Any other status leaves the events as they are and returns
                                    // false.
                                    MLog.wtf("Unsupported MOCA status code " + stCode);
                                    break;
                            }
                        } catch (Exception e) {
                            MLog.e("execSubmitEvents failed. Will try later", e);
                            // Any exception, for example a network failure, releases the batch for
                            // a later retry in the same way as ErrorAndRetry.
                            _storage.clearProcessingFlagForEvents(events);
                        }
                    }
                }
            }
        }
        return submitted;
    }

    private class AddEventAsyncTask extends AsyncTask<Event, Integer, Boolean> {
        protected Boolean doInBackground(Event... events) {
            // Keeps a local reference because shutdown may set _storage to null at any time. The
            // field is checked again inside the lock, because ShutdownTask nulls it while holding
            // this same lock.
            LocalStorage storage = _storage;
            if (storage == null) {
                return false;
            }
            synchronized (storage) {
                return _storage != null && storage.addEvents(events);
            }
        }
    }

    private class SetPropertiesAsyncTask extends AsyncTask<Object, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Object... args) {
            // Result has three values: true when stored, false when the write threw, and null when
            // storage was already closed.
            Boolean result = null;
            String container = (String)args[0];
            PropertyContainer pc = (PropertyContainer)args[1];
            try {
                if (_storage == null) {
                    result = null;
                } else {
                    _storage.setProperties(container, pc);
                    result = true;
                }
            } catch (Exception e) {
                MLog.wtf("setProperties task failed", e);
                result = false;
            }
            return result;
        }
    }

    private class SetPropertyAsyncTask extends AsyncTask<Object, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Object... args) {
            Boolean result = null;
            String container = (String)args[0];
            String propertyName = (String)args[1];
            Object value = args[2];
            try {
                // There is no null check here; if storage is already closed, the resulting
                // exception is caught below and the task returns false.
                _storage.setProperty(container, propertyName, value);
                result = true;
            } catch (Exception e) {
                MLog.wtf("setProperty ('" + container + "','" + propertyName + "',  ?) task failed", e);
                result = false;
            }
            return result;
        }
    }

    private class ShutdownTask extends AsyncTask<Object, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Object... args) {
            // The background step has no work; it only orders the close after tasks queued before
            // it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after the background step finishes, and closes the storage
            // under its lock so that it cannot overlap an AddEventAsyncTask write.
            if (_storage != null) {
                synchronized (_storage) {
                    _storage.close();
                    _storage = null;
                    _context = null;
                    synchronized (StorageManager.class) {
                        // Clears the singleton only if it still points to this manager, so a
                        // manager created after shutdown is kept.
                        if (TheStorage == StorageManager.this) {
                            TheStorage = null;
                        }
                    }
                }
            }
        }
    }

    private class UpsertCollectionObjectAsyncTask extends AsyncTask<Object, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Object... args) {
            Boolean result = null;
            String collectionId = (String)args[0];
            String objectId = (String)args[1];
            PropertyContainer pc = (PropertyContainer)args[2];
            try {
                // Returns LocalStorage's own result, or false when the call throws.
                result = _storage.upsertCollectionObject(collectionId, objectId, pc);
            } catch (Exception e) {
                MLog.wtf("upsertCollectionObject ('" + collectionId + "','" + objectId + "',  ?) task failed", e);
                result = false;
            }
            return result;
        }
    }

    private class RemoveCollectionObjectAsyncTask extends AsyncTask<Object, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Object... args) {
            Boolean result = null;
            String collectionId = (String)args[0];
            String objectId = (String)args[1];
            try {
                result = _storage.removeCollectionObject(collectionId, objectId);
            } catch (Exception e) {
                MLog.wtf("removeCollectionObject ('" + collectionId + "','" + objectId + "',  ?) task failed", e);
                result = false;
            }
            return result;
        }
    }

    private class SubmitEventsAsyncTask extends AsyncTask<Object, Integer, Boolean> {
        protected Boolean doInBackground(Object... args) {
            return submitEvents();
        }
    }

    private class DoRequestTimerTask extends TimerTask {
        @Override
        public void run() {
            // Exceptions are caught here because an exception escaping TimerTask.run would stop
            // the Timer thread and cancel every later run.
            try { safeRun(); } catch (Exception e) { MLog.e("Timer task failed", e); }
        }

        private void safeRun() {
            // Does nothing unless the library is Ready; otherwise it records the "active" auto
            // event first and then queues a submission.
            if (_context.getState() == MOCA.LibContext.LibState.Ready) {
                // Auto event: active
                EventTracker tracker = _context.getTracker();
                if (tracker != null) {
                    tracker.trackActive();
                }
                processEventsAsync();
            }
        }
    }
}
