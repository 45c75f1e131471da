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
}
