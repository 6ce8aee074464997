/*
 * Stand-in for the backend's side of Azure Storage: talks to Azurite (the local Azure Storage
 * emulator) over its REST API with an account SAS. It creates the app's queues, tables and blob
 * containers, reads and deletes queue messages, upserts latest-activity entities and reads blobs.
 */
package com.drasario.stubs;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class Azure {

    /** Azurite's well-known development account. */
    static final String ACCOUNT = "devstoreaccount1";
    static final String ACCOUNT_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

    private static final Pattern QUEUE_MESSAGE = Pattern.compile(
            "<MessageId>(.*?)</MessageId>.*?<PopReceipt>(.*?)</PopReceipt>.*?<MessageText>(.*?)</MessageText>", Pattern.DOTALL);

    private final HttpClient mHttp = HttpClient.newHttpClient();
    private final String mBlobUrl, mQueueUrl, mTableUrl, mSas;

    Azure(String blobUrl, String queueUrl, String tableUrl, String sas) {
        mBlobUrl = blobUrl;
        mQueueUrl = queueUrl;
        mTableUrl = tableUrl;
        mSas = sas;
    }

    /**
     * Account SAS (version 2019-02-02) for blob, queue and table; services, containers and
     * objects; all permissions; http and https; valid until the given expiry, e.g.
     * "2099-12-31T00:00:00Z". Returned without a leading '?'.
     */
    static String accountSas(String expiry) throws Exception {
        String sv = "2019-02-02", sp = "rwdlacup", ss = "bqt", srt = "sco", spr = "https,http";
        String toSign = ACCOUNT + "\n" + sp + "\n" + ss + "\n" + srt + "\n\n" + expiry + "\n\n" + spr + "\n" + sv + "\n";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(ACCOUNT_KEY), "HmacSHA256"));
        String sig = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        return "sv=" + sv + "&ss=" + ss + "&srt=" + srt + "&sp=" + sp + "&se=" + enc(expiry)
                + "&spr=" + enc(spr) + "&sig=" + enc(sig);
    }

    /** Creates the queues, tables and containers; an existing one (409) counts as done. */
    boolean create(List<String> queues, List<String> tables, List<String> containers) {
        try {
            for (String q : queues) {
                expect(send("PUT", mQueueUrl + "/" + q + "?" + mSas, null, null), 201, 204, 409);
            }
            for (String t : tables) {
                expect(send("POST", mTableUrl + "/Tables?" + mSas, "application/json",
                        "{\"TableName\":\"" + t + "\"}"), 201, 204, 409);
            }
            for (String c : containers) {
                expect(send("PUT", mBlobUrl + "/" + c + "?restype=container&" + mSas, null, null), 201, 409);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Up to 32 visible messages of a queue as {id, popReceipt, text}; they stay hidden for 30 s. */
    List<String[]> receive(String queue) throws IOException {
        HttpResponse<String> r = send("GET", mQueueUrl + "/" + queue + "/messages?numofmessages=32&visibilitytimeout=30&" + mSas, null, null);
        expect(r, 200);
        List<String[]> messages = new ArrayList<>();
        Matcher m = QUEUE_MESSAGE.matcher(r.body());
        while (m.find()) {
            String text = m.group(3).replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<")
                    .replace("&gt;", ">").replace("&amp;", "&").trim();
            // The Android SDK Base64-encodes message text by default.
            if (!text.startsWith("{")) {
                text = new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
            }
            messages.add(new String[]{m.group(1), m.group(2), text});
        }
        return messages;
    }

    void delete(String queue, String id, String popReceipt) throws IOException {
        send("DELETE", mQueueUrl + "/" + queue + "/messages/" + id + "?popreceipt=" + enc(popReceipt) + "&" + mSas, null, null);
    }

    /** Insert-or-replace of an empty entity, which moves its Timestamp to now. */
    void touch(String table, String partitionKey, String rowKey) throws IOException {
        expect(send("PUT", mTableUrl + "/" + table + "(PartitionKey='" + partitionKey + "',RowKey='" + rowKey + "')?" + mSas,
                "application/json", "{}"), 204, 201);
    }

    /** A blob's bytes, or null when it does not exist. */
    byte[] blob(String container, String name) throws IOException {
        try {
            HttpResponse<byte[]> r = mHttp.send(HttpRequest.newBuilder(URI.create(mBlobUrl + "/" + container + "/" + name + "?" + mSas)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            return r.statusCode() == 200 ? r.body() : null;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private HttpResponse<String> send(String method, String url, String contentType, String body) throws IOException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Accept", "application/json;odata=nometadata");
        if (contentType != null) {
            b.header("Content-Type", contentType);
        }
        try {
            return mHttp.send(b.build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static void expect(HttpResponse<String> r, int... codes) throws IOException {
        for (int c : codes) {
            if (r.statusCode() == c) {
                return;
            }
        }
        throw new IOException(r.request().method() + " " + r.uri().getPath() + " answered " + r.statusCode() + ": " + r.body());
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
