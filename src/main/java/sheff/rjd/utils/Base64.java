/*
 * Wraps java.util.Base64 with an optional gzip step, chosen per call by the GZIP bit of options:
 * encoding compresses and then encodes, decoding decodes and then decompresses, so both sides must
 * pass the same option.
 */
package sheff.rjd.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 coding of forms. The option GZIP compresses before encoding and decompresses after
 * decoding; 0 codes the bytes as they are. Encoding writes no line breaks, decoding skips them.
 */
public class Base64 {

    /**
     * A bit flag; only this bit is tested, so other bits in options change nothing.
     */
    public static final int GZIP = 2;

    public static String encodeBytes(byte[] source) {
        return encodeBytes(source, 0);
    }

    public static String encodeBytes(byte[] source, int options) {
        if ((options & GZIP) != 0) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The gzip stream must be closed, as try-with-resources does here, before the buffer
            // is read, because closing writes the trailer that GZIPInputStream needs.
            try (GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
                gzip.write(source);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            source = buffer.toByteArray();
        }
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String s, int options) {
        // ISO-8859-1 turns each char below 256 into one byte, so Base64 text passes unchanged.
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        return decode(bytes, 0, bytes.length, options);
    }

    public static byte[] decode(byte[] source, int off, int len, int options) {
        // The MIME decoder ignores line breaks and any other character outside the Base64
        // alphabet; bad padding throws IllegalArgumentException.
        byte[] decoded = java.util.Base64.getMimeDecoder().decode(Arrays.copyOfRange(source, off, off + len));
        if ((options & GZIP) == 0) {
            return decoded;
        }
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(decoded))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until read returns -1 at the end of the stream; a damaged gzip body throws
            // IOException, which is rethrown unchecked.
            for (int n; (n = gzip.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
