package net.fenvaro.phonecallrecorder;

/** Playback callback that the recording sections hand out; no method is called on it. */
interface IRemotePlaybackServiceCallback {
}
