package com.zaltatro.ui.uiHelpers;

/**
 * This interface represents a value listener.
 */
public interface ValueListener {

    /**
     * Gets the value at the given index.
     *
     * @return the value
     */
    int getItemAt(int index);

    /**
     * Implementations define what reset does compared with clear.
     */
    void reset();

    void clear();

    boolean isReady();

    void setCurrentIndex(int index);

    int getCurrentIndex();

    void setLimit(int limit);
}
