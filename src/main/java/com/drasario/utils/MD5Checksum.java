package com.drasario.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 of a file's bytes as 32 lower-case hex digits, e.g. for naming an uploaded photo.
 */
public class MD5Checksum {

    public static String getMD5Checksum(String filePath) throws Exception {
        InputStream is = new FileInputStream(filePath);
        try {
            return getMD5Checksum(is);
        } finally {
            is.close();
        }
    }

    /** Reads the stream to its end; the caller closes it. */
    public static String getMD5Checksum(InputStream is) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        int read;
        while ((read = is.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
