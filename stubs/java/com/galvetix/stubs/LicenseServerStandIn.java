package com.galvetix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the licence activation server, which can't be had here. It listens on loopback and
 * answers every request with a refusal: result=refused, no licence.
 * Run: java -cp CLASSES com.galvetix.stubs.LicenseServerStandIn [port] (default 18480, 0 = any).
 */
public class LicenseServerStandIn {

    public static final String ANSWER = "result=refused&license=&message=Activation+refused+by+the+stand-in+server";

    private final HttpServer server;
    /** The body of the last request, as received. */
    public volatile String lastRequest;

    public LicenseServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            lastRequest = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("refused: " + lastRequest);
            byte[] b = ANSWER.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/license/autoactivate.php";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LicenseServerStandIn s = new LicenseServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 18480);
        System.out.println("Licence server stand-in (always refuses) at " + s.getUrl());
    }
}
