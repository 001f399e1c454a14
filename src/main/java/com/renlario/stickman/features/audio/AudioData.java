package com.renlario.stickman.features.audio;

import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioData {

	public static final int WAV_HEADER_LENGTH = 44;
	private String TAG = "stickman." + getClass().getName();
        public MODE mMode = MODE.NO;
	public int mRate = 44100;
	public ByteBuffer mRecBuf;
	public String mMusicPath;

    public AudioData thriftyClone() {
        AudioData clone = new AudioData();
        clone.mMode = mMode;
        clone.mRate = mRate;
        clone.mRecBuf = mRecBuf;
        clone.mMusicPath = mMusicPath;
        return clone;
    }

    public enum MODE {
		NO, MUSIC, VOICE;

	}

	public AudioData copy() {
        AudioData copy = new AudioData();
        copy.mMode = mMode;
        if(copy.isVoice()) {
            copy.mRecBuf = deepCopy(mRecBuf, null);
        } else if(copy.isMusic()) {
            copy.mMusicPath = mMusicPath;
        }
        return copy;
    }

	private ByteBuffer deepCopy(ByteBuffer source, ByteBuffer target) {
		source.rewind();
		int pos = source.position();
		int limit = source.limit();
		if (target == null)
			target = ByteBuffer.allocate(source.remaining());
		target.put(source);
		target.flip();
		source.position(pos);
		source.limit(limit);
		return target;
	}

    @Override
    public String toString() {
        String description = "";
        if(mMode == MODE.VOICE) {
            String buffer = mRecBuf == null? "null" : mRecBuf.capacity() + "";
            description = "voice, buf len: " + buffer;
        } else if(mMode == MODE.MUSIC) {
            description = "music, path " + mMusicPath;
        }

        return description;
    }

    public boolean isValid() {
        if(mMode == MODE.VOICE) {
            return mRecBuf != null && mRecBuf.capacity() > 0;
        } else if(mMode == MODE.MUSIC) {
            return mMusicPath != null && new File(mMusicPath).exists();
        }
        return true;
    }

    /**
     * This method allocates recording buffer to store raw stream. In case, duration of the audio is provided, it's better to
     * allocate the full size needed to store that stream without any dynamic reallocation.
     * @param duration -- duration of audio (or the maximum needed length)
     */
    void initRecordBuffer(long duration) {
        Log.d(TAG, "Allocated audio buffer for " + duration + " msec");
        int len = (int) (duration / (float) 1000 * mRate * 16 * 1 / 8.f);
        initRecordBuffer(len + 1, false);
    }

    void initRecordBuffer(int rawBufferCapacity, boolean avoidHeaderAllocation) {
        Log.d(TAG, "Allocated " + rawBufferCapacity + " for audio buffer");
        mRecBuf = ByteBuffer.allocateDirect(rawBufferCapacity + (avoidHeaderAllocation? 0: WAV_HEADER_LENGTH));
        mRecBuf.order(ByteOrder.LITTLE_ENDIAN);
        mRecBuf.position(0);
        mRecBuf.put(new byte[]{'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0});
        mRecBuf.putShort((short) 1); // PCM format
        mRecBuf.putShort((short) 1); // mono
        mRecBuf.putInt(mRate); // sampleRate
        mRecBuf.putInt(mRate * 2); // byte rate
        mRecBuf.putShort((short) 2); // channels * bps / 8
        mRecBuf.putShort((short) 16); // bps

        mRecBuf.put(new byte[]{'d', 'a', 't', 'a', 0, 0, 0, 0});
        mRecBuf.putInt(4, mRecBuf.capacity() - 8);// rest of the file
        mRecBuf.putInt(40, mRecBuf.capacity() - WAV_HEADER_LENGTH); // size of data chunk

        // now we're ready to fill the rest with real pcm data
        mRecBuf.position(0);
    }

	public boolean isEmpty() {
        return mMode == MODE.NO;
	}

	public boolean isVoice() {
		return mMode == MODE.VOICE;
	}

	public boolean isMusic() {
		return mMode == MODE.MUSIC;
	}
}
