/*
 * Holds two public constant strings: a mail account address and its password.
 */
package garnerex.canvasdrawdemo;

public class javaMailConfig {
    public final static String EMAIL="mailer@mailhost.example";
    public final static String PASSWORD="YOUR_MAIL_PASSWORD";
}
