/*
 * Glide cache key built from one long version, given directly or taken from a file's last-modified
 * time, so a file saved again yields a different disk cache key and equal versions compare equal.
 */
package com.renlario.stickman.editor2.images;

import com.bumptech.glide.load.Key;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class TimestampSignature implements Key {
    private long currentVersion;

    public TimestampSignature(long currentVersion) {
        this.currentVersion = currentVersion;
    }

    public TimestampSignature(File f) {
        currentVersion = f.lastModified();
    }


    @Override
    public void updateDiskCacheKey(MessageDigest digest) {
        // Only the first 8 of the 64 allocated bytes hold the version; the remaining bytes are fed
        // to the digest as well.
        digest.update(ByteBuffer.allocate(64).putLong(currentVersion).array());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TimestampSignature) {
            TimestampSignature toCompare = (TimestampSignature) o;
            return currentVersion == toCompare.currentVersion;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (int) currentVersion;
    }
}
