package net.fenvaro.phonecallrecorder.control;

import net.fenvaro.phonecallrecorder.data.RecordedEntry;

/**
 * What the playback dialog asks of its host: the player, and changes to the recording shown.
 */
public interface RecordedItemController {
	void play();

	void pause();

	void stop();

	void seekTo(int msec);

	void closePlaybackDialog();

	void favorite(long id, boolean checked);

	void changeItemName(long id, String name);

	void deleteItem(RecordedEntry entry);
}
