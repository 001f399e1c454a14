// Stand-in for com.un4seen.bass.BASS (the Java binding of the native BASS audio library, which
// needs libbass and a sound device); written from its caller features/audio/AudioManager.
package com.un4seen.bass;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A pure-Java audio "device" with no sound. It keeps the state a real device would: initialised
 * or not, the open channels with their sample format, length and byte position, playing or
 * stopped. Nothing is heard and a recording channel delivers no data.
 *
 * <p>Streams read their format from the data: WAV (RIFF, PCM), Ogg Vorbis and MPEG audio
 * (MP3) headers are understood; anything else is refused (handle 0) as the library would refuse an
 * unknown format. Byte positions and lengths are in decoded PCM bytes (16 bits per sample for
 * Ogg and MP3, the WAV's own sample size for WAV), so seconds and bytes convert with the
 * stream's own rate and channel count.
 */
public class BASS {

    /** Receives recorded sample data; returning false stops the recording. */
    public interface RECORDPROC {
        boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user);
    }

    /** Position mode: bytes. The only mode the stand-in knows. */
    private static final int POS_BYTE = 0;
    /** How much of a stream's start (and end) is read to learn its format. */
    private static final int HEAD_BYTES = 64 * 1024;

    private static final class Channel {
        final boolean record;
        final int freq;
        final int chans;
        final int bytesPerSample;
        /** Decoded length in bytes, or -1 when not known. */
        final long length;
        long position;
        boolean playing;
        RECORDPROC proc;
        Object user;

        Channel(boolean record, int freq, int chans, int bytesPerSample, long length) {
            this.record = record;
            this.freq = freq;
            this.chans = chans;
            this.bytesPerSample = bytesPerSample;
            this.length = length;
        }

        int blockAlign() {
            return chans * bytesPerSample;
        }

        long bytesPerSecond() {
            return (long) freq * blockAlign();
        }
    }

    /** Format found in a stream's header. */
    private static final class Format {
        int freq;
        int chans;
        int bytesPerSample = 2;
        long length = -1;
    }

    private static final Map<Integer, Channel> sChannels = new HashMap<>();
    private static int sNextHandle = 1;
    private static boolean sInit;
    private static boolean sRecordInit;

    private BASS() {
    }

    /** Opens the output "device". Always succeeds. */
    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        sInit = true;
        return true;
    }

    /** Closes the output device and frees its streams. */
    public static synchronized boolean BASS_Free() {
        if (!sInit) {
            return false;
        }
        removeChannels(false);
        sInit = false;
        return true;
    }

    /** Opens the recording "device". Always succeeds. */
    public static synchronized boolean BASS_RecordInit(int device) {
        sRecordInit = true;
        return true;
    }

    /** Closes the recording device and frees its recording channels. */
    public static synchronized boolean BASS_RecordFree() {
        if (!sRecordInit) {
            return false;
        }
        removeChannels(true);
        sRecordInit = false;
        return true;
    }

    /**
     * Starts a recording channel at freq Hz with chans 16-bit channels and returns its handle, or
     * 0 when the recording device is not open. The microphone is silent: the proc is kept but gets
     * no data.
     */
    public static synchronized int BASS_RecordStart(int freq, int chans, int flags, RECORDPROC proc, Object user) {
        if (!sRecordInit || freq <= 0 || chans <= 0) {
            return 0;
        }
        Channel channel = new Channel(true, freq, chans, 2, -1);
        channel.proc = proc;
        channel.user = user;
        channel.playing = true;
        return add(channel);
    }

    /**
     * Opens a stream over length bytes of memory from offset (0 = to the buffer's limit). The
     * buffer is read, not kept. Returns 0 when the device is not open or the format is unknown.
     */
    public static synchronized int BASS_StreamCreateFile(ByteBuffer mem, long offset, long length, int flags) {
        if (!sInit || mem == null || offset < 0 || offset > mem.limit()) {
            return 0;
        }
        long available = mem.limit() - offset;
        long size = length == 0 ? available : Math.min(length, available);
        ByteBuffer view = mem.duplicate();
        view.position((int) offset);
        view.limit((int) (offset + size));
        // The header is enough: the format and the length come from it (the tail for Ogg).
        byte[] head = new byte[(int) Math.min(size, HEAD_BYTES)];
        view.get(head);
        byte[] tail = new byte[(int) Math.min(size, HEAD_BYTES)];
        view.position((int) (offset + size - tail.length));
        view.get(tail);
        return createStream(head, size, tail);
    }

    /**
     * Opens a stream over a file from offset, length bytes (0 = to the end of the file). Returns
     * 0 when the device is not open, the file cannot be read or its format is unknown.
     */
    public static synchronized int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        if (!sInit || file == null) {
            return 0;
        }
        File f = new File(file);
        if (!f.isFile() || offset < 0 || offset > f.length()) {
            return 0;
        }
        long size = length == 0 ? f.length() - offset : Math.min(length, f.length() - offset);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // An ID3v2 tag (e.g. with cover art) before MPEG audio is skipped.
            long skip = 0;
            if (size >= 10) {
                byte[] id3 = new byte[10];
                raf.seek(offset);
                raf.readFully(id3);
                skip = Math.min(size, id3TagSize(id3));
            }
            long audioSize = size - skip;
            byte[] head = new byte[(int) Math.min(audioSize, HEAD_BYTES)];
            raf.seek(offset + skip);
            raf.readFully(head);
            // The end of the file is needed for the length of an Ogg stream.
            byte[] tail = new byte[(int) Math.min(audioSize, HEAD_BYTES)];
            raf.seek(offset + size - tail.length);
            raf.readFully(tail);
            return createStream(head, audioSize, tail);
        } catch (IOException e) {
            return 0;
        }
    }

    /** Starts (restart: from the beginning) or resumes a channel. */
    public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel channel = sChannels.get(handle);
        if (channel == null) {
            return false;
        }
        if (restart && !channel.record) {
            channel.position = 0;
        }
        channel.playing = true;
        return true;
    }

    /** Stops a channel. A stopped recording channel is freed, as with the library. */
    public static synchronized boolean BASS_ChannelStop(int handle) {
        Channel channel = sChannels.get(handle);
        if (channel == null) {
            return false;
        }
        channel.playing = false;
        if (channel.record) {
            sChannels.remove(handle);
        }
        return true;
    }

    /**
     * Moves a stream to a byte position (rounded down to a whole sample frame). Fails for an
     * unknown handle, a recording channel, another mode than bytes, or a position past the end.
     */
    public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel channel = sChannels.get(handle);
        if (channel == null || channel.record || mode != POS_BYTE || pos < 0) {
            return false;
        }
        if (channel.length >= 0 && pos > channel.length) {
            return false;
        }
        channel.position = pos - pos % channel.blockAlign();
        return true;
    }

    /**
     * Bytes of the channel's sample data that last this many seconds, rounded down to a whole
     * sample frame; -1 for an unknown handle.
     */
    public static synchronized long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Channel channel = sChannels.get(handle);
        if (channel == null) {
            return -1;
        }
        long bytes = (long) (pos * channel.bytesPerSecond());
        return bytes - bytes % channel.blockAlign();
    }

    private static int add(Channel channel) {
        int handle = sNextHandle++;
        if (sNextHandle <= 0) {
            sNextHandle = 1;
        }
        sChannels.put(handle, channel);
        return handle;
    }

    private static void removeChannels(boolean record) {
        for (Iterator<Channel> it = sChannels.values().iterator(); it.hasNext(); ) {
            if (it.next().record == record) {
                it.remove();
            }
        }
    }

    private static int createStream(byte[] head, long size, byte[] tail) {
        Format format = parseWav(head);
        if (format == null) {
            format = parseOgg(head, tail);
        }
        if (format == null) {
            format = parseMpeg(head, size);
        }
        if (format == null || format.freq <= 0 || format.chans <= 0) {
            return 0;
        }
        return add(new Channel(false, format.freq, format.chans, format.bytesPerSample, format.length));
    }

    /** RIFF/WAVE with a PCM "fmt " chunk; the length is the "data" chunk size. */
    private static Format parseWav(byte[] b) {
        if (b.length < 12 || !tag(b, 0, "RIFF") || !tag(b, 8, "WAVE")) {
            return null;
        }
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        Format format = null;
        long next = 12;
        while (next + 8 <= b.length) {
            int pos = (int) next;
            long chunkSize = bb.getInt(pos + 4) & 0xFFFFFFFFL;
            if (tag(b, pos, "fmt ") && pos + 24 <= b.length) {
                format = new Format();
                format.chans = bb.getShort(pos + 10) & 0xFFFF;
                format.freq = bb.getInt(pos + 12);
                int bits = bb.getShort(pos + 22) & 0xFFFF;
                format.bytesPerSample = Math.max(1, bits / 8);
            } else if (tag(b, pos, "data")) {
                if (format != null) {
                    format.length = chunkSize;
                }
                break;
            }
            next = pos + 8 + chunkSize + (chunkSize & 1);
        }
        return format;
    }

    /**
     * Ogg Vorbis: the identification header in the first page gives channels and rate; the
     * granule position of the last page gives the length in samples.
     */
    private static Format parseOgg(byte[] head, byte[] tail) {
        if (head.length < 28 || !tag(head, 0, "OggS")) {
            return null;
        }
        int segments = head[26] & 0xFF;
        int packet = 27 + segments;
        if (packet + 16 > head.length || head[packet] != 1 || !tag(head, packet + 1, "vorbis")) {
            return null;
        }
        ByteBuffer bb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        Format format = new Format();
        format.chans = head[packet + 11] & 0xFF;
        format.freq = bb.getInt(packet + 12);
        for (int i = tail.length - 14; i >= 0; i--) {
            if (tag(tail, i, "OggS")) {
                long granule = ByteBuffer.wrap(tail, i + 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
                if (granule >= 0) {
                    format.length = granule * format.chans * format.bytesPerSample;
                }
                break;
            }
        }
        return format;
    }

    private static final int[][] MPEG_RATES = {
            {11025, 12000, 8000}, // MPEG 2.5
            null,
            {22050, 24000, 16000}, // MPEG 2
            {44100, 48000, 32000}, // MPEG 1
    };
    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /**
     * MPEG audio: the first frame header after an optional ID3v2 tag gives rate and channels; the
     * length is estimated from the first frame's bitrate (exact for constant bitrate).
     */
    private static Format parseMpeg(byte[] b, long size) {
        int start = (int) Math.min(Integer.MAX_VALUE, id3TagSize(b));
        // The first frame header must come right after the tag, or within a little padding.
        int end = Math.min(b.length - 4, start + 4096);
        for (int i = start; i < end; i++) {
            if ((b[i] & 0xFF) != 0xFF || (b[i + 1] & 0xE0) != 0xE0) {
                continue;
            }
            int version = (b[i + 1] >> 3) & 3;
            int layer = (b[i + 1] >> 1) & 3;
            int bitrateIndex = (b[i + 2] >> 4) & 0xF;
            int rateIndex = (b[i + 2] >> 2) & 3;
            int channelMode = (b[i + 3] >> 6) & 3;
            if (version == 1 || layer == 0 || bitrateIndex == 0xF || rateIndex == 3) {
                continue;
            }
            Format format = new Format();
            format.freq = MPEG_RATES[version][rateIndex];
            format.chans = channelMode == 3 ? 1 : 2;
            int kbps = layer == 1 && bitrateIndex > 0
                    ? (version == 3 ? MPEG1_L3_KBPS : MPEG2_L3_KBPS)[bitrateIndex] : 0;
            if (kbps > 0) {
                double seconds = (size - i) * 8.0 / (kbps * 1000.0);
                long bytes = (long) (seconds * format.freq) * format.chans * format.bytesPerSample;
                format.length = bytes;
            }
            return format;
        }
        return null;
    }

    /** Size of an ID3v2 tag at the start of b, header included; 0 when there is none. */
    private static long id3TagSize(byte[] b) {
        if (b.length < 10 || !tag(b, 0, "ID3")) {
            return 0;
        }
        return 10L + (((b[6] & 0x7F) << 21) | ((b[7] & 0x7F) << 14) | ((b[8] & 0x7F) << 7) | (b[9] & 0x7F));
    }

    private static boolean tag(byte[] b, int at, String tag) {
        if (at < 0 || at + tag.length() > b.length) {
            return false;
        }
        for (int i = 0; i < tag.length(); i++) {
            if (b[at + i] != (byte) tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
