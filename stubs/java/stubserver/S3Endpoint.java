/*
 * Stands for: the S3 service the log upload (AWS SDK AmazonS3Client / TransferUtility, path-style
 * access) writes to. A small S3-compatible object store on its own port of the stub server: PUT
 * (plain or aws-chunked bodies) stores an object and answers its MD5 as "ETag", GET/HEAD read it
 * back, DELETE removes it. It speaks HTTP by hand because the SDK looks the "ETag" header up by its
 * exact spelling, which the JDK's HttpServer rewrites to "Etag". Objects live in StubState.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class S3Endpoint {

    private final StubState st;
    private final ServerSocket socket;
    private final ExecutorService workers = Executors.newFixedThreadPool(4);
    private volatile boolean running = true;

    S3Endpoint(StubState st, int port) throws IOException {
        this.st = st;
        this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "stub-s3");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        workers.shutdownNow();
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket s = socket.accept();
                workers.execute(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                });
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                // try the next connection
            }
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (running) {
                String requestLine = line(in);
                if (requestLine == null || requestLine.length() == 0) {
                    break;
                }
                String[] parts = requestLine.split(" ");
                Map<String, String> headers = new LinkedHashMap<String, String>();
                String h;
                while ((h = line(in)) != null && h.length() > 0) {
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                    }
                }
                String expect = headers.get("expect");
                if (expect != null && expect.toLowerCase(Locale.ROOT).contains("100-continue")) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                byte[] body = readBody(in, headers);
                boolean close = "close".equalsIgnoreCase(headers.get("connection"));
                handle(parts[0].toUpperCase(Locale.ROOT), parts.length > 1 ? parts[1] : "/", headers, body, out);
                out.flush();
                if (close) {
                    break;
                }
            }
        } catch (IOException e) {
            // connection dropped
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handle(String method, String target, Map<String, String> headers, byte[] body, OutputStream out) throws IOException {
        // The query string is cut off and ignored, so subresource requests such as ?acl, ?uploads
        // or ?partNumber act on the plain object here, unlike S3, which treats each as its own
        // operation.
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        String key = StubServer.dec(path.replaceAll("^/+", ""));
        if (method.equals("PUT")) {
            // Any bucket name is accepted and nothing is created, unlike S3, where PUT on a bucket
            // creates it and object requests to a bucket that does not exist fail with
            // NoSuchBucket.
            if (key.length() == 0 || !key.contains("/")) {
                // a bucket of its own: nothing to create, every bucket exists
                respond(out, method, 200, "application/xml", new byte[0], null);
                return;
            }
            String sha = headers.get("x-amz-content-sha256");
            String encoding = headers.get("content-encoding");
            if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
                try {
                    body = CommunityRoutes.decodeAwsChunked(body);
                } catch (Exception e) {
                    respond(out, method, 400, "application/xml", error("IncompleteBody", key), null);
                    return;
                }
            }
            // Neither the request signature in Authorization nor a Content-MD5 header is checked,
            // unlike S3, which rejects badly signed requests and answers BadDigest when
            // Content-MD5 does not match the body.
            String md5 = StubState.digest("MD5", body);
            String type = headers.get("content-type");
            synchronized (st) {
                st.objects.put(key, new StubState.Stored(body, type == null ? "application/octet-stream" : type, md5, System.currentTimeMillis()));
            }
            respond(out, method, 200, "application/xml", new byte[0], md5);
            return;
        }
        StubState.Stored stored;
        synchronized (st) {
            stored = method.equals("DELETE") ? st.objects.remove(key) : st.objects.get(key);
        }
        if (method.equals("DELETE")) {
            respond(out, method, 204, "application/xml", new byte[0], null);
        } else if (!method.equals("GET") && !method.equals("HEAD")) {
            // POST is answered 405, so multipart uploads, which S3 starts with POST ?uploads, fail
            // here.
            respond(out, method, 405, "application/xml", error("MethodNotAllowed", key), null);
        } else if (stored == null) {
            // A GET on a bucket name alone is looked up as an object key and gets NoSuchKey,
            // unlike S3, which lists the bucket's objects.
            respond(out, method, 404, "application/xml", error("NoSuchKey", key), null);
        } else {
            // A Range header is ignored and the whole object comes back with 200, unlike S3, which
            // answers 206 with just the requested bytes.
            respond(out, method, 200, stored.contentType, stored.bytes, stored.etag);
        }
    }

    private static byte[] error(String code, String key) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Key>" + key
                + "</Key></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static void respond(OutputStream out, String method, int status, String type, byte[] body, String etag) throws IOException {
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        sb.append("Date: ").append(date.format(new Date())).append("\r\n");
        sb.append("x-amz-request-id: ").append(Long.toHexString(System.nanoTime())).append("\r\n");
        if (etag != null) {
            sb.append("ETag: \"").append(etag).append("\"\r\n");
        }
        sb.append("Content-Type: ").append(type).append("\r\n");
        boolean noBody = method.equals("HEAD") || status == 204;
        if (status != 204) {
            sb.append("Content-Length: ").append(body.length).append("\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!noBody) {
            out.write(body);
        }
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return "Status";
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String te = headers.get("transfer-encoding");
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            while (true) {
                String size = line(in);
                if (size == null) {
                    break;
                }
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (n == 0) {
                    String trailer;
                    while ((trailer = line(in)) != null && trailer.length() > 0) {
                        // trailers are not used
                    }
                    break;
                }
                copy(in, out, n);
                line(in);
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, out, Long.parseLong(headers.get("content-length").trim()));
        }
        return out.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, long n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int r = in.read(buf, 0, (int) Math.min(buf.length, n));
            if (r < 0) {
                throw new IOException("body cut short");
            }
            out.write(buf, 0, r);
            n -= r;
        }
    }

    /** One CRLF-terminated line (without it), or null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        if (c < 0 && b.size() == 0) {
            return null;
        }
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
