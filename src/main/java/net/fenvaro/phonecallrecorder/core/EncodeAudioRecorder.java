package net.fenvaro.phonecallrecorder.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Records in the format that the suffix of the file given to prepare names: for ".3gp", AMR-NB in
 * 3GPP through MediaRecorder; otherwise mono 16-bit PCM from AudioRecord on a thread of its own,
 * encoded to MP3 frames. One recording at a time.
 */
public class EncodeAudioRecorder {

	private static final String LOG_TAG = "EncodeAudioRecorder";

	private static final int SAMPLE_RATE = 8000;
	private static final int BIT_RATE = 32;

	private static EncodeAudioRecorder instance;

	private MediaRecorder mMediaRecorder;
	private AudioRecord mAudioRecord;
	private LameEncoder mEncoder;
	private FileOutputStream mOutput;
	private Thread mEncodeThread;
	private volatile boolean mRecording;

	public static synchronized EncodeAudioRecorder getInstance() {
		if (instance == null) {
			instance = new EncodeAudioRecorder();
		}
		return instance;
	}

	/**
	 * Sets up the audio source, the encoder and the output file. Returns false, with everything
	 * released, when the source cannot be initialized or the file cannot be opened.
	 */
	public synchronized boolean prepare(File file) {
		insureRelease();
		if (file.getName().endsWith(".3gp")) {
			try {
				mMediaRecorder = new MediaRecorder();
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mMediaRecorder.setOutputFile(file.getAbsolutePath());
				mMediaRecorder.prepare();
				return true;
			} catch (IOException | RuntimeException e) {
				Log.w(LOG_TAG, "prepare failed", e);
				insureRelease();
				return false;
			}
		}
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		try {
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096));
			if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				Log.w(LOG_TAG, "prepare: audio source not initialized");
				insureRelease();
				return false;
			}
			mOutput = new FileOutputStream(file);
		} catch (IOException | RuntimeException e) {
			Log.w(LOG_TAG, "prepare failed", e);
			insureRelease();
			return false;
		}
		mEncoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
				BIT_RATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		return true;
	}

	public synchronized void start() {
		if (mMediaRecorder != null) {
			mMediaRecorder.start();
			return;
		}
		mAudioRecord.startRecording();
		mRecording = true;
		final AudioRecord audioRecord = mAudioRecord;
		final LameEncoder encoder = mEncoder;
		final FileOutputStream output = mOutput;
		mEncodeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] pcm = new byte[encoder.getPCMBufferSize()];
				byte[] mp3 = new byte[encoder.getMP3BufferSize()];
				try {
					while (mRecording) {
						int read = audioRecord.read(pcm, 0, pcm.length);
						if (read > 0) {
							output.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
						}
					}
					output.write(mp3, 0, encoder.encodeFinish(mp3));
				} catch (IOException e) {
					Log.w(LOG_TAG, "writing the recording failed", e);
				}
			}
		}, "EncodeAudioRecorder");
		mEncodeThread.start();
	}

	/**
	 * Stops recording: MediaRecorder finishes its file; or reading stops, the encoder writes its
	 * last frames, and the file is closed.
	 */
	public synchronized void stop() {
		insureRelease();
	}

	/**
	 * Releases whatever is held, whether or not a recording runs; safe to call at any time.
	 */
	public synchronized void insureRelease() {
		mRecording = false;
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				Log.w(LOG_TAG, "stopping the recording failed", e);
			}
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		if (mEncodeThread != null) {
			try {
				mEncodeThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mEncodeThread = null;
		}
		if (mAudioRecord != null) {
			if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				mAudioRecord.stop();
			}
			mAudioRecord.release();
			mAudioRecord = null;
		}
		if (mEncoder != null) {
			mEncoder.close();
			mEncoder = null;
		}
		if (mOutput != null) {
			try {
				mOutput.close();
			} catch (IOException e) {
				Log.w(LOG_TAG, "closing the recording failed", e);
			}
			mOutput = null;
		}
	}
}
