package garnerex.canvasdrawdemo;

import java.nio.file.Files;

import standin.web.WebServer;

/**
 * The web server stand-in, brought up inside the test JVM so that its pushes reach the app's FCM stand-in. Each
 * Robolectric sandbox has its own classes, so a sandbox that finds another one's server on the ports stops it first.
 */
final class ServerRun {
    private static final String RUNNING = "standin.web.server";
    private static WebServer server;

    static WebServer server() {
        synchronized (System.class) {
            Object running = System.getProperties().get(RUNNING);
            if (server == null || running != server) {
                try {
                    if (running != null) running.getClass().getMethod("stop").invoke(running);
                    server = WebServer.start(Files.createTempDirectory("webserver").toFile());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                System.getProperties().put(RUNNING, server);
            }
            return server;
        }
    }

    /** A form POST to the server, as another phone or the group's web page sends it; returns the reply. */
    static String post(String path, String body) {
        server();
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://www.trackserver.example" + path).openConnection(java.net.Proxy.NO_PROXY);
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
