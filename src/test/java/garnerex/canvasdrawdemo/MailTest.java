/*
 * Robolectric tests that run the mail shortcut shortCutJM against the server from ServerRun and
 * the GreenMail SMTPS from MailRun. Camera shots come from the PhoneCamera shadow. Each test first
 * calls open(), which seeds preferences, statics and camera info, and registers the FCM token for
 * a group when one is given. The test then clicks buttons and waits with AppRun.waitFor. It checks
 * the single received mail (mailTo), the latest notification (pushed), files under the server's
 * data folder, and toasts.
 */
package garnerex.canvasdrawdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * NATIVE graphics makes Bitmap compress and decode produce real images, which the photo test
 * measures. The Config line puts PhoneCamera in place of Camera.takePicture for every test in this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = MailTest.PhoneCamera.class)
public class MailTest {
    /**
     * Set by open() from MailRun.start(), which returns the same server each time; mailTo and the
     * waits read it.
     */
    private GreenMail mail;

    /** The camera device: its shot is a portrait JPEG, 480x640, as a phone held upright takes it. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * The Camera being shadowed, passed back to the callback as the camera argument.
         */
        @RealObject private Camera camera;
        /**
         * When set, the JPEG callback gets three bytes that no decoder can read. The flag is
         * static, so a test sets it and clears it again in finally.
         */
        static boolean unreadable;

        /**
         * Only the jpeg callback is called, and it runs before takePicture returns; the shutter
         * and raw callbacks are ignored.
         */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap shot = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
            shot.eraseColor(Color.BLUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(unreadable ? new byte[]{1, 2, 3} : out.toByteArray(), camera);
        }
    }

    /**
     * With group photog, one shot must be mailed with a thumbnail attached, stored in the group's
     * JPG folder on the server, and pushed back to this phone.
     */
    @Test
    public void j31_photoIsMailedAttachedAndPostedToTheGroupGalleryAndChat() throws Exception {
        shortCutJM jm = open("photog", "friend@mail.example");
        jm.findViewById(R.id.btn_takepicture).performClick();

        File gallery = new File(ServerRun.server().dataDir(), "yokoGPS/photog/JPG");
        // list() is null until the folder exists, so the check waits for both: exactly one gallery
        // file and a notification.
        AppRun.waitFor(() -> gallery.list() != null && gallery.list().length == 1 && pushed() != null);
        MimeMessage m = mailTo("friend@mail.example");
        String attached = ((Multipart) m.getContent()).getBodyPart(1).getFileName();
        // The attachment name must be any text, an @, two digits, one capital and two small
        // letters, two digits, an underscore, four digits, and then _thumb.jpg.
        assertTrue(attached, attached.matches(".+@\\d{2}[A-Z][a-z]{2}\\d{2}_\\d{4}_thumb\\.jpg"));
        // The gallery copy has the position from open() (35.5, 139.75) written with underscores
        // after the @, so the attachment name is rewritten to find that copy.
        Bitmap posted = BitmapFactory.decodeFile(new File(gallery, attached.replace("@", "@____35.5__139.75___")).getPath());
        // The 480x640 portrait shot turned to 640x480 and scaled by 384/480 = 0.8 gives 512x384.
        assertEquals(512, posted.getWidth());   // turned to landscape and scaled to 384 high
        assertEquals(384, posted.getHeight());
        // The push text ends with the position between # marks, split by :::, then an @ and the
        // todayfish string.
        assertTrue(pushed(), pushed().endsWith("#35.5:::139.75#@" + jm.getString(R.string.todayfish)));
        AppRun.assertOverHttps("/FCM/push_notification3msg.php");
    }

    @Test
    public void j31_textMailArrivesAndGoesToTheGroupChat() throws Exception {
        shortCutJM jm = open("textg", "friend@mail.example");
        ((EditText) jm.findViewById(R.id.mlcontentx_)).setText("Tuna at the reef");
        jm.findViewById(R.id.btn_sendtextmsgmail_).performClick();

        // Only the push is awaited here; mailTo then waits on its own for the one mail.
        AppRun.waitFor(() -> pushed() != null);
        assertEquals("Tuna at the reef", mailTo("friend@mail.example").getContent().toString().trim());
        // The push text is the nameonmap value from open(), then " : ", any text, an @ and the
        // typed text.
        assertTrue(pushed(), pushed().matches("Taro : .*@Tuna at the reef"));
    }

    @Test
    public void j31_mailOnlySendsTheMailAndNothingElse() throws Exception {
        shortCutJM jm = open("onlyg", "friend@mail.example");
        ((EditText) jm.findViewById(R.id.mlcontentx_)).setText("Back at six");
        jm.findViewById(R.id.mailonly).performClick();

        // Waiting for the button to be enabled again and for one received mail marks the end of
        // the send.
        AppRun.waitFor(() -> jm.findViewById(R.id.mailonly).isEnabled() && mail.getReceivedMessages().length == 1);
        assertEquals("Back at six", mailTo("friend@mail.example").getContent().toString().trim());
        // Half a second of real time and a looper pass let a late push or upload show up before
        // the test checks that neither happened.
        Thread.sleep(500);
        AppRun.idle();
        assertNull(pushed());
        // No folder for the group in the server's data means nothing was posted to the gallery.
        assertFalse(new File(ServerRun.server().dataDir(), "yokoGPS/onlyg").exists());
    }

    @Test
    public void j31_addressListKeepsAndDropsAddresses() throws Exception {
        shortCutJM jm = open("", "");
        EditText to = jm.findViewById(R.id.editTextMails);
        // The third save repeats the first address, so the list keeps two entries and the last
        // toast is the duplicate notice.
        for (String a : new String[]{"a@mail.example", "b@mail.example", "a@mail.example"}) {
            to.setText(a);
            jm.findViewById(R.id.btn_saveaddress).performLongClick();
        }
        assertEquals("Already exist", ShadowToast.getTextOfLatestToast());

        // A new activity instance must show the two saved entries.
        jm = Robolectric.buildActivity(shortCutJM.class).setup().get();
        to = jm.findViewById(R.id.editTextMails);
        // An ACTION_UP at the right edge of the field (width - 1, or 0 before layout) opens the
        // popup lpw.
        to.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, Math.max(to.getWidth() - 1, 0), 1, 0));
        assertTrue(jm.lpw.isShowing());
        assertEquals(2, jm.lpw.getListView().getAdapter().getCount());
        // Row 1 is the second address saved.
        jm.lpw.performItemClick(1);
        assertEquals("b@mail.example", to.getText().toString());
        jm.findViewById(R.id.btn_dele_address).performLongClick();
        assertEquals("Removing b@mail.example", ShadowToast.getTextOfLatestToast());

        // After the removal, a new instance lists only the first address.
        jm = Robolectric.buildActivity(shortCutJM.class).setup().get();
        assertEquals(1, jm.adaptlpw.getCount());
        assertEquals("a@mail.example", jm.adaptlpw.getItem(0));
    }

    @Test
    public void j31_wrongAddressIsRefusedAsTheCodeChecks() throws Exception {
        // With no group and the address a@b, a send is refused with the noaddressnogroup toast,
        // and the button stays enabled.
        shortCutJM jm = open("", "a@b");
        EditText to = jm.findViewById(R.id.editTextMails);
        View send = jm.findViewById(R.id.btn_sendtextmsgmail_);
        send.performClick();
        AppRun.idle();
        assertEquals(jm.getString(R.string.noaddressnogroup), ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled());

        // Once a group is set, ab@c> gets past the app's own check, and the refusal comes back
        // later as a toast. Waiting until the button is enabled covers that round trip.
        Utils.putSharedPrefS("marinaid", "wrongg", AppRun.app());
        to.setText("ab@c>");   // long enough and with '@', but no mail address
        send.performClick();
        AppRun.waitFor(send::isEnabled);
        assertEquals("gmail rejected", ShadowToast.getTextOfLatestToast());

        // A valid address then goes through; mailTo asserts exactly one mail to it.
        to.setText("ok@mail.example");
        send.performClick();
        mailTo("ok@mail.example");
    }

    @Test
    public void j31_buttonsComeBackWithoutNetworkAndAfterAShotThatCantBeRead() throws Exception {
        shortCutJM jm = open("", "friend@mail.example");
        View send = jm.findViewById(R.id.btn_sendtextmsgmail_), shoot = jm.findViewById(R.id.btn_takepicture);
        ConnectivityManager net = AppRun.app().getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored after the offline part.
        NetworkInfo online = net.getActiveNetworkInfo();
        // With no active network, the toast appears at once and both buttons stay enabled.
        shadowOf(net).setActiveNetworkInfo(null);
        send.performClick();
        assertEquals("No Netwok", ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled() && shoot.isEnabled());

        shadowOf(net).setActiveNetworkInfo(online);
        PhoneCamera.unreadable = true;
        // The flag is cleared in finally, so a failed click still leaves later tests with readable
        // shots.
        try { shoot.performClick(); } finally { PhoneCamera.unreadable = false; }
        AppRun.waitFor(shoot::isEnabled);
        assertEquals("mail sent successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j27_galleryButtonOpensTheGroupsWebPageOrTellsThereIsNoGroup() throws Exception {
        shortCutJM jm = open("galjm", "");
        jm.findViewById(R.id.btn_gallery).performClick();
        android.content.Intent page;
        while ((page = shadowOf(jm).getNextStartedActivity()) != null && page.getData() == null) { } // the permission requests pass by
        // The group name from open() goes into the page's myKey parameter.
        assertEquals("http://www.mapgallery.example/MainDisp_WebMapView.php?myKey=galjm", page.getDataString());
        // With the group emptied, the same button gives the nogroup4gallery toast.
        Utils.putSharedPrefS("marinaid", "", AppRun.app());
        jm.findViewById(R.id.btn_gallery).performClick();
        assertEquals(jm.getString(R.string.nogroup4gallery), ShadowToast.getTextOfLatestToast());
    }

    /** The shortcut as the user opens it, with the group and address of earlier use; the phone is in the group's chat. */
    private shortCutJM open(String group, String to) throws Exception {
        // The server and GreenMail are started first. The purge drops mail from earlier tests,
        // because mailTo expects exactly one message.
        ServerRun.server();
        mail = MailRun.start();
        mail.purgeEmailFromAllMailboxes();
        shadowOf(AppRun.app()).grantPermissions(AppRun.PERMISSIONS);
        // One back-facing camera at id 0, replacing any camera info left by a former test.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The group, sender name and last address that the shortcut starts from; the saved address
        // list is emptied.
        Utils.putSharedPrefS("marinaid", group, AppRun.app());
        Utils.putSharedPrefS("nameonmap", "Taro", AppRun.app());
        Utils.putSharedPrefS("toMails", to, AppRun.app());
        new Utils().putStringArrayPref(AppRun.app(), "addresslist", new ArrayList<>());
        // The last known position, which appears in the gallery file name and in the push text of
        // the photo test.
        MainActivityGPS.last_mLati = 35.5;
        MainActivityGPS.last_mLongi = 139.75;
        // Static flags and the last web message are reset here, so values left by a former test
        // play no part in where or whether a push shows.
        MainActivityGPS._iamForeground = false;
        longService.chattingByShortCut = false;
        FirebaseMessagingService.prev_webMsg = "";
        // Only with a group: the phone's FCM token is registered with the server for that group,
        // as a phone.
        if (!group.isEmpty()) {
            FirebaseMessaging.getInstance();
            // The idle runs the looper so the token is in the fcmtoken preference when the post
            // reads it.
            AppRun.idle();
            ServerRun.post("/FCM/register3.php", "Token=" + Utils.getSharedPrefS("fcmtoken", AppRun.app()) + "&Group_=" + group + "&Device_=phone");
        }
        return Robolectric.buildActivity(shortCutJM.class).setup().get();
    }

    /**
     * Waits for exactly one received mail, then checks its first recipient and that the subject
     * starts with the nameonmap value and a space.
     */
    private MimeMessage mailTo(String address) throws Exception {
        AppRun.waitFor(() -> mail.getReceivedMessages().length == 1);
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals(address, m.getAllRecipients()[0].toString());
        assertTrue(m.getSubject(), m.getSubject().startsWith("Taro "));
        return m;
    }

    /** The text of the latest push shown on this phone, or null. */
    private static String pushed() {
        // Takes the EXTRA_TEXT of the last notification held; String.valueOf turns a missing text
        // into the string "null", not into a null.
        List<Notification> all = shadowOf(AppRun.app().getSystemService(NotificationManager.class)).getAllNotifications();
        return all.isEmpty() ? null : String.valueOf(all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

}
