/*
 * Runs a JDK HttpServer on the loopback address for tests. Each path put in it answers 200 with
 * its body and content type, and any other path answers 404. Every request is counted, found or
 * not. The system picks the port, so URLs come from prefix, and after close those URLs fail to
 * connect.
 */
package com.ralvevo.umer0127;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** A clip server on this machine for tests: serves the bodies put in it, 404 for others. */
final class ClipServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Concurrent maps because the handler runs on the server's threads while the test puts bodies.
     */
    private final Map <String, byte []> bodies = new ConcurrentHashMap <> ();
    private final Map <String, String> types = new ConcurrentHashMap <> ();
    final AtomicInteger requests = new AtomicInteger ();

    ClipServer () throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create (new InetSocketAddress (InetAddress.getLoopbackAddress (), 0), 0);
        server.createContext ("/", exchange -> {
            String path = exchange.getRequestURI ().getPath ();
            byte [] body = bodies.get (path);

            requests.incrementAndGet ();
            if (body == null) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders (404, -1);
            } else {
                exchange.getResponseHeaders ().set ("Content-Type", types.get (path));
                exchange.sendResponseHeaders (200, body.length);
                try (OutputStream out = exchange.getResponseBody ()) {
                    out.write (body);
                }
            }
            exchange.close ();
        });
        server.start ();
    }

    /** Serves body at path with the given content type; gives its full URL. */
    String put (final String path, final String type, final byte [] body) {
        bodies.put (path, body);
        types.put (path, type);
        // path must start with "/": "/a.wav" gives prefix + "a.wav". Putting the same path again
        // replaces its body and type.
        return prefix () + path.substring (1);
    }

    String prefix () {
        return "http://127.0.0.1:" + server.getAddress ().getPort () + "/";
    }

    @Override
    public void close () {
        server.stop (0);
    }
}
