/*
 * Bridges named events between in-process Java listeners and a native library reached through JNI.
 * Each submitForResponse first delivers the event synchronously to matching listeners on the
 * caller's thread. It then queues the native submission on one background thread, so native calls
 * run one at a time in submission order. Native code can push events in through submitToJava,
 * which reaches only the Java listeners. The listener list is the shared state and is guarded by
 * synchronizing on the list itself.
 */
package com.prinevia.zdeviceevents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton JNI wrapper around the native device events support.
 */
public class ZDeviceEvents implements EventSubmitter {
    //region JNI
    private native boolean registerJava();

    private native boolean deregisterJava();

    private native boolean submitFromJava(String name, String data);

    /**
     * Hands the callback to native code, which receives it alongside the event name and data.
     */
    private native boolean submitFromJavaForResponse(String name, String data, ZDeviceEventsCallback callback);
    //endregion

    //region Private fields
    private static final String TAG = "ZDeviceEvents";
    /**
     * Typed as the interface, so getInstance may return a substitute installed by setInstance
     * rather than a ZDeviceEvents.
     */
    private static EventSubmitter singleton = null;
    /**
     * An entry whose eventName is null receives every event; see submitLocal.
     */
    private final List<ListenerEntry> deviceEventListeners = new ArrayList<>();

    /**
     * A single worker thread keeps native submissions ordered and off the caller's thread.
     */
    private final ExecutorService jniThreads = Executors.newSingleThreadExecutor();
    //endregion

    //region Internal methods
    /**
     * Called by JNI to submit a job from native to the Java level.
     */
    private String submitToJava(String eventName, String data) {
        // A one-element array lets the lambda write a value, since lambdas may only capture
        // effectively final locals. The method returns whatever the last responding listener
        // passed to its callback before submitLocal finished, or null if none responded
        // synchronously. Null data is replaced with an empty JSON object.
        final String[] result = new String[1];
        // note: submitLocal is called directly, instead of calling submitForResponse since
        //       a response MUST be received in order to return
        submitLocal(eventName,data==null?"{}":data,response->storeResult(result,response));
        return result[0];
    }

    private static void storeResult(String[] result, String value) {
        result[0] = value;
    }

    private static void discard(String ignore){}


    /**
     * Duplicates are not checked: a listener added twice receives each event twice.
     */
    private void add(String eventName, DeviceEventListener listener) {
        synchronized (this.deviceEventListeners) {
            this.deviceEventListeners.add(new ListenerEntry(eventName, listener));
        }
    }

    private void remove(DeviceEventListener listener) {
        synchronized (this.deviceEventListeners) {
            Iterator<ListenerEntry> iterator = this.deviceEventListeners.iterator();
            while (iterator.hasNext()) {
                ListenerEntry l = iterator.next();

                String existingLabel = "listener1:"+l.listener;
                String givenLabel = "listener2:"+listener;
                // Removes every entry holding this listener, whatever event name it was registered
                // under.
                if (l.listener.equals(listener)) {
                    iterator.remove();
                }
            }
        }
    }
    //endregion

    private ZDeviceEvents() {
        // Load whichever native library is available; either may be missing.
        try {
            System.loadLibrary("zcloud");
        } catch (Error exception) { }
        try {
            System.loadLibrary("dd-sdk-lib");
        } catch (Error exception) { }
        // Runs after both load attempts, so native code can route events back to this instance.
        registerJava();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // The singleton is held statically, so this only runs for an instance that setInstance has
        // replaced and that is no longer referenced.
        deregisterJava();
    }

    //region EventSubmitter
    @Override
    public void submit(String name) {
        submit(name, "{}");
    }

    @Override
    public void submit(String name, String data) {
        // discard is a non-null callback, so plain submissions always take the
        // submitNativeForResponse path.
        submitForResponse(name, data, ZDeviceEvents::discard);
    }
    //endregion

    public void submitForResponse(String name, String data, ZDeviceEventsCallback callback) {
        submitLocal(name, data, callback);
        // A null callback sends a fire-and-forget native submission; local listeners still receive
        // the null callback.
        if (callback==null) jniThreads.submit(() -> submitNative(name, data));
        else jniThreads.submit(() -> submitNativeForResponse(name, data, callback));
    }

    private Boolean submitNative(String name, String data) {
        return submitFromJava(name, data);
    }

    private Boolean submitNativeForResponse(String name, String data, ZDeviceEventsCallback callback) {
        return submitFromJavaForResponse(name, data, callback);
    }

    private void submitLocal(String name, String data, ZDeviceEventsCallback callback) {
        synchronized (this.deviceEventListeners) {
            // The loop runs over a copy while holding a reentrant lock. A listener that calls
            // listen or unlisten on the same thread therefore changes the real list without a
            // ConcurrentModificationException.
            for (ListenerEntry entry : new ArrayList<>(deviceEventListeners)) {
                // Names must match exactly: an entry for a is skipped for a.b.
                if (((entry.eventName != null) && !entry.eventName.equals(name))) {
                    continue;
                }

                if (entry.listener != null) {
                    entry.listener.onEvent(name, data, callback);
                }
            }
        }
    }

    /**
     * Returns the single instance, creating it on first use.
     **/
    public static EventSubmitter getInstance() {
        // Locking on the class ensures concurrent first calls construct only one instance, and
        // with it load the libraries and call registerJava only once.
        synchronized(ZDeviceEvents.class) {
            if (ZDeviceEvents.singleton == null) {
                ZDeviceEvents.singleton = new ZDeviceEvents();
            }

            return ZDeviceEvents.singleton;
        }
    }

    /**
     * Sets a specific instance for this object to use.
     **/
    public static void setInstance(EventSubmitter instance) {
        synchronized (ZDeviceEvents.class) {
            ZDeviceEvents.singleton = instance;
        }
    }

    //region ZDeviceEvents methods
    public void listenAll(DeviceEventListener listener) {
        // A null event name marks the entry as matching all events.
        this.add(null, listener);
    }

    public void listen(String eventName, DeviceEventListener listener) {
        this.add(eventName, listener);
    }

    public void unlisten(DeviceEventListener listener) {
        this.remove(listener);
    }
    //endregion
}
