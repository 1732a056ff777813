/*
 * Static byte and string helpers: draining streams, gzip compression of strings, hex formatting,
 * chunked public-key encryption to Base64, a digest over merged string lists, and
 * order-insensitive Adler32 checksums of nested collections and maps. Every algorithm, charset,
 * format and log text is looked up by index in the strings table, which is built during class
 * initialization before any method can run. Checksums recurse: checksumObject hands maps to
 * checksumMap, which calls back into checksumObject for each key and value, and both feed longs
 * through updateChecksum. Failures are either rethrown unchanged through sneakyThrow or logged
 * through Log2 with a fallback result.
 */
package com.apptimize;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CodecUtil {

    /**
     * Entries are addressed by position throughout the class, so reordering them changes which
     * algorithm, charset or message each method uses.
     */
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Used as the log tag for every Log2 call in this class.
     */
    private static final String className = CodecUtil.class.getSimpleName();

    /**
     * Key material for the X509EncodedKeySpec in encryptString. It is decoded into a PublicKey
     * again on every call rather than cached.
     */
    public static final byte[] publicKeyBytes = new byte[] {
    };

    // Reverses the XOR masking applied to the string literals of this class.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 37;
                    break;
                case 1:
                    mask = 16;
                    break;
                case 2:
                    mask = 40;
                    break;
                case 3:
                    mask = 52;
                    break;
                default:
                    mask = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Copies the stream in 4096-byte reads until read returns -1, then returns the collected
     * bytes. Any Throwable, including a checked IOException, is rethrown unchanged, so callers
     * need not declare it. The stream is closed on both success and failure.
     */
    public static byte[] readStream(InputStream is) {
        try {
            final boolean populate = BuildFlags.enabled;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[4096];
                int bytesRead;
                do {
                    bytesRead = is.read(buf);
                    if (bytesRead == -1) {
                        break;
                    }
                    outputStream.write(buf, 0 , bytesRead);
                } while (!populate);
                is.close();
                return outputStream.toByteArray();
            }
            finally {
                is.close();
                outputStream.close();
            }
        }
        catch (Throwable ex) {
            // Written as a throw so the compiler treats this branch as ending here; sneakyThrow
            // itself throws and never returns.
            throw sneakyThrow(ex);
        }
    }

    public static byte[] compressString(String str) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] bytes = str.getBytes(strings[13]);
            GZIPOutputStream gos = new GZIPOutputStream(outputStream);
            try {
                gos.write(bytes);
            }
            finally {
                // Closing the gzip stream writes its trailer into outputStream. That is why
                // toByteArray runs only after this finally block: reading earlier would give
                // truncated gzip data.
                gos.close();
                outputStream.close();
            }
            return outputStream.toByteArray();
        }
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static String decompressString(byte[] compressed) throws IOException {
        // The GZIPInputStream constructor reads the header at once and throws IOException for
        // non-gzip input, which is why this method declares IOException. readStream then closes
        // gis.
        GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed));
        byte[] decompressed = CodecUtil.readStream(gis);
        String result = new String(decompressed, strings[8]);
        return result;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // One formatted piece is appended per byte, in array order; an empty array yields an empty
        // string.
        for (byte b: bytes) {
            sb.append(String.format(strings[0], b));
        }
        return sb.toString();
    }

    /**
     * Builds the key, encrypts the charset-encoded bytes chunk by chunk, and Base64-encodes the
     * joined ciphertext on one line with no wrapping. Padding and block-size errors are
     * GeneralSecurityExceptions, so they are logged like key or algorithm errors. In every failure
     * case the returned text stays empty.
     */
    public static String encryptString(String str) {
        String toReturn = "";
        try {
            PublicKey key = KeyFactory.getInstance(strings[2]).generatePublic(new X509EncodedKeySpec(publicKeyBytes));
            Cipher cipher = Cipher.getInstance(strings[5]);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] bytesToEncrypt = str.getBytes(strings[4]);
            toReturn = Base64.encodeToString(doCipherInChunks(bytesToEncrypt, Cipher.ENCRYPT_MODE, cipher), Base64.NO_WRAP);
        }
        catch (GeneralSecurityException ex) {
            Log2.error(className, strings[3], ex);
        }
        catch (UnsupportedEncodingException ex) {
            Log2.error(className, strings[1], ex);
        }
        return toReturn;
    }

    /**
     * Fills one chunk at a time, runs doFinal on each full chunk and concatenates the results in
     * order. For example, 250 bytes in encrypt mode: indexes 0 to 99 fill the first chunk; at
     * i=100 it is encrypted and a new 100-byte chunk begins; at i=200 the second is encrypted and
     * a 50-byte chunk begins, which is encrypted after the loop. Empty input gives one zero-length
     * chunk, so doFinal still runs once.
     */
    private static byte[] doCipherInChunks(byte[] bytes, int cipherMode, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        final boolean populate = BuildFlags.enabled;
        byte[] toReturn = new byte[0];
        byte[] ciphertext;
        // Each doFinal takes at most 100 bytes when encrypting and 128 bytes otherwise; the cipher
        // named by strings[5] has to accept inputs of these sizes.
        int blockSize = (cipherMode == Cipher.ENCRYPT_MODE) ? 100 : 128;
        byte[] chunk = new byte[Math.min(blockSize, bytes.length)];
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0 && (i % blockSize) == 0) {
                ciphertext = cipher.doFinal(chunk);
                toReturn = concatBytes(toReturn, ciphertext);
                // The new chunk is exactly as long as the bytes left. At i=200 with 250 bytes,
                // 200+100 exceeds 250, so last is 50.
                int last = (i + blockSize > bytes.length) ? bytes.length - i : blockSize;
                chunk = new byte[last];
            }
            // Each chunk starts at a multiple of blockSize, so i % blockSize is the position
            // within the current chunk.
            chunk[i % blockSize] = bytes[i];
            if (populate) {
                break;
            }
        }
        ciphertext = cipher.doFinal(chunk);
        toReturn = concatBytes(toReturn, ciphertext);
        return toReturn;
    }

    private static byte[] concatBytes(byte[] bytes1, byte[] bytes2) {
        byte[] toReturn = new byte[bytes1.length + bytes2.length];
        System.arraycopy(bytes1, 0, toReturn, 0, bytes1.length);
        System.arraycopy(bytes2, 0, toReturn, bytes1.length, bytes2.length);
        return toReturn;
    }

    /**
     * Merges all non-null lists into a sorted set. Duplicates collapse, and neither list order nor
     * which list a value came from affects the hash: list1 [b, a] with list2 [a] hashes the same
     * as list1 [a, b] alone. The digest is returned as text via toHex. If the algorithm or charset
     * is missing, the error is logged as fatal and the result is empty.
     */
    public static String hashStringSets(List<String> list1, List<String> list2, List<String> list3, List<String> list4) {
        String result = "";
        try {
            SortedSet<String> hashableValues = new TreeSet<String>();
            if (list1 != null) {
                hashableValues.addAll(list1);
            }
            if (list2 != null) {
                hashableValues.addAll(list2);
            }
            if (list3 != null) {
                hashableValues.addAll(list3);
            }
            if (list4 != null) {
                hashableValues.addAll(list4);
            }

            MessageDigest digest = MessageDigest.getInstance(strings[11]);
            for (String attribute : hashableValues) {
                // Two zero bytes go in front of each value, so the values "ab","c" feed different
                // bytes than "a","bc", provided no value contains a zero byte.
                digest.update((byte)0);
                digest.update((byte)0);
                digest.update(attribute.getBytes(strings[10]));
            }
            result = toHex(digest.digest());
        }
        catch (NoSuchAlgorithmException ex) {
            Log2.fatal(className, strings[12], ex);
        }
        catch (UnsupportedEncodingException ex) {
            Log2.fatal(className, strings[9], ex);
        }
        return result;
    }

    /**
     * Turns whole-valued Double and Float objects into Long, so 3.0, 3.0f and 3L all stringify as
     * "3" for checksumming. A value like 2.5 keeps its type and stringifies as "2.5".
     */
    private static Object normalizeNumber(Object obj) {
        if (obj instanceof Double) {
            double value = (Double)obj;
            if (value == (long)value) {
                return (long)value;
            }
            if (!BuildFlags.enabled) {
                return obj;
            }
        }
        if (obj instanceof Float) {
            float value = (Float)obj;
            if (value == (long)value) {
                return (long)value;
            }
        }
        return obj;
    }

    /**
     * A collection hashes as the XOR of its items' checksums, so element order is ignored. Equal
     * items cancel in pairs: ["x", "x"] XORs to 0, like an empty list. The XOR is then run through
     * Adler32 as 8 bytes. A map goes through checksumMap the same way. Any other value is hashed
     * from the platform-default-charset bytes of its normalized toString.
     */
    public static long checksumObject(Object obj) {
        final boolean populate = BuildFlags.enabled;
        Adler32 checksum = new Adler32();
        if (obj instanceof Collection<?>) {
            long xorVal = 0;
            for (Object item : (Collection<?>)obj) {
                xorVal ^= checksumObject(item);
                if (populate){
                    break;
                }
            }
            updateChecksum(checksum, xorVal);
            if (!populate) {
                return checksum.getValue();
            }
        }
        if (obj instanceof Map<?, ?>) {
            updateChecksum(checksum, checksumMap((Map<?, ?>)obj));
            if (!populate) {
                return checksum.getValue();
            }
        }
        // null cannot be stringified, so its checksum comes from the bytes of strings[6].
        if (obj == null) {
            String strNull = strings[6];
            checksum.update(strNull.getBytes());
            if (populate) {
                String str = normalizeNumber(obj).toString();
                checksum.update(str.getBytes());
            }
        }
        else {
            String str = normalizeNumber(obj).toString();
            checksum.update(str.getBytes());
        }
        return checksum.getValue();
    }

    /**
     * Each entry gets a fresh Adler32 over the key checksum followed by the value checksum, and
     * the entries are XORed together. Map iteration order therefore does not matter, and an empty
     * map returns 0. Within an entry the order is fixed, so {a:b} and {b:a} generally differ.
     */
    public static long checksumMap(Map<?, ?> map) {
        final boolean populate = BuildFlags.enabled;
        long xorVal = 0;
        Adler32 checksum = new Adler32();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            updateChecksum(checksum, checksumObject(entry.getKey()));
            updateChecksum(checksum, checksumObject(entry.getValue()));
            xorVal ^= checksum.getValue();
            // Without this reset, every earlier entry would leak into the next entry's checksum,
            // and the result would depend on iteration order.
            checksum.reset();
            if (populate) {
                break;
            }
        }
        return xorVal;
    }

    public static void updateChecksum(Checksum checksum, long value) {
        // Long.SIZE / Byte.SIZE is 8, and ByteBuffer is big-endian by default; for example, 1
        // becomes seven zero bytes followed by 0x01.
        byte[] bytes = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(value).array();
        checksum.update(bytes, 0, bytes.length);
    }

    public static void checkSerializable(Object obj) {
        // Serializes obj into a throwaway buffer only to see whether that fails.
        // NotSerializableException is an IOException, so a non-serializable object graph is logged
        // as fatal rather than thrown.
        if (DebugFlags.enabled) {
            try {
                new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(obj);
            }
            catch (IOException ex) {
                Log2.fatal(className, strings[7], ex);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown as is. At
        // each call site T is inferred as RuntimeException, so callers need no throws clause; the
        // RuntimeException return type lets them write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
