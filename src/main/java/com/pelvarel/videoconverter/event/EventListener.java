package com.pelvarel.videoconverter.event;

/**
 * Receives the events it was registered for, on the main thread.
 */
public interface EventListener {
    void onMessage(EventMessage message);
}
