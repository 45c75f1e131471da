/*
 * Drives the jobs that talk to the web server from the map screen and the chat shortcut: group
 * checks and creation through GroupOperations, FCM token registration, chat sends, pushed web
 * messages and notifications, other devices' positions, sending the own position, and a fishing
 * point's upload and download. Each map test opens through start(), which resets the group, token
 * and history preferences and waits until the app has an FCM token. push() delivers data messages
 * to that token. Tests that clear static fields and recreate the activity check that open dialogs
 * come back as after a new process.
 */
package garnerex.canvasdrawdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** J20-J25: the jobs that talk to the web server stand-in, each from the map screen as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test has its own AppRun and the activities
     * and services it started.
     */
    private final AppRun run = new AppRun();
    private final Context app = AppRun.app();

    @Test
    public void j20_groupCheckWrongPasswordAndUnknownGroupCreatedThenActionGoesOn() {
        // The group is not on the server yet, so the chat long click asks through GroupOperations
        // whether to create it.
        MainActivityGPS map = start("j20grp", "pw20");
        map.findViewById(R.id.btndispnewold).performLongClick();      // chat: the group is not on the server
        GroupOperations ask = await(map, GroupOperations.class);
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast joins the created-group text and the group name with " \n".
        AppRun.waitFor(() -> map.findViewById(R.id._chatpanel).getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.showedToast(map.getString(R.string.groupcreated) + " \nj20grp"));

        // Now the check passes with the right password (case1), so the gallery opens without a
        // dialog.
        map.findViewById(R.id.buttonscalem).performLongClick();       // gallery: case1 goes straight on
        assertEquals("http://www.service-host.example/MainDisp_WebMapView.php?myKey=j20grp", awaitStarted(map).getDataString());

        Utils.putSharedPrefS("yourname", "bad", app);
        map.findViewById(R.id.buttonscalem).performLongClick();
        // With a wrong password, GroupOperations opens with the gOKpBAD toast and the bad password
        // already filled in.
        GroupOperations fix = await(map, GroupOperations.class);
        assertTrue(ShadowToast.showedToast(map.getString(R.string.gOKpBAD)));
        EditText password = fix.getDialog().findViewById(R.id.passwordg_);
        assertEquals("bad", password.getText().toString());
        password.setText("pw20");
        ((AlertDialog) fix.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("http://www.service-host.example/MainDisp_WebMapView.php?myKey=j20grp", awaitStarted(map).getDataString());
        // Confirming the corrected password also stores it as the saved password.
        assertEquals("pw20", Utils.getSharedPrefS("yourname", app));

        // The first long click closes the open chat panel. The bad password and cleared
        // RegisteredToken make the next opening go through the fix and a fresh token registration.
        map.findViewById(R.id.btndispnewold).performLongClick();      // chat: closes the panel, then a fixed password opens it
        AppRun.waitFor(() -> map.findViewById(R.id._chatpanel).getVisibility() != View.VISIBLE);
        Utils.putSharedPrefS("yourname", "bad", app);
        Utils.putSharedPrefS("RegisteredToken", "", app);
        map.findViewById(R.id.btndispnewold).performLongClick();
        GroupOperations chatFix = await(map, GroupOperations.class);
        ((EditText) chatFix.getDialog().findViewById(R.id.passwordg_)).setText("pw20");
        ((AlertDialog) chatFix.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> map.findViewById(R.id._chatpanel).getVisibility() == View.VISIBLE
                && Utils.getSharedPrefS("fcmtoken", app).equals(Utils.getSharedPrefS("RegisteredToken", app)));
        AppRun.assertOverHttps("/phpTest.php");
    }

    @Test
    public void j20_groupDialogRestoredInANewProcessStillGoesOnToTheChat() {
        MainActivityGPS map = start("j20new", "pw20");
        map.findViewById(R.id.btndispnewold).performLongClick();
        await(map, GroupOperations.class);
        // Nulling these statics makes the recreated dialog rely only on its saved state.
        GroupOperations.operation_1 = GroupOperations.folderName_1 = GroupOperations.passWd_1 = null;  // the process ended
        MainActivityGPS back = (MainActivityGPS) run.controller(map).recreate().get();
        ((AlertDialog) await(back, GroupOperations.class).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> back.findViewById(R.id._chatpanel).getVisibility() == View.VISIBLE);
    }

    @Test
    public void j21_chatRegistrationSendsTheFcmTokenAndOpensTheChatPanel() throws IOException {
        // The group is created directly on the server. The map starts with no saved group, so only
        // the panel's fields name it.
        ServerRun.post("/phpTest.php", "groupchk=CRE,GROUP,j21grp,pw21");
        MainActivityGPS map = start("", "");
        Fragment1 panel = AppRun.doubleTap(map);                                 // the chat group is typed in the panel
        ((EditText) panel.getView().findViewById(R.id.groupx)).setText("j21grp");
        ((EditText) panel.getView().findViewById(R.id.namex)).setText("pw21");
        // The long click registers the current FCM token. Success is seen when RegisteredToken
        // equals fcmtoken.
        panel.getView().findViewById(R.id.registx).performLongClick();
        String token = Utils.getSharedPrefS("fcmtoken", app);
        AppRun.waitFor(() -> token.equals(Utils.getSharedPrefS("RegisteredToken", app)));
        assertEquals(map.getString(R.string.registered_) + " : j21grp", ShadowToast.getTextOfLatestToast());

        AppRun.doubleTap(map);                                                   // the double tap closes the panel
        map.findViewById(R.id.btndispnewold).performLongClick();
        AppRun.waitFor(() -> map.findViewById(R.id._chatpanel).getVisibility() == View.VISIBLE);
        // The server's push script answers with a reply that includes "success":1 when the group's
        // registered token got the message. The '+' in the form body arrives as a space, so the
        // chat shows "hi j21".
        assertTrue(ServerRun.post("/FCM/push_notification3msg.php", "sendfcm=hi+j21&group_=j21grp").contains("\"success\":1,"));
        TextView chat = map.findViewById(R.id.showtext1_);
        AppRun.waitFor(() -> chat.getText().toString().contains("hi j21"));
    }

    @Test
    public void j21_registrationThatFailedIsDoneWhenTheServerIsBack() {
        ServerRun.server().stop();                                               // the server is out of reach at the start
        MainActivityGPS map = start("j21off", "pw21");
        // Starting with the server stopped, registration fails with the netnotavail toast and
        // stores no token.
        AppRun.waitFor(() -> map.getString(R.string.netnotavail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", Utils.getSharedPrefS("RegisteredToken", app));
        System.getProperties().remove("standin.web.server");                    // ServerRun brings up a new one
        ServerRun.post("/phpTest.php", "groupchk=CRE,GROUP,j21off,pw21");
        // Opening the chat later registers the token again, now against a working server.
        map.findViewById(R.id.btndispnewold).performLongClick();
        AppRun.waitFor(() -> Utils.getSharedPrefS("fcmtoken", app).equals(Utils.getSharedPrefS("RegisteredToken", app)));
    }

    @Test
    public void j22_messageSentFromTheMapComesBackAsMe() throws IOException {
        ServerRun.post("/phpTest.php", "groupchk=CRE,GROUP,j22grp,pw22");
        MainActivityGPS map = start("j22grp", "pw22");
        map.findViewById(R.id.btndispnewold).performLongClick();
        AppRun.waitFor(() -> Utils.getSharedPrefS("fcmtoken", app).equals(Utils.getSharedPrefS("RegisteredToken", app)));
        ((EditText) map.findViewById(R.id.msgtosend)).setText("fish here j22");
        map.findViewById(R.id.sendmsgbtn).performClick();
        TextView chat = map.findViewById(R.id.showtext1_);
        AppRun.waitFor(() -> chat.getText().toString().contains("fish here j22"));
        // The own line is one character, " ME : ", then month/day hour:minutes, a newline and the
        // text, as in "x ME : 5/6 7:08\nfish here j22".
        assertTrue(chat.getText().toString(), chat.getText().toString().matches("(?s)^. ME : \\d+/\\d+ \\d+:\\d\\d\\nfish here j22.*"));
        assertEquals(View.VISIBLE, map.findViewById(R.id._chatpanel).getVisibility());
        AppRun.assertOverHttps("/FCM/push_notification3msg.php");
    }

    @Test
    public void j23_webMessageShowsItsDialogAndInTheBackgroundANotification() {
        MainActivityGPS map = start("j23grp", "pw23");
        String token = Utils.getSharedPrefS("fcmtoken", app);
        // With the chat shortcut marked as not running, the map screen handles the pushed
        // messages.
        ShortCutChat.iAmAlive = false;
        // A message starting "WEB::" opens a myDialog that shows the whole text.
        push(token, "WEB::boat race at 10 j23");
        myDialog dialog = await(map, myDialog.class);
        assertEquals("WEB::boat race at 10 j23", ((TextView) dialog.getDialog().findViewById(R.id.foldername)).getText().toString());

        // Once the map is paused, an ordinary message becomes notification 0 instead.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(map);
        push(token, "Bob : 5/6 7:08@back in port j23");
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Bob : 5/6 7:08@back in port j23", shadowOf(n).getContentText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(JustMsg.class.getName(), tap.getComponent().getClassName());
        // The tap intent opens JustMsg with the '@' between header and text turned into a newline.
        assertEquals("Bob : 5/6 7:08\nback in port j23", tap.getStringExtra("keyName"));
        // The text "picture is up" makes the notification open the group's gallery page. Its key
        // is j23grp, the gname that push() sends.
        push(token, "Bob : 5/6 7:09@picture is up j23");                   // a photo's notification opens the gallery
        Notification photo = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("http://www.app.example/MainDisp_WebMapView.php?myKey=j23grp",
                shadowOf(photo.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void j23_webMessageDialogRestoredInANewProcessShowsTheMessage() {
        MainActivityGPS map = start("j23grp", "pw23");
        ShortCutChat.iAmAlive = false;
        push(Utils.getSharedPrefS("fcmtoken", app), "WEB::boat race at 11 j23");
        await(map, myDialog.class);
        // Nulling the dialog's statics checks that the recreated dialog takes the message from its
        // own saved state.
        myDialog.message_1 = myDialog.TITLE_1 = myDialog.foreback_1 = myDialog.grpname_1 = null;      // the process ended
        myDialog dialog = await((MainActivityGPS) run.controller(map).recreate().get(), myDialog.class);
        assertEquals("WEB::boat race at 11 j23", ((TextView) dialog.getDialog().findViewById(R.id.foldername)).getText().toString());
    }

    @Test
    public void j27_pictureIsUpLinkInTheChatOpensTheGroupsGallery() {
        ServerRun.post("/phpTest.php", "groupchk=CRE,GROUP,j27grp,pw27");
        MainActivityGPS map = start("j27grp", "pw27");
        // The chat link's key below is the saved group j27grp, not the gname j23grp that push()
        // sends.
        push(Utils.getSharedPrefS("fcmtoken", app), "Bob : 5/6 7:10@new picture is up j27");
        TextView chat = map.findViewById(R.id.showtext1_);
        android.text.Spanned text = (android.text.Spanned) chat.getText();
        int at = text.toString().indexOf("picture is up");
        // Exactly one clickable span covers the phrase, and clicking it opens the gallery.
        android.text.style.ClickableSpan[] link = text.getSpans(at, at, android.text.style.ClickableSpan.class);
        assertEquals(1, link.length);
        link[0].onClick(chat);
        assertEquals("http://www.service-host.example/MainDisp_WebMapView.php?myKey=j27grp", awaitStarted(map).getDataString());
    }

    @Test
    public void j21_chatShortcutCreatesAnUnknownGroupThroughGroupOperationsThenJoins() {
        ServerRun.server();
        for (String[] p : new String[][]{{"marinaid", "sc21new"}, {"yourname", "pw21"}, {"nameonmap", "Ann"},
                {"scchatdesc", "never"}, {"RegisteredGname", ""}}) {
            Utils.putSharedPrefS(p[0], p[1], app);
        }
        FirebaseMessaging.getInstance();
        AppRun.idle();
        // The chat shortcut alone, with a token, and with a group that the server doesn't know.
        ShortCutChat chat = org.robolectric.Robolectric.buildActivity(ShortCutChat.class).setup().get();
        chat.findViewById(R.id.validateuidpwd).performLongClick();
        GroupOperations ask = await(chat, GroupOperations.class);
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The check is polled until it answers case1, which is when the creation has reached the
        // server.
        AppRun.waitFor(() -> ServerRun.post("/phpTest.php", "groupchk=CHK,GROUP,sc21new,pw21").startsWith("case1"));
        // A second join then registers and stores the group as RegisteredGname.
        chat.findViewById(R.id.validateuidpwd).performLongClick();
        AppRun.waitFor(() -> "sc21new".equals(Utils.getSharedPrefS("RegisteredGname", app)));
    }

    @Test
    public void j24_otherDevicesPositionsAreDrawnAsBoats() throws IOException {
        ServerRun.post("/phpTest.php", "groupchk=CRE,GROUP,j24grp,pw24");
        // Each post reports one device: group, device id, a time field, longitude, latitude, icon
        // and name, with %2C for each comma. A boat is named by the name, '@' and the last four
        // digits of the time field, so 05061230 gives Bob@1230.
        ServerRun.post("/receiveData.php?1", "mydata=j24grp%2Cmgps_Other01%2C05061230%2C139.71%2C35.61%2Cicon4%2CBob");
        ServerRun.post("/receiveData.php?2", "mydata=j24grp%2Cmgps_Other02%2C05061231%2C139.72%2C35.62%2Cicon0%2CLongname");
        ServerRun.post("/receiveData.php?3", "mydata=j24grp%2Cmgps_Other03%2C05061232%2C139.73%2C35.63%2Cicon2%2CCy%0A"); // the reply gets an empty line
        MainActivityGPS map = start("j24grp", "pw24");
        // A fix near the posted positions, then the mark button long click, lets the service fetch
        // the group's positions. The poll runs the services each time until both boats are drawn.
        run.fix(35.60, 139.70, 0, 1);
        map.findViewById(R.id.markbtn_).performLongClick();
        AppRun.waitFor(() -> {
            run.runServices();
            return boat(map, "Bob@1230") != null && boat(map, "noname@1231") != null;
        });
        boatP bob = boat(map, "Bob@1230");
        // x_ holds the longitude and y_ the latitude of the posted line.
        assertEquals(139.71, bob.x_, 1e-9);
        assertEquals(35.61, bob.y_, 1e-9);
        assertEquals(4, bob.iconid_);
        // Longname has more than 6 characters and so becomes "noname", and icon0 is drawn with
        // icon id 6.
        assertEquals(6, boat(map, "noname@1231").iconid_);            // a name over 6 chars and icon0 get the defaults
    }

    @Test
    public void j24_ownPositionIsSentAtTheFirstFixThenOnlyAfterTheInterval() {
        ServerRun.post("/phpTest.php", "groupchk=CRE,GROUP,j24own,pw24");
        // With this flag set, the first fix is sent at once.
        longService.sendingFirstLocation = true;                              // as in a new app process
        start("j24own", "pw24");
        // Lines on the server start with "mgps_" and the device, followed by a comma.
        String me = "mgps_" + MainActivityGPS._mDevice + ",";
        double[] lat = {35.60, 35.61, 35.62};
        int sent = longService.sentTimer;
        for (int i = 0; i < 3; i++) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(60));
            // The three fixes come 60 seconds apart. Only the third is moved beyond the send
            // interval, so the sends are the first fix and the third.
            if (i == 2) run.service(longService.class).lastTimex_ -= 901;     // the service's clock: 15 minutes later
            run.fix(lat[i], 139.70, 0, 1);
            // For i = 1 the last line on the server must still hold lat[0], and the double 35.60
            // prints as "35.6", giving "139.7,35.6,icon3,Ann".
            String last = me + ".*,139.7," + lat[i == 1 ? 0 : i] + ",icon3,Ann";   // the 2nd fix is not sent
            // A "peek" post with no position returns the group's lines. The check also waits until
            // no send is in flight.
            AppRun.waitFor(() -> !longService.aTaskBusyNow && ServerRun.post("/receiveData.php",   // asked with no position
                    "mydata=j24own%2Cpeek%2C0%2Cx%2Cx%2Cicon0%2Cx").matches("(?s).*" + last + "\n.*"));
        }
        // One count per send: the first fix and the third.
        assertEquals(sent + 2, longService.sentTimer);
        AppRun.assertOverHttps("/phpTest.php");
    }

    /** The boat of that name that the map's drawing thread drew last. */
    private static boatP boat(MainActivityGPS map, String name) {
        try {
            // The drawing thread can change the list during the stream. That is read as "not yet"
            // so the caller's poll tries again.
            return map.othersXY.stream().filter(b -> b.name_.equals(name)).findFirst().orElse(null);
        } catch (java.util.ConcurrentModificationException e) {
            return null;
        }
    }

    @Test
    public void j25_pointUploadedListedAndDownloadedBack() throws IOException {
        ServerRun.post("/phpTest.php", "groupchk=CRE,GROUP,j25grp,pw25");
        File myGPS = new File(app.getExternalFilesDir(null), "myGPS");
        myGPS.mkdirs();
        // One stored point: longitude, ":A:", latitude, ":B:", then the point's text.
        Files.write(new File(myGPS, "yoTEST.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><rootNode>"
                + "<item no=\"0\">139.75:A:35.5:B:tai \u9bdb,2</item></rootNode>").getBytes(StandardCharsets.UTF_8));
        Utils.putSharedPrefS("prevFP", "0", app);
        MainActivityGPS map = start("j25grp", "pw25");
        Fragment1 panel = AppRun.doubleTap(map);
        // The long click opens an AlertDialog whose neutral button uploads the point. Success
        // shows the point's text followed by " UPLOADED".
        panel.getView().findViewById(R.id.upload9).performLongClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL) != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRun.waitFor(() -> "tai \u9bdb,2 UPLOADED".equals(ShadowToast.getTextOfLatestToast()));

        // The local list is emptied, so a point found after the download came from the server.
        panel.getView().findViewById(R.id.dele1).performClick();
        assertEquals(0, MainActivityGPS.pointListF.size());
        panel.getView().findViewById(R.id.download9).performLongClick();
        DownloadFileDiagFragment2 list = await(map, DownloadFileDiagFragment2.class);
        ((AlertDialog) list.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, MainActivityGPS.pointListF.size());
        FishPoint back = MainActivityGPS.pointListF.get(0);
        assertEquals("tai \u9bdb,2", back.whatFish_);
        assertEquals(139.75, back.x_, 1e-9);
        assertEquals(35.5, back.y_, 1e-9);
    }

    /** The map screen of a user whose group and password are saved; the intro pager was dismissed before. */
    private MainActivityGPS start(String group, String password) {
        // The server is brought up before any preference is read, so the map's first requests find
        // it.
        ServerRun.server();
        for (String[] p : new String[][]{{"_showPager", "noShow"}, {"marinaid", group}, {"yourname", password},
                {"nameonmap", "Ann"}, {"myicon", "icon3"}, {"fcmtoken", ""}, {"RegisteredToken", ""}, {"RegisteredGname", ""}}) {
            Utils.putSharedPrefS(p[0], p[1], app);
        }
        // Clearing the static history keeps chat text from earlier tests out of this one's checks.
        longService.msgHistory = "";
        MainActivityGPS map = run.startMap();
        // Waiting for a token lets push() and the registration checks rely on fcmtoken.
        AppRun.waitFor(() -> !Utils.getSharedPrefS("fcmtoken", app).isEmpty());
        return map;
    }


    private static void push(String token, String message) {
        Map<String, String> data = new HashMap<>();
        // Every push names j23grp as the group, whatever group the test saved.
        data.put("gname", "j23grp");
        data.put("message", message);
        data.put("latilongi", "icon2");
        // delivery must succeed for this token, so a test fails here if the app has no token
        // registered with messaging.
        assertTrue(FirebaseMessaging.deliver(token, data));
        AppRun.idle();
        // The looper is idled twice before the test reads the screen or the notifications.
        AppRun.idle();
    }

    private static Intent awaitStarted(MainActivityGPS map) {
        Intent[] next = new Intent[1];
        AppRun.waitFor(() -> (next[0] = shadowOf(map).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(next[0].getAction()));           // the permission requests pass by
        return next[0];
    }

    /**
     * Like dialog() in ServerFilesTest, but it also requires the dialog to be showing and returns
     * the fragment itself, cast to the class asked for.
     */
    private static <T extends Fragment> T await(androidx.fragment.app.FragmentActivity map, Class<T> cls) {
        Object[] found = new Object[1];
        AppRun.waitFor(() -> {
            for (Fragment f : map.getSupportFragmentManager().getFragments()) {
                if (cls.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) found[0] = f;
            }
            return found[0] != null;
        });
        return cls.cast(found[0]);
    }

}
