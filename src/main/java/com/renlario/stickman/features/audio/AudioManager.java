/*
 * Wraps the BASS library as a lazily created singleton that records voice into, and plays it back
 * from, the buffer of an AudioData, or plays a music file named by it. A recording or playback is
 * active while mRecChan or mPlaybackChan is nonzero, and the stop methods reset the handle to
 * zero. startAtTime is the entry point: it stops the active channel, then picks recording, voice
 * playback or music playback by the data's mode. Voice buffers begin with a 44-byte WAV header, so
 * time offsets are turned into bytes and then shifted past that header.
 */
package com.renlario.stickman.features.audio;

import android.util.Log;
import android.widget.Toast;

import com.renlario.stickman.StickmanApp;
import com.google.inject.internal.Preconditions;
import com.un4seen.bass.BASS;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioManager {

	static final int LOW_RATE = 22050;
	static final int NORMAL_RATE = 44100;

	private static int sSupportedRate;
    private String TAG = "AudioManager";
    private static AudioManager sInstance;

	// only one of them goes live ;)
	private int mRecChan;
	private int mPlaybackChan;

	private AudioManager() {
		// Tries 22050 Hz first and falls back to 44100 Hz. If both fail, sSupportedRate stays 0
		// and recording init is skipped.
		if (BASS.BASS_Init(-1, LOW_RATE, 0)) {
			Log.i(TAG, "using " + (sSupportedRate = LOW_RATE));
		} else if (BASS.BASS_Init(-1, NORMAL_RATE, 0)) {
			Log.i(TAG, "using " + (sSupportedRate = NORMAL_RATE));
		} else {
			Log.e(TAG, "Can't initialize audio device");
			return;
		}
		if (!BASS.BASS_RecordInit(-1)) {
			error("Can't initialize recording device");
		}
	}

    public static synchronized AudioManager getInstance(){
        if(sInstance == null){
            sInstance = new AudioManager();
        }
        return sInstance;
    }

	/**
	 * The rate comes from sSupportedRate, which is 0 until getInstance has initialised the device.
	 */
	public static AudioData createAudioData() {
		AudioData audioData = new AudioData();
		audioData.mRate = sSupportedRate;
		return audioData;
	}

	private void error(String msg) {
		Toast.makeText(StickmanApp.sInstance, msg, Toast.LENGTH_LONG).show();
	}

	public void stopRecording() {
		BASS.BASS_ChannelStop(mRecChan);
		mRecChan = 0;
	}

	public void stopPlaying() {
		BASS.BASS_ChannelStop(mPlaybackChan);
		mPlaybackChan = 0;
	}

	/**
	 * Stops the recording channel when one is set, otherwise the playback channel.
	 */
	public void stopAll() {
		if (mRecChan != 0) {
			stopRecording();
		} else if (mPlaybackChan != 0) {
			stopPlaying();
		}
	}

	public boolean isPlayingOrRecording() {
		return mRecChan != 0 || mPlaybackChan != 0;
	}

	private void startRecording(final AudioData recordedData, long startOffset) {

		if (mRecChan == 0) {
			// BASS calls this for each captured chunk and appends it to the data's buffer, so the
			// buffer must already be allocated.
			mRecChan = BASS.BASS_RecordStart(recordedData.mRate, 1, 0, (handle, buff, length, user) -> {
				// Returning false ends the recording. For example, with capacity 1000 and position
				// 900, a 100-byte chunk gives 1001 > 1000, so it stops before overflowing.
				if (recordedData.mRecBuf.position() + buff.capacity() + 1 > recordedData.mRecBuf.capacity()) {
					return false;
				}
				recordedData.mRecBuf.put(buff);
				return true;
			}, 0);

			if (mRecChan == 0) {
				error("Couldn't start recording");
				return;
			}
		}
		// skip the WAV header and move to the requested offset
		recordedData.mRecBuf.position((int) BASS.BASS_ChannelSeconds2Bytes(mRecChan,(double) startOffset / 1000) + AudioData.WAV_HEADER_LENGTH);
	}

    private void startPlayVoice(final AudioData recordedData, long startOffset){
        if ( mPlaybackChan == 0) {
            recordedData.mRecBuf.position(0);
            // The whole buffer, header included, is passed as an in-memory file. After
            // initRecordBuffer the limit equals the capacity.
            mPlaybackChan = BASS.BASS_StreamCreateFile(recordedData.mRecBuf, 0, recordedData.mRecBuf.limit(), 0);
            if (mPlaybackChan == 0) {
                error("Couldn't start playing");
                return;
            }
            BASS.BASS_ChannelPlay(mPlaybackChan, true);
            BASS.BASS_ChannelSetPosition(mPlaybackChan, (int) BASS.BASS_ChannelSeconds2Bytes(mPlaybackChan, (double) startOffset / 1000) + AudioData.WAV_HEADER_LENGTH, 0);
        }
    }

	private void startPlayMusic(long offset, AudioData audioData){
		if (mPlaybackChan == 0) {
			mPlaybackChan = BASS.BASS_StreamCreateFile(audioData.mMusicPath, 0, 0, 0);
			if (mPlaybackChan == 0) {
				error("Couldn't start playing");
				return;
			}

			BASS.BASS_ChannelPlay(mPlaybackChan, true);
			long position = BASS.BASS_ChannelSeconds2Bytes(mPlaybackChan, (double) offset / 1000);
			BASS.BASS_ChannelSetPosition(mPlaybackChan, position, 0);
		}
	}

	public String saveVoice(final AudioData recordedData, File path) {

        // The file name carries the current time in milliseconds so that repeated saves get
        // distinct names. The method returns null if any IOException occurs.
        File voiceFile = new File(path, "voice" + System.currentTimeMillis() + ".wav");
        try {
            voiceFile.createNewFile();
            FileChannel wavChan = new FileOutputStream(voiceFile).getChannel();

            // Rewinds so the full buffer up to its limit, header included, is written. The header
            // sizes were set from the capacity at allocation.
            recordedData.mRecBuf.position(0);
            wavChan.position(0);
            wavChan.write(recordedData.mRecBuf);
            wavChan.close();
            return voiceFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delegates to the overload below, which stops the record channel again.
     */
    public void writeAudioBuffer(AudioData voice, OutputStream outputStream) throws IOException {
        BASS.BASS_ChannelStop(mRecChan);
        writeAudioBuffer(outputStream, voice);
    }

	public void writeAudioBuffer(OutputStream outputStream, AudioData recordedData) throws IOException {
        // Recording is stopped first so the callback cannot append while the buffer is being read.
        BASS.BASS_ChannelStop(mRecChan);
        recordedData.mRecBuf.position(0);
        Channels.newChannel(outputStream).write(recordedData.mRecBuf);
        Log.e(TAG, "writing buffer: " + recordedData.mRecBuf.capacity());
    }

    @Deprecated
	public void writeMusic(AudioData voice, OutputStream outputStream) throws IOException {
        writeMusic(outputStream, voice);
    }

	public void writeMusic(OutputStream outputStream, AudioData recordedData) throws IOException {
        FileInputStream inputStream = new FileInputStream(recordedData.mMusicPath);
        IOUtils.copyLarge(inputStream, outputStream);
    }

	/**
	 * The archive entry already holds a header, so the buffer is sized exactly to the entry with
	 * no extra header space. The put at position 0 overwrites the header that initRecordBuffer
	 * wrote. Position ends just after the header.
	 */
	public void loadRecordedVoice(AudioData recordedData, String buf, String fileName) throws IOException {
        setModeVoice(recordedData, true, 0);
        final ByteArrayOutputStream baos = ZipUtils.fetchFileAsByteArray(buf, fileName);
        recordedData.initRecordBuffer(baos.size(), true);
        recordedData.mRecBuf.position(0);
        recordedData.mRecBuf.put(baos.toByteArray());
        recordedData.mRecBuf.position(AudioData.WAV_HEADER_LENGTH);
    }

	public void startAtTime(final AudioData recordedData, long startOffset, boolean record) {
        stopAll();
        switch (recordedData.mMode) {
            case VOICE:
                // The record flag only matters in voice mode. MUSIC falls through to the break,
                // and NO does nothing beyond the earlier stop.
                if (record) {
                    startRecording(recordedData, startOffset);
                } else {
                    startPlayVoice(recordedData, startOffset);
                }
                break;

            case MUSIC:
                startPlayMusic(startOffset, recordedData);
            case NO:
            default:
                break;
        }

    }

	public boolean hasVoiceRecorded(AudioData recordedData) {
        return recordedData.isVoice() && recordedData.isValid();
	}

	public boolean hasNothing(AudioData recordedData) {
        return recordedData.isEmpty();
	}

	/**
	 * True whenever a path is set, whatever the mode and whether or not the file exists.
	 */
	public boolean hasMusicSelected(AudioData recordedData) {
        return recordedData.mMusicPath != null;
	}

	/**
	 * The music is unpacked into StickmanApp.MUSIC before setModeMusic checks that the file
	 * exists.
	 */
	public void loadMusicFromArchive(String path, String musicName, AudioData recordedData) throws IOException {
        ZipUtils.unpack(path, musicName, StickmanApp.MUSIC);
        setModeMusic(recordedData, StickmanApp.MUSIC + "/" + musicName);
    }

    public void setModeVoice(AudioData recordedData, boolean allocateBuf, long time) {
        Preconditions.checkState(true, "voice recording is turned off");
        recordedData.mMusicPath = null;
        recordedData.mMode = AudioData.MODE.VOICE;
        // A buffer is allocated only when requested with a positive time. Otherwise any existing
        // mRecBuf is kept.
        if (allocateBuf && time > 0) {
            recordedData.initRecordBuffer(time);
        }
    }

    public void setModeMusic(AudioData recordedData, String path) {
        Preconditions.checkNotNull(recordedData);
        Preconditions.checkState(new File(path).exists(), "path is either null or doesn't exists");
        recordedData.mMusicPath = path;
        recordedData.mRecBuf = null;
        recordedData.mMode = AudioData.MODE.MUSIC;
    }

    public void setModeNoAudio(AudioData recordedData) {
        // Active audio is stopped before the data is cleared.
        stopAll();
        recordedData.mMusicPath = null;
        recordedData.mRecBuf = null;
        recordedData.mMode = AudioData.MODE.NO;
    }

	public static String ensureEmbeddedSong(String name) throws IOException {
        File musicFile = new File(StickmanApp.MUSIC, name + ".ogg");
        // The asset is copied only the first time. Later calls return the existing file's path.
        if (!musicFile.exists()) {
            musicFile.createNewFile();
            try (InputStream in = StickmanApp.sInstance.getAssets().open("music/" + name + ".ogg");
                 FileOutputStream out = new FileOutputStream(musicFile)) {
                IOUtils.copy(in, out);
            }
        }
        return musicFile.getAbsolutePath();
    }

	public static String getMusicFullPath(AudioData recordedData) {
        return recordedData.mMusicPath;
	}

	public static String getMusicFormat(AudioData recordedData) {
        if(recordedData.mMode == AudioData.MODE.MUSIC && recordedData.isValid()) {
            // Captures the final extension including its dot: "/m/song.ogg" gives ".ogg", while
            // "/m/song" and "a.b/c" give "".
            Matcher matcher = Pattern.compile("(\\.[^./]+)$").matcher(recordedData.mMusicPath);
            return matcher.find() ? matcher.group(1) : "";
        }
        return "";
	}

	public void destroy() {
		// Frees the recording device, then the output device.
		BASS.BASS_RecordFree();
		BASS.BASS_Free();
	}

}
