/*
 * Runs the server-backed jobs for track files, group info, backups and the chat shortcut end to
 * end under Robolectric, working the app's real screens and then checking the files the web server
 * holds under its data folder. Most tests first make a group on the server through create() and
 * preload the saved group and password as shared preferences. The tests then drive dialogs through
 * the dialog() and pick() helpers and wait on files, toasts or preferences with AppRun.waitFor.
 * Tests that stop the server also remove the "standin.web.server" system property, so a later
 * ServerRun call reaches a working server again.
 */
package garnerex.canvasdrawdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** J26-J30: the jobs that keep files, groups and chat on the web server (the stand-in of stubs/). */
@RunWith(RobolectricTestRunner.class)
public class ServerFilesTest {
    /**
     * Two-point track in the app's XML track format. j26 uploads the trimmed text as the
     * password-protected file and a copy with every '5' turned into '6' as the plain one, so the
     * two differ: "139.5" becomes "139.6" and "35.25" becomes "36.26".
     */
    static final String TRACK = "<rootNode><item no=\"0\">0:A:139.5:B:35.25</item>\n<item no=\"1\">1:A:139.75:B:35.5</item></rootNode>\n";
    /**
     * The server folder that holds one subfolder per group, so an upload of group trk26 shows up
     * as yokoGPS/trk26/<name>.
     */
    File yoko;

    @Before
    public void setUp() {
        // Each test gets the folder from whatever server ServerRun.server() returns at that
        // moment, which matters after a test has stopped the previous one.
        yoko = new File(ServerRun.server().dataDir(), "yokoGPS");
        // With "noShow" the intro pager stays closed, so it doesn't cover the screens the tests
        // click on.
        Utils.putSharedPrefS("_showPager", "noShow", AppRun.app());
    }

    @Test
    public void j26_tracksUploadedWithAndWithoutPasswordComeBackAndDelGoesOnTheServer() throws Exception {
        // The group exists on the server before the map opens, so the uploads are accepted under
        // trk26/pw26.
        create("trk26", "pw26");
        AppRun run = new AppRun();
        MainActivityGPS map = run.startMap();
        // Uploads list files from this local TRACK folder, and downloads write back into it.
        File tracks = new File(MainActivityGPS.IRPATH2, "TRACK");
        // The names differ in their first letter, so the download list sorts b26 before
        // crypted_a26, which fixes positions 0 and 1 used below.
        File secret = write(new File(tracks, "a26_trc"), TRACK.trim()), plain = write(new File(tracks, "b26_trc"), TRACK.replace('5', '6'));
        // The text is kept now because the local file is deleted before the download that must
        // recreate it byte for byte.
        String plainText = read(plain);
        // The double tap opens the panel whose group and password fields the upload and download
        // dialogs read.
        Fragment1 panel = AppRun.doubleTap(map);
        ((EditText) panel.rootView.findViewById(R.id.groupx)).setText("trk26");
        ((EditText) panel.rootView.findViewById(R.id.namex)).setText("pw26");

        panel.rootView.findViewById(R.id.upload1).performLongClick();
        AlertDialog up = dialog(map, UploadFileDiagFragment.class);
        // Position 0 with a password uploads the encrypted copy; the server stores it with a
        // "crypted_" prefix, and the local file must still be there afterwards.
        pick(up, 0, "secret");
        up.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> new File(yoko, "trk26/crypted_a26_trc").isFile() && secret.isFile());
        // The coordinate text must not be readable in the server's copy.
        assertFalse(read(new File(yoko, "trk26/crypted_a26_trc")).contains("139.5"));
        // An empty password sends the file under its own name, unencrypted.
        pick(up, 1, "");
        up.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> new File(yoko, "trk26/b26_trc").isFile() && plain.isFile());
        File staging = new File(ServerRun.server().dataDir(), "staging");
        assertTrue(staging.delete());   // the server can't keep uploads now: it answers with an error
        // The same plain entry is uploaded again. The failure must show the upload's error toast
        // and leave the local file in place.
        up.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> "UploadFile2.java failed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())) && plain.isFile());
        // The folder is restored so this test's later steps and the next tests can upload again.
        assertTrue(staging.mkdir());
        up.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Both local copies go, so each file seen after the downloads must have come from the
        // server.
        assertTrue(secret.delete() && plain.delete());
        // The log is emptied here so the check on the password only looks at messages written
        // during the downloads.
        org.robolectric.shadows.ShadowLog.clear();

        panel.rootView.findViewById(R.id.download1).performLongClick();
        // The entries show the server name without "_trc" after a "Dload/Del : " prefix.
        AlertDialog down = dialog(map, DownloadFileDiagFragment2.class);
        Spinner list = down.findViewById(R.id.spbtnx);
        assertEquals("Dload/Del : b26", list.getItemAtPosition(0));
        assertEquals("Dload/Del : crypted_a26", list.getItemAtPosition(1));
        // On this dialog the negative button downloads. With the wrong password the download
        // reports "Download failed" and writes no local file.
        pick(down, 1, "wrong");
        down.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.waitFor(() -> "Download failed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(secret.exists());
        pick(down, 1, "secret");
        down.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The right password must give back exactly the trimmed text that was encrypted.
        AppRun.waitFor(() -> secret.isFile() && TRACK.trim().equals(read(secret)));
        // No log line may contain the password that was typed.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("secret")));
        pick(down, 0, "");
        down.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.waitFor(() -> plain.isFile() && plainText.equals(read(plain)));
        // The positive button deletes the selected entry on the server. The plain file stays
        // there, and the list shrinks to one entry.
        pick(down, 1, "");
        down.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> !new File(yoko, "trk26/crypted_a26_trc").exists());
        assertTrue(new File(yoko, "trk26/b26_trc").isFile());
        assertEquals(1, list.getCount());
        ServerRun.server().stop();   // the network is gone; the next test brings a server up again
        System.getProperties().remove("standin.web.server");
        // With no server, the delete of the remaining entry reports "Delete failed" and must keep
        // the entry selected.
        down.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> "Delete failed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        AppRun.idle();
        assertEquals("Dload/Del : b26", list.getSelectedItem());   // still on the server, so back on the list
        // The file is written into the folder of the server that ServerRun.server() returns now. A
        // retried delete that removes it shows the dialog still works after a failed delete.
        File again = write(new File(ServerRun.server().dataDir(), "yokoGPS/trk26/b26_trc"), TRACK);
        down.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> !again.exists());
    }

    @Test
    public void j27_galleryButtonAndShortcutOpenTheGroupsWebPage() {
        // The group must exist on the server for the gallery button's group check to pass and open
        // the page straight away.
        create("gal27", "pw27");
        // marinaid and yourname are the saved group and password that the screens read when no
        // field is typed in.
        Utils.putSharedPrefS("marinaid", "gal27", AppRun.app());
        Utils.putSharedPrefS("yourname", "pw27", AppRun.app());
        AppRun run = new AppRun();
        MainActivityGPS map = run.startMap();
        // Other activity starts, such as permission requests, can come before the browser intent,
        // so the loop keeps only an ACTION_VIEW intent.
        map.findViewById(R.id.buttonscalem).performLongClick();
        Intent[] browser = new Intent[1];
        AppRun.waitFor(() -> {
            Intent i = shadowOf(map).getNextStartedActivity();
            if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) browser[0] = i;
            return browser[0] != null;
        });
        // The page key is the saved group name.
        assertEquals("http://www.service-host.example/MainDisp_WebMapView.php?myKey=gal27", browser[0].getDataString());

        // The shortcut starts its browser intent while it is being set up, so it is already
        // queued. Its host differs from the map button's host, and the test pins both.
        GalleryShortCut shortcut = Robolectric.buildActivity(GalleryShortCut.class).setup().get();
        Intent next = shadowOf(shortcut).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http://www.app.example/MainDisp_WebMapView.php?myKey=gal27", next.getDataString());
    }

    @Test
    public void j28_infoShowsVersionDeviceAndGroupPicksASavedGroupAndDeletesItOnTheServer() throws Exception {
        create("del28", "pw28");
        // The saved-groups map holds del28 with its password, which feeds the drop-down list of
        // earlier groups.
        saved("del28", "pw28");
        // With an empty group the info text ends in "Group = *Not set".
        Utils.putSharedPrefS("marinaid", "", AppRun.app());
        ShortCutInfo info = Robolectric.buildActivity(ShortCutInfo.class).setup().get();
        TextView shown = info.findViewById(R.id.versionetc_);
        // The device line must match what the app wrote to myGPS/DeviceName.txt, so the test reads
        // the file rather than fixing a name.
        String device = read(new File(AppRun.app().getExternalFilesDir(null), "myGPS/DeviceName.txt"));
        assertEquals("** App. Version etc **\nVersion = v8.49\nDevice = " + device + "\nGroup = *Not set", shown.getText().toString());
        EditText group = info.findViewById(R.id.group);
        long t = SystemClock.uptimeMillis();
        // An ACTION_UP near the right edge (width minus 2, y of 5) is the touch on the field's
        // drop-down icon that opens the saved-groups popup.
        group.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, group.getWidth() - 2, 5, 0));
        assertTrue(info.lpw.isShowing());
        // Choosing entry 0 fills in that group's saved password and updates the group line of the
        // info text.
        info.lpw.performItemClick(0);
        assertEquals("pw28", ((EditText) info.findViewById(R.id.passwd)).getText().toString());
        assertTrue(shown.getText().toString().endsWith("Group = del28"));
        // The long click asks for confirmation in a myDialog, and its positive button sends the
        // delete.
        info.findViewById(R.id.deletegroup).performLongClick();
        dialog(info, myDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("del28"));
        // After the delete, a check of the same group and password must answer with a reply
        // starting "case3" instead of the "case1" a live group gives.
        assertTrue(ServerRun.post("/phpTest.php", "groupchk=CHK,GROUP,del28,pw28").startsWith("case3"));
        // The group is also dropped from the saved list once the server has deleted it.
        assertEquals(0, info.adaptlpw.getCount());
        AppRun.assertOverHttps("/phpTest.php");
    }

    @Test
    public void j28_deleteThatCannotReachTheServerKeepsTheGroup() throws Exception {
        create("keep28", "pw28");
        saved("keep28", "pw28");
        Utils.putSharedPrefS("marinaid", "keep28", AppRun.app());
        Utils.putSharedPrefS("yourname", "pw28", AppRun.app());
        ShortCutInfo info = Robolectric.buildActivity(ShortCutInfo.class).setup().get();
        info.findViewById(R.id.deletegroup).performLongClick();
        AlertDialog confirm = dialog(info, myDialog.class);
        // The server stops after the confirmation is already on screen, so only the delete request
        // itself fails.
        ServerRun.server().stop(); // the server can't be reached any more (the next test brings up a new one)
        System.getProperties().remove("standin.web.server");
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("keep28"));
        // A delete that never reached the server keeps the group both in the popup list and in the
        // stored "map".
        assertEquals(1, info.adaptlpw.getCount());
        assertTrue(new Utils().readFrom(AppRun.app(), "map").containsKey("keep28"));
    }

    @Test
    public void j29_backupUploadedListedDownloadedAndUnzippedAndOfflineNoticeCloses() throws Exception {
        create("bk29", "pw29");
        Utils.putSharedPrefS("marinaid", "bk29", AppRun.app());
        Utils.putSharedPrefS("yourname", "pw29", AppRun.app());
        // This file must come back through a backup zip that is uploaded, downloaded and unzipped.
        File track = write(new File(AppRun.app().getExternalFilesDir(null), "myGPS/TRACK/c29_trc"), TRACK);
        ShortCutBackUp backup = Robolectric.buildActivity(ShortCutBackUp.class).setup().get();
        ((EditText) backup.findViewById(R.id.zippaswdORupname)).setText("mine29");
        backup.findViewById(R.id.upload_button).performLongClick();
        File onServer = new File(yoko, "bk29/BackUpMyGPS/mine29_myGPS_up0.zip");
        AppRun.waitFor(onServer::isFile);
        // The backup screen reports success with this toast text.
        assertEquals("Succeeded sending photo", ShadowToast.getTextOfLatestToast());
        AppRun.assertOverHttps("/phpTest.php");
        File staging = new File(ServerRun.server().dataDir(), "staging");
        assertTrue(staging.delete());   // the server can't keep uploads now: it answers with an error
        backup.findViewById(R.id.upload_button).performLongClick();
        AppRun.waitFor(() -> "Failed sending photo".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // After a failed upload, the zip is left in the app's files folder.
        assertTrue(new File(AppRun.app().getExternalFilesDir(null), "mine29_myGPS_up0.zip").isFile());   // kept for another try
        assertTrue(staging.mkdir());
        // The track is removed so that only unzipping the downloaded backup can bring it back.
        assertTrue(track.delete());

        backup.findViewById(R.id.download_button).performLongClick();
        AlertDialog down = dialog(backup, DownloadFileDiagFragment2.class);
        // The dialog opens with the uploaded zip already selected.
        assertEquals("mine29_myGPS_up0.zip", ((Spinner) down.findViewById(R.id.spbtnx)).getSelectedItem());
        // The negative button downloads and unzips. The restored track must equal the TRACK text
        // exactly, including its trailing newline.
        down.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.waitFor(() -> track.isFile() && TRACK.equals(read(track)));
        // The positive button deletes the backup on the server.
        down.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> !onServer.exists());
        assertTrue(track.delete());   // a backup screen opened later unzips nothing

        // A null active network makes the next backup screen open in its offline state.
        shadowOf(AppRun.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ShortCutBackUp offline = Robolectric.buildActivity(ShortCutBackUp.class).setup().get();
        // The offline notice is a myDialog. Its negative button must finish the screen, and no
        // backup is unzipped.
        dialog(offline, myDialog.class).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        assertTrue(offline.isFinishing());
        assertFalse(track.exists());
    }

    @Test
    public void j30_chatShortcutJoinsSendsReceivesAndClearsHistory() throws Exception {
        create("chat30", "pw30");
        Utils.putSharedPrefS("marinaid", "chat30", AppRun.app());
        Utils.putSharedPrefS("yourname", "pw30", AppRun.app());
        Utils.putSharedPrefS("nameonmap", "Ann", AppRun.app());
        // "never" keeps the chat tutorial from showing (the next test shows the tutorial's
        // positive button stores it).
        Utils.putSharedPrefS("scchatdesc", "never", AppRun.app());
        // The message history starts empty so the cleared-history check below is meaningful.
        new Utils().putStringArrayPref(AppRun.app(), "msghistorypref", new java.util.ArrayList<>());
        // the app alone, as after a start of its own: a token, no map screen, no GPS service
        MainActivityGPS._iamForeground = false;
        longService.chattingByShortCut = true;
        longService._MapsHelpOn = longService._MapsActivityOn = false;
        // The messaging instance is made and the looper idled before the screen opens, so the app
        // already has a token for the join to register.
        FirebaseMessaging.getInstance();
        AppRun.idle();
        ShortCutChat chat = Robolectric.buildActivity(ShortCutChat.class).setup().get();

        chat.findViewById(R.id.validateuidpwd).performLongClick();
        // A successful join stores the group as RegisteredGname.
        AppRun.waitFor(() -> "chat30".equals(Utils.getSharedPrefS("RegisteredGname", chat)));
        ((EditText) chat.findViewById(R.id.msgtosend)).setText("hello from 30");
        chat.findViewById(R.id.sendmsgbtn).performClick();
        TextView shown = chat.findViewById(R.id.showtext1_);
        AppRun.waitFor(() -> shown.getText().toString().contains("hello from 30"));
        // The app shows its own messages with a ">> Me : " prefix instead of the sender's name.
        assertTrue(shown.getText().toString().contains(">> Me : "));

        // A long click on send clears both the shown text and the stored history.
        chat.findViewById(R.id.sendmsgbtn).performLongClick();
        assertEquals("", shown.getText().toString());
        assertTrue(new Utils().getStringArrayPref(chat, "msghistorypref").isEmpty());
    }

    @Test
    public void j30_chatShortcutTutorialTemplatesVoiceAndOfflineNotices() {
        // The voice and template language starts as English, so template 2 reads in English before
        // the switch.
        Utils.putSharedPrefS("tmplvoicelang_JPEN", "EN", AppRun.app());
        ShortCutChat chat = Robolectric.buildActivity(ShortCutChat.class).setup().get();
        // With no "scchatdesc" stored the tutorial opens, and its positive button stores "never".
        dialog(chat, myDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals("never", Utils.getSharedPrefS("scchatdesc", chat));

        MyAutoCompleteTextView msg = chat.findViewById(R.id.msgtosend);
        msg.showDropDown();
        AppRun.idle();
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Choosing template 2 replaces the message text with it. The language button then swaps
        // the list, so entry 2 becomes the Japanese text.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("I have arrived.", msg.getText().toString());
        chat.findViewById(R.id.tmplvoicelang).performClick();
        assertEquals("到着しました。", msg.getAdapter().getItem(2));

        // The click starts the recognizer. The shadow then feeds it a ready event and one result.
        chat.findViewById(R.id.voicerecog).performClick();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("at the pier")));
        shadowOf(recognizer).triggerOnResults(results);
        assertEquals("I have arrived. at the pier ", msg.getText().toString());

        shadowOf(AppRun.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Sending with no network opens a simpleDialogFrag instead of posting.
        chat.findViewById(R.id.sendmsgbtn).performClick();
        dialog(chat, simpleDialogFrag.class);
        // A chat screen opened offline hides its chat panel and shows the offline myDialog.
        ShortCutChat offline = Robolectric.buildActivity(ShortCutChat.class).setup().get();
        assertEquals(View.INVISIBLE, offline.findViewById(R.id._chatpanel).getVisibility());
        dialog(offline, myDialog.class);
    }

    @Test
    public void j30_chatShortcutJoinWithAMistypedPasswordKeepsTheSavedOne() throws Exception {
        create("mis30", "pw30");
        saved("mis30", "pw30");
        Utils.putSharedPrefS("marinaid", "mis30", AppRun.app());
        // The typed password differs from the saved one, so the join fails with a toast that names
        // it.
        Utils.putSharedPrefS("yourname", "typo30", AppRun.app());
        ShortCutChat chat = Robolectric.buildActivity(ShortCutChat.class).setup().get();
        chat.findViewById(R.id.validateuidpwd).performLongClick();
        AppRun.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("typo30"));
        // Choosing the saved group from the popup restores its saved password in the field.
        chat.lpw.show();
        chat.lpw.performItemClick(0);
        assertEquals("pw30", ((EditText) chat.findViewById(R.id.passwd)).getText().toString());
    }

    @Test
    public void j30_chatShortcutJoinThatCannotRegisterStoresNoRegistration() throws Exception {
        create("reg30", "pw30");
        Utils.putSharedPrefS("marinaid", "reg30", AppRun.app());
        Utils.putSharedPrefS("yourname", "pw30", AppRun.app());
        ShortCutChat chat = Robolectric.buildActivity(ShortCutChat.class).setup().get();
        chat.findViewById(R.id.validateuidpwd).performLongClick();
        // The loop waits at most 500 × 20 ms, 10 seconds, for the main looper to get work, which
        // is the group check's answer coming back.
        for (int i = 0; i < 500 && shadowOf(android.os.Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20); // the check answered
        ServerRun.server().stop(); // then the server can't be reached (the next test brings up a new one)
        System.getProperties().remove("standin.web.server");
        AppRun.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("reg30"));
        // With the server gone after the check, the registration fails and no group is stored as
        // registered.
        assertEquals("", Utils.getSharedPrefS("RegisteredGname", chat));
    }

    @Test
    public void j30_chatShortcutLeftAndResumedKeepsItsHistoryAndItsVoiceInput() {
        // An entry already in the history must survive the screen being left and resumed.
        new Utils().putStringArrayPref(AppRun.app(), "msghistorypref", new ArrayList<>(Arrays.asList("Bob : 1/2 3:04@old")));
        // The own name contains '(', and a message from that name must still be stored as "Me".
        Utils.putSharedPrefS("nameonmap", "Ann(", AppRun.app());
        org.robolectric.android.controller.ActivityController<ShortCutChat> c = Robolectric.buildActivity(ShortCutChat.class).setup();
        c.get().findViewById(R.id.voicerecog).performClick();
        // The screen is left while voice input runs and then comes back, and the looper is idled
        // for 10 seconds.
        c.pause().stop().restart().resume();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        c.get().findViewById(R.id.voicerecog).performClick();
        // A second voice click must not be turned away as still running, so leaving the screen
        // ended the first recognition.
        assertFalse("Voice running now!".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A message from the own name arrives through the view model the same way the app delivers
        // it.
        ShortCutChat.viewModelMsgX.setMarinaIconx(new String[]{"msgfromAppSC", "Ann( : 1/2 3:05@new", "icon0"});
        AppRun.idle();
        c.pause().stop();
        // Stopping the screen saves the history: the old entry, then the new one with the own name
        // replaced by "Me".
        assertEquals(Arrays.asList("Bob : 1/2 3:04@old", "Me : 1/2 3:05@new"), new Utils().getStringArrayPref(c.get(), "msghistorypref"));
    }

    @Test
    public void shortcutsRefusedByTheServerForgetTheGroupOrSendNothing() throws Exception {
        // The group is saved on the phone but was never created on the server.
        saved("gone31", "pw31");
        Utils.putSharedPrefS("marinaid", "gone31", AppRun.app());
        Utils.putSharedPrefS("yourname", "pw31", AppRun.app());
        ShortCutInfo info = Robolectric.buildActivity(ShortCutInfo.class).setup().get();
        info.findViewById(R.id.deletegroup).performLongClick();
        // The server refuses the delete with "Group not exist", and the phone then forgets the
        // group and clears marinaid.
        AppRun.waitFor(() -> "Group not exist".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(new Utils().readFrom(AppRun.app(), "map").containsKey("gone31"));
        assertEquals("", Utils.getSharedPrefS("marinaid", AppRun.app()));

        create("bk31", "pw31");
        Utils.putSharedPrefS("marinaid", "bk31", AppRun.app());
        // The group exists on the server, but the saved password is wrong.
        Utils.putSharedPrefS("yourname", "wrong31", AppRun.app());
        ShortCutBackUp backup = Robolectric.buildActivity(ShortCutBackUp.class).setup().get();
        ((EditText) backup.findViewById(R.id.zippaswdORupname)).setText("no31");
        backup.findViewById(R.id.upload_button).performLongClick();
        AppRun.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("group/password is wrong"));
        // The refused upload leaves neither a server folder nor a local zip.
        assertFalse(new File(yoko, "bk31/BackUpMyGPS").exists());
        assertFalse(new File(AppRun.app().getExternalFilesDir(null), "no31_myGPS_up0.zip").exists());
    }

    // --- the user's and the other phones' part


    /** Chooses a list entry in an upload/download dialog and types the password. */
    static void pick(AlertDialog d, int position, String password) {
        // The spinner is the list of files in both the upload and the download dialogs.
        Spinner s = d.findViewById(R.id.spbtnx);
        s.setSelection(position);
        // The looper is idled so the selection takes effect before the password is typed.
        AppRun.idle();
        ((EditText) d.findViewById(R.id.passwd)).setText(password);
    }

    /**
     * Polls the activity's fragments until one of the given class has a dialog, and returns the
     * last match as an AlertDialog. The fragment class must build an AlertDialog or the cast
     * fails.
     */
    static AlertDialog dialog(FragmentActivity a, Class<? extends DialogFragment> cls) {
        DialogFragment[] found = new DialogFragment[1];
        AppRun.waitFor(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (cls.isInstance(f) && ((DialogFragment) f).getDialog() != null) found[0] = (DialogFragment) f;
            }
            return found[0] != null;
        });
        return (AlertDialog) found[0].getDialog();
    }

    /** Another phone makes the group (as GroupOperations does), so each test starts from a known group. */
    static void create(String group, String password) {
        // The command is one comma-separated form field, CRE,GROUP,<group>,<password>. CHK with
        // the same fields checks a group, as the tests do afterwards.
        ServerRun.post("/phpTest.php", "groupchk=CRE,GROUP," + group + "," + password);
    }

    /** The group and password that the phone saved when it joined earlier. */
    static void saved(String group, String password) {
        // Writes a one-entry map under the name "map", which the shortcuts' saved-groups lists
        // read and which is checked with readFrom.
        java.util.HashMap<String, String> saved = new java.util.HashMap<>();
        saved.put(group, password);
        new Utils().writeto(AppRun.app(), saved, "map");
    }


    static File write(File f, String text) throws Exception {
        // Parent folders are made first so tests can write straight into folders that don't exist
        // yet. Returning the file lets callers declare and write in one step.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) {
        // On any read error this gives null instead of throwing, so waitFor conditions using
        // equals() stay false until the file is there.
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

}
