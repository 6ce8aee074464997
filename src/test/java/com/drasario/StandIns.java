package com.drasario;

import android.graphics.Bitmap;

import com.drasario.stubs.StandInServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Brings up the stand-ins for tests and the start command, once per JVM: Azurite (as a process, unless already
 * listening) and the backend stand-in server in this JVM, whose certificate the JVM is then told to trust.
 */
public final class StandIns {
    private static StandInServer sServer;

    private StandIns() {
    }

    public static synchronized StandInServer server() throws Exception {
        if (sServer == null) {
            if (!listening(10000) || !listening(10001) || !listening(10002)) {
                new File("target/azurite").mkdirs();
                Process azurite = new ProcessBuilder("stubs/node_modules/.bin/azurite", "--skipApiVersionCheck", "--loose",
                        "--location", "target/azurite", "--blobHost", "127.0.0.1", "--queueHost", "127.0.0.1",
                        "--tableHost", "127.0.0.1").redirectErrorStream(true)
                        .redirectOutput(new File("target/azurite.log")).start();
                Runtime.getRuntime().addShutdownHook(new Thread(azurite::destroy));
            }
            sServer = StandInServer.start();
            // The native graphics runtime caches its java.io/java.nio class references on first use, and that
            // first use is unsafe when two threads make it at once (the app's image loader decodes photos on a
            // pool of threads; the JVM then aborts with "Class not found: java/nio/..."). Make it here, once, on
            // the test's main thread.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
            System.setProperty("javax.net.ssl.trustStore", "target/stubs/truststore.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            // The sandbox's first security provider (Conscrypt) ignores those properties: its default
            // context, used by Volley's HttpsURLConnection, is told to trust the stand-in explicitly.
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream("target/stubs/truststore.p12")) {
                trusted.load(in, "changeit".toCharArray());
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            SSLContext.setDefault(tls);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            // As on a device, URL.getContent() of an image is its stream (the JVM would decode it with AWT).
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        }
        return sServer;
    }

    private static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
