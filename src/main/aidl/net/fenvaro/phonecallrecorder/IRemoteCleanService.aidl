package net.fenvaro.phonecallrecorder;

import net.fenvaro.phonecallrecorder.IRemoteCleanServiceCallback;

/** Binder of CleanAllService: sets the clean cycle, cleans at once, and takes progress callbacks. */
interface IRemoteCleanService {
    void setCleanCycle(String days);
    void doCleanAllEvent();
    void registerCleanServiceCallback(IRemoteCleanServiceCallback cb);
    void unRegisterCleanServiceCallback(IRemoteCleanServiceCallback cb);
}
