package net.fenvaro.phonecallrecorder;

/**
 * Shared debug switch and log tag prefix; DEBUG is a compile-time constant.
 */
public class AppDebug {

    /**
     * Control switch of whether to print out debugging information.
     */
    public static final boolean DEBUG = true; 

    /**
     * Debugging header
     */
    public static final String DEBUG_TAG_HEADER = "FENVARO_LOG_";

}
