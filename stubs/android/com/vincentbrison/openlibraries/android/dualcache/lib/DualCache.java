// Stand-in for the older DualCache class the app was written against (not served): delegates to the served dualcache 3.1.1.
package com.vincentbrison.openlibraries.android.dualcache.lib;

import android.content.Context;
import android.util.Base64;

import com.vincentbrison.openlibraries.android.dualcache.Builder;
import com.vincentbrison.openlibraries.android.dualcache.CacheSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * RAM and disk cache of Serializable values. Both parts keep serialized copies, so a value read
 * back is a fresh object. Keys are hashed, as the disk part accepts only [a-z0-9_-]{1,64}.
 */
public class DualCache<T extends Serializable> {
    private final com.vincentbrison.openlibraries.android.dualcache.DualCache<T> cache;

    public DualCache(Context context, String id, int appVersion, int maxRamBytes, int maxDiskBytes) {
        final CacheSerializer<T> serializer = new JavaSerializer<>();
        cache = new Builder<T>(id, appVersion)
                .useSerializerInRam(maxRamBytes, serializer)
                .useSerializerInDisk(maxDiskBytes, false, serializer, context)
                .build();
    }

    public T get(String key) {
        return cache.get(hash(key));
    }

    public void put(String key, T object) {
        cache.put(hash(key), object);
    }

    private static String hash(String key) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(Charset.forName("UTF-8")));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static class JavaSerializer<T> implements CacheSerializer<T> {
        @SuppressWarnings("unchecked")
        @Override
        public T fromString(String data) {
            try {
                return (T) new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP))).readObject();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String toString(T object) {
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(object);
                out.close();
                return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
