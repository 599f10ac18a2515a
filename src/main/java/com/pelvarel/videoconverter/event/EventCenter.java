/*
 * Keeps a list of listeners for each integer event type and delivers each sent event to them on
 * the main thread. register and unregister are synchronized and keep copy-on-write lists, so send
 * reads without locking and a listener may unregister itself during delivery.
 */
package com.pelvarel.videoconverter.event;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes events by type between screens. Listeners are called on the main thread: at once when
 * the event is sent there, otherwise through its queue.
 */
public class EventCenter {
    private static EventCenter instance;

    private final Map<Integer, List<EventListener>> listeners =
            new ConcurrentHashMap<Integer, List<EventListener>>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized EventCenter getInstance() {
        if (instance == null) {
            instance = new EventCenter();
        }
        return instance;
    }

    public synchronized void register(int type, EventListener listener) {
        List<EventListener> list = listeners.get(type);
        if (list == null) {
            list = new CopyOnWriteArrayList<EventListener>();
            listeners.put(type, list);
        }
        // A listener registered twice for one type is still called once per event.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /** A listener that is not registered for the type is ignored. */
    public synchronized void unregister(int type, EventListener listener) {
        List<EventListener> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void send(int type, Object data) {
        final List<EventListener> list = listeners.get(type);
        // An event whose type has no listener list is dropped, not kept for later listeners.
        if (list == null) {
            return;
        }
        final EventMessage message = new EventMessage(type, data);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(list, message);
        } else {
            // The list object is captured, not its contents, so listeners added before the posted
            // delivery runs also receive the event.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(list, message);
                }
            });
        }
    }

    private static void deliver(List<EventListener> list, EventMessage message) {
        for (EventListener listener : list) {
            listener.onMessage(message);
        }
    }
}
