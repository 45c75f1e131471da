package garnerex.canvasdrawdemo;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The mail server stand-in: GreenMail, a served mail server, as the SMTPS server that the app's
 * smtp.gmail.com:465 resolves to (stubs/hosts), with the certificate of stubs/standin.p12. It is
 * brought up once in the test JVM and accepts the login that javaMailSendMail gives. It needs the
 * JDK's TLS provider, so the test that starts it runs with @ConscryptMode(OFF): GreenMail turns on
 * anonymous cipher suites, which Conscrypt refuses.
 */
final class MailRun {
    private static GreenMail mail;

    static synchronized GreenMail start() {
        if (mail == null) {
            System.setProperty("greenmail.tls.keystore.file", System.getProperty("standin.keystore", "stubs/standin.p12"));
            System.setProperty("greenmail.tls.keystore.password", "standin");
            System.setProperty("greenmail.tls.key.password", "standin");
            mail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
            mail.setUser("sender@mail.example", "YOUR_MAIL_PASSWORD");
            mail.start();
        }
        return mail;
    }
}
