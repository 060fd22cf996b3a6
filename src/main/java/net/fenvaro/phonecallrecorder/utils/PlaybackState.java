/*
 * Integer codes for playback states, from IDLE = 1 through STOPPED = 7; the abstract class only
 * holds these constants.
 */
package net.fenvaro.phonecallrecorder.utils;

/**
 *  播放状态
 */
public abstract class PlaybackState {
    public static final int IDLE = 1;
    public static final int INITED = 2;
    public static final int PREPARING = 3;
    public static final int PREPARED = 4;
    public static final int STARTED = 5;
    public static final int PAUSED = 6;
    public static final int STOPPED = 7;
}
