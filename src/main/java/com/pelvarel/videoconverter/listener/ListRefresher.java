package com.pelvarel.videoconverter.listener;

/**
 * Told to reload a list after one of its rows was removed.
 */
public interface ListRefresher {
    void refresh();
}
