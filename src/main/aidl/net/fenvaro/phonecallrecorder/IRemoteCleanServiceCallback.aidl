package net.fenvaro.phonecallrecorder;

/** Told by CleanAllService when a clean begins (with the count), advances and finishes. */
interface IRemoteCleanServiceCallback {
    void onBeginClean(int count);
    void onProgressUpdate(int progress);
    void onFinishClean();
}
