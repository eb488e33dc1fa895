package io.repro.android;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Compressor utility class using Deflate.
 */
public class Compressor {
    // Object for synchronization in deflate(String, File)
    private static final Object fileAttributesLock = new Object();

    /**
     * Compresses an utf-8 string using Deflate algorithm.
     * @param src An utf-8 string
     * @return Deflated output, or null if error occurred
     */
    public static byte[] deflate(String src) {
        if (src == null)
            return null;

        byte[] dst;

        try {
            InputStream in = new ByteArrayInputStream(src.getBytes("UTF-8"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The Deflater is created here so it can be ended after streaming. BEST_COMPRESSION
            // trades speed for smaller output.
            Deflater def = new Deflater(Deflater.BEST_COMPRESSION);
            DeflaterOutputStream dout = new DeflaterOutputStream(out, def);

            final boolean deflated = deflateInner(in, dout);
            // Closing the stream does not end a Deflater that was passed in, so its native memory
            // is released here.
            def.end();

            // The buffer is read only after deflateInner has closed dout, which writes the final
            // deflate block.
            dst = deflated ? out.toByteArray() : null;
        } catch (UnsupportedEncodingException e) {
            Log.v("Compressor: Invalid charset", e);
            dst = null;
        }

        return dst;
    }

    /**
     * Compresses an utf-8 string using Deflate algorithm, and then saves the result into a file.
     * @param src An utf-8 string
     * @param dst A file for output
     * @return true if succeeded, or false if error occurred
     * @throws IOException if the output file cannot be opened
     */
    public static boolean deflate(String src, File dst) throws IOException {
        boolean res;

        if (src == null) {
            return false;
        }

        // Unlike the one-argument overload, an encoding failure here propagates as an IOException.
        InputStream in = new ByteArrayInputStream(src.getBytes("UTF-8"));
        // This creates or truncates dst. An open failure throws instead of returning false.
        FileOutputStream fout = new FileOutputStream(dst);
        BufferedOutputStream bout = new BufferedOutputStream(fout);
        Deflater def = new Deflater(Deflater.BEST_COMPRESSION);
        DeflaterOutputStream dout = new DeflaterOutputStream(bout, def);

        final boolean deflated = deflateInner(in, dout);
        def.end();

        // A false result tells the caller the compressed file is unusable.
        if (!deflated || !dst.exists()) {
            res = false;
            Log.v("Failed to deflate and save the data. Will send in plain text.");
        } else {
            // One lock shared by all calls serializes the attribute changes.
            synchronized (fileAttributesLock) {
                res = dst.setReadOnly();
            }
            if (!res) {
                Log.w("could not set " + dst.getName() + "to read only");
            }
        }

        return res;
    }

    /**
     * Both streams are always closed, even after a read failure. The result is false if reading or
     * closing failed.
     */
    private static boolean deflateInner(InputStream in, OutputStream out) {
        boolean res = true;
        try {
            byte[] buffer = new byte[8192];
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.v("Compressor: An error occurred while reading the InputStream");
            res = false;
        } finally {
            try {
                in.close();
                out.close();
            } catch (IOException e) {
                Log.e("Compressor: Failed to close an output stream.");
                res = false;
            }
        }
        return res;
    }
}
