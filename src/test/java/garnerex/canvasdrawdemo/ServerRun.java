package garnerex.canvasdrawdemo;

import java.io.File;
import java.nio.file.Files;

import standin.web.WebServer;

/** The web server stand-in, brought up once inside the test JVM so that its pushes reach the app's FCM stand-in. */
final class ServerRun {
    private static WebServer server;

    static synchronized WebServer server() {
        if (server == null) {
            try {
                File dir = Files.createTempDirectory("webserver").toFile();
                server = WebServer.start(dir);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }
}
