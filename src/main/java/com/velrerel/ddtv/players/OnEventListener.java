package com.velrerel.ddtv.players;

public interface OnEventListener {

    /**
     * Prepare player (load resources)
     */
    void onPrepare();

    /**
     * Playback has started
     */
    void onStart();

    /**
     * Playback has finished
     */
    void onFinished();

    /**
     * Event from player
     */
    void onEvent(AbstractPlayer player, String event, Object... args);
}
