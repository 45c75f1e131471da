/*
 * Robolectric tests of the panel that a double tap opens over the main GPS screen: saving,
 * loading, renaming, deleting and exporting tracks, adding fish points through three coordinate
 * forms, saving and removing groups, the map name and icon, stopping GPS, the help pages and the
 * help link in the chat. start clears the preferences and static lists that earlier tests fill,
 * then starts the map screen, so each test opens a fresh panel with openPanel. The helpers fill
 * form fields by resource name, answer the latest text dialog and render the saved fish points as
 * a string to compare. The Toast shadow gives text toasts a view, which setYourIcon needs.
 */
package garnerex.canvasdrawdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** J12-J19: the help marks on the map screen and the panel Fragment1, opened by a double tap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PanelTest.TextToastWithView.class)
public class PanelTest {
    /**
     * Starts the app, its services and the location feed for each test.
     */
    final AppRun run = new AppRun();
    /**
     * The main screen of the current test; j16_groupSavedAfterThePanelIsRecreated replaces it with
     * the recreated instance.
     */
    MainActivityGPS map;

    @Before
    public void start() {
        // Group, password, map name, icon and the remembered fish point and track are emptied, so
        // the panel starts with no selection.
        for (String key : new String[]{"marinaid", "yourname", "nameonmap", "myicon", "prevFP", "prevtrack"}) {
            Utils.putSharedPrefS(key, "", AppRun.app());
        }
        Utils.putSharedPrefS("_showPager", "noShow", AppRun.app());
        longService.trackList.clear();
        longService.myPoints = 0;
        longService.msgHistory = "";
        longService.oneSecCnt = 0;
        longService._MapsHelpOn = false;
        longService._MapsActivityOn = false;
        MainActivityGPS.pointList2.clear();
        MainActivityGPS.pointListF.clear();
        map = run.startMap();
    }

    /** The device's part for an app that targets API 29: a text toast comes with its view, as setYourIcon expects. */
    @Implements(Toast.class)
    public static class TextToastWithView extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // The toast is built as usual, then given a TextView with the platform's message id
            // and a dark background, so code that looks up the toast's message view finds one.
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            message.setBackground(new ColorDrawable(Color.DKGRAY));
            toast.setView(message);
            return toast;
        }
    }

    /** The user's double tap on the map. */
    Fragment1 openPanel() {
        // AppRun.doubleTap returns the panel fragment that the double tap shows.
        Fragment1 panel = AppRun.doubleTap(map);
        // Drains activities started before the panel opened, so later checks see only what the
        // panel starts.
        while (shadowOf(map).getNextStartedActivity() != null) { } // what was started before
        assertNotNull(panel);
        return panel;
    }

    /** addfp1 on the panel: the AddFishPointFragment form. */
    Dialog openAddForm(View panelRoot) {
        panelRoot.findViewById(R.id.addfp1).performClick();
        AppRun.idle();
        // The form is found by its type among the activity's fragments; the test fails if there is
        // none.
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (f instanceof AddFishPointFragment) return ((AddFishPointFragment) f).getDialog();
        }
        throw new AssertionError("no AddFishPointFragment");
    }

    /**
     * Arguments alternate view id name and text; each name is resolved with getIdentifier, and a
     * missing text for the last name throws.
     */
    void type(Dialog form, String... idText) {
        for (int i = 0; i < idText.length; i += 2) {
            int id = map.getResources().getIdentifier(idText[i], "id", map.getPackageName());
            ((EditText) form.findViewById(id)).setText(idText[i + 1]);
        }
    }

    /** Types into the latest dialog's text box and presses OK. */
    static void answer(String text) {
        // Expects the latest dialog to be an AlertDialog whose custom area has an EditText as its
        // first child.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    static void select(Spinner s, String item) {
        // Every matching item is selected in turn, so the last match wins; an unknown item leaves
        // the selection as it was.
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).equals(item)) s.setSelection(i);
        }
        AppRun.idle();
    }

    /** The saved fish points, name latitude longitude, rounded to 6 places. */
    static String points() {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (FishPoint p : MainActivityGPS.pointListF) {
            // Each entry is "name latitude longitude", with coordinates rounded through
            // Math.round(v * 1e6) / 1e6, so 35.51000000001 prints as 35.51.
            l.add(p.whatFish_ + " " + Math.round(p.y_ * 1e6) / 1e6 + " " + Math.round(p.x_ * 1e6) / 1e6);
        }
        return l.toString();
    }

    static Intent nextStarted(MainActivityGPS map) throws InterruptedException {
        Intent i = null;
        // Polls up to 500 times with a 20 ms sleep between polls, about ten seconds, and returns
        // null if nothing was started.
        for (int n = 0; n < 500 && i == null; n++) {
            AppRun.idle();
            i = shadowOf(map).getNextStartedActivity();
            if (i == null) Thread.sleep(20);
        }
        return i;
    }

    @Test
    public void j12_helpMessageShowsRedLinkAndResetClearsIt() {
        String token = Utils.getSharedPrefS("fcmtoken", AppRun.app());
        Map<String, String> push = new HashMap<>();
        push.put("gname", "grp1");
        // The nano time makes the text differ on every run.
        push.put("message", "bob : 5/1 9:00@help me " + System.nanoTime());
        push.put("latilongi", "icon3");
        assertTrue(FirebaseMessaging.deliver(token, push));
        AppRun.idle();

        TextView chat = map.findViewById(R.id.showtext1_);
        Button reset = map.findViewById(R.id.resethelp);
        assertEquals(View.VISIBLE, map.findViewById(R.id._chatpanel).getVisibility());
        assertEquals(View.VISIBLE, reset.getVisibility());
        Spanned text = (Spanned) chat.getText();
        int at = text.toString().indexOf("help");
        assertTrue(at > 0);
        // The word "help" carries exactly one clickable span and a red foreground span.
        assertEquals(1, text.getSpans(at, at + 4, ClickableSpan.class).length);
        assertEquals(Color.RED, text.getSpans(at, at + 4, ForegroundColorSpan.class)[0].getForegroundColor());

        // Reset hides its own button and takes the help text and its links out of the chat.
        reset.performClick();
        assertEquals(View.GONE, reset.getVisibility());
        text = (Spanned) chat.getText();
        assertFalse(text.toString().toLowerCase().contains("help"));
        assertEquals(0, text.getSpans(0, text.length(), ClickableSpan.class).length);
    }

    @Test
    public void j13_saveListLoadRenameDeleteTrack() {
        double[][] fixes = {{35.0, 139.0}, {35.001, 139.002}, {35.003, 139.001}};
        for (double[] f : fixes) {
            run.fix(f[0], f[1], 0, 1);
        }
        assertEquals(2, longService.trackList.size()); // at a fix a second, the 3rd replaces the 2nd
        View root = openPanel().getView();
        Spinner tracks = root.findViewById(R.id.spbtn3);

        root.findViewById(R.id.savetrack1).performLongClick();
        // The toast ends with " -> " and the file name, for example 24-05-03_0_trc: date, number,
        // then _trc.
        String saved = ShadowToast.getTextOfLatestToast().replaceAll("^.* -> ", "");
        assertTrue(saved, saved.matches("^\\d\\d-\\d\\d-\\d\\d_\\d+_trc$"));
        assertEquals(saved, tracks.getSelectedItem());

        root.findViewById(R.id.loadgo1).performClick();
        AppRun.idle();
        // Loading copies the two track points into pointList2 in the same order.
        assertEquals(2, MainActivityGPS.pointList2.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(longService.trackList.get(i).x_, MainActivityGPS.pointList2.get(i).x_, 1e-9);
            assertEquals(longService.trackList.get(i).y_, MainActivityGPS.pointList2.get(i).y_, 1e-9);
        }
        TrackPoint a = longService.trackList.get(0), b = longService.trackList.get(1);
        // Fragment1's bounds are the minimum and maximum of the two points' x_ and y_.
        assertEquals(Math.min(a.x_, b.x_) + " " + Math.max(a.x_, b.x_) + " " + Math.min(a.y_, b.y_) + " " + Math.max(a.y_, b.y_),
                Fragment1.xMinR + " " + Fragment1.xMaxR + " " + Fragment1.yMinR + " " + Fragment1.yMaxR);
        assertTrue(longService.displayOldTrack);
        // Loading also closes the panel and turns on displayOldTrack.
        assertNull(map.getSupportFragmentManager().findFragmentByTag("frag1Visible"));

        root = openPanel().getView();
        tracks = root.findViewById(R.id.spbtn3);
        select(tracks, saved);
        root.findViewById(R.id.renametrkgo1).performClick();
        // The new name gets the _trc ending, and the old file is moved rather than copied.
        answer("bay");
        assertEquals("bay_trc", tracks.getSelectedItem());
        assertTrue(new File(MainActivityGPS.trackFolder, "bay_trc").exists());
        assertFalse(new File(MainActivityGPS.trackFolder, saved).exists());

        // Deleting the only track leaves the spinner showing NO DATA.
        root.findViewById(R.id.deletetrkgo1).performClick();
        assertFalse(new File(MainActivityGPS.trackFolder, "bay_trc").exists());
        assertEquals("NO DATA", tracks.getSelectedItem());
    }

    @Test
    public void j13_savedTrackLeavesAnEarlierTrackOfTheSameNumber() throws Exception {
        run.fix(35.0, 139.0, 0, 1);
        // A file numbered _1 for today already exists; the save has to pick a name that leaves it
        // alone.
        File earlier = new File(MainActivityGPS.trackFolder, new SimpleDateFormat("yy-MM-dd").format(new Date()) + "_1_trc");
        Files.write(earlier.toPath(), "kept".getBytes("UTF-8")); // the day's track _0 was deleted since
        openPanel().getView().findViewById(R.id.savetrack1).performLongClick();
        assertEquals("kept", new String(Files.readAllBytes(earlier.toPath()), "UTF-8"));
        // The kept file plus the newly saved one.
        assertEquals(2, MainActivityGPS.trackFolder.list().length);
    }

    @Test
    public void j13_renamedKmlTrackStaysKmlAndTakesNoOtherTracksName() throws Exception {
        for (String name : new String[]{"bay.kml", "cove.kml"}) {
            Files.write(new File(MainActivityGPS.trackFolder, name).toPath(), name.getBytes("UTF-8"));
        }
        View root = openPanel().getView(); // bay.kml is selected
        root.findViewById(R.id.renametrkgo1).performClick();
        // Renaming bay.kml to cove, a name that is already taken, must not overwrite cove.kml; its
        // content still reads cove.kml.
        answer("cove");
        assertEquals("cove.kml", new String(Files.readAllBytes(new File(MainActivityGPS.trackFolder, "cove.kml").toPath()), "UTF-8"));
        root.findViewById(R.id.renametrkgo1).performClick();
        answer("reef");
        assertTrue(new File(MainActivityGPS.trackFolder, "reef.kml").exists());
    }

    @Test
    public void j13_kmlTrackCopiedFromDownloadsAndLoaded() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // KML coordinates are longitude,latitude,altitude, so this track is one point at longitude
        // 139.5, latitude 35.25.
        Files.write(new File(downloads, "pier.kml").toPath(), ("<kml><Document><Placemark><LineString><coordinates>\n139.5,35.25,0 \n"
                + "</coordinates></LineString></Placemark></Document></kml>").getBytes("UTF-8"));
        // Copies the KML file from the public Downloads folder into the track folder.
        openPanel().copyDonwload2Track();
        AppRun.doubleTap(map);
        openPanel().getView().findViewById(R.id.loadgo1).performClick(); // a track of one point
        AppRun.idle();
        assertEquals(1, MainActivityGPS.pointList2.size());
        assertEquals(139.5, MainActivityGPS.pointList2.get(0).x_, 1e-9);
    }

    @Test
    public void j14_exportTrackToEarthAsKmlOrOpenMap() throws Exception {
        PackageInfo earth = new PackageInfo();
        earth.packageName = "com.google.earth";
        // With the com.google.earth package installed, the export button is enabled.
        shadowOf(map.getPackageManager()).installPackage(earth);
        Files.write(new File(MainActivityGPS.trackFolder, "24-05-01_1_trc").toPath(), ("<rootNode><item no=\"0\">0:A:139.5:B:35.25</item>"
                + "<item no=\"1\">1:A:139.75:B:35.5</item></rootNode>").getBytes("UTF-8"));
        View gmap = openPanel().getView().findViewById(R.id.gmap1);

        gmap.performLongClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        Button earthButton = choice.findViewById(R.id.earthbutton1);
        assertTrue(earthButton.isEnabled());
        earthButton.performClick();
        Intent view = nextStarted(map);
        File kml = new File(MainActivityGPS.trackFolder, "24-05-01_1_trc.kml");
        String text = new String(Files.readAllBytes(kml.toPath()), "UTF-8");
        // Each point becomes "longitude,latitude,0 " and a line break, in track order.
        assertTrue(text, text.contains("139.5,35.25,0 \n139.75,35.5,0 \n"));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.google.earth", view.getComponent().getPackageName());
        // The file is shared through the FileProvider authority, with read permission granted by
        // the intent's flag.
        assertEquals(FileProvider.getUriForFile(map, "com.simplegps.ccit.provider", kml), view.getData());
        assertEquals("application/vnd.google-earth.kml+xml", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        gmap.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mapbutton2).performClick();
        Intent maps = nextStarted(map);
        assertEquals(MapsActivity.class.getName(), maps.getComponent().getClassName());
        assertEquals("yes", maps.getStringExtra("hideUpdateBtn"));
        // Opening the map also loads the track's two points into pointList2.
        assertEquals(2, MainActivityGPS.pointList2.size());
    }

    @Test
    public void j15_fishPointsAddByThreeFormsRenameDelete() {
        View root = openPanel().getView();
        Spinner points = root.findViewById(R.id.spinnerfp);
        assertEquals("NoData", points.getSelectedItem());
        Dialog form = openAddForm(root);

        // Latitude 91 is out of range and the form refuses it with an error toast.
        type(form, "newname", "bad", "latitude", "91", "longitude", "139.25");
        form.findViewById(R.id.registy).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(map.getString(R.string.latierror) + " : 91"));
        // A lone minus sign is refused too, so no point is saved.
        type(form, "latitude", "-");
        form.findViewById(R.id.registy).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(map.getString(R.string.latierror) + " : -"));
        assertEquals("[]", points());

        // Only the name and latitude change; the longitude field still holds 139.25.
        type(form, "newname", "tuna", "latitude", "35.5");
        form.findViewById(R.id.registy).performClick();
        // Degrees, minutes and seconds: 35 + 30/60 + 36/3600 = 35.51, and 139 + 15/60 = 139.25.
        type(form, "newname", "bass", "ido1", "35", "idofun", "30", "idobyo", "36", "keido1", "139", "keidofun", "15", "keidobyo", "0");
        form.findViewById(R.id.registx).performClick();
        // Degrees and decimal minutes: -35 with 30.6 minutes gives -(35 + 0.51) = -35.51, so the
        // sign covers the whole value.
        type(form, "newname", "cod", "dmmido1", "-35", "dmmidofun", "30.6", "dmmkeido1", "139", "dmmkeidofun", "15.0");
        form.findViewById(R.id.dmmregist).performClick();
        AppRun.idle();

        assertEquals(3, points.getCount());
        // The points come back ordered by name, not by the order they were added in.
        assertEquals("[bass 35.51 139.25, cod -35.51 139.25, tuna 35.5 139.25]", points());
        form.dismiss();
        AppRun.idle();

        select(points, "tuna");
        root.findViewById(R.id.rename1).performClick();
        answer("bream");
        assertEquals("[bass 35.51 139.25, bream 35.5 139.25, cod -35.51 139.25]", points());

        select(points, "bream");
        root.findViewById(R.id.dele1).performClick();
        assertEquals("[bass 35.51 139.25, cod -35.51 139.25]", points());
        assertEquals(2, points.getCount());
    }

    @Test
    public void j16_saveGroupPickFromPopupAndRemove() {
        // With no active network the group check is not sent.
        shadowOf(map.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // no CHK call
        MainActivityGPS.mHMap3.clear();
        Fragment1 panel = openPanel();
        View root = panel.getView();
        EditText group = root.findViewById(R.id.groupx);
        EditText pass = root.findViewById(R.id.namex);
        group.setText("crew7");
        pass.setText("pw7");
        // A long click saves the group and its password in mHMap3 and in the preferences.
        root.findViewById(R.id.registx).performLongClick();
        assertEquals("pw7", MainActivityGPS.mHMap3.get("crew7"));
        assertEquals("crew7", Utils.getSharedPrefS("marinaid", map));
        assertEquals("pw7", Utils.getSharedPrefS("yourname", map));

        group.setText("");
        pass.setText("");
        long t = SystemClock.uptimeMillis();
        // A touch lifted 2 pixels from the field's right edge opens the saved groups popup.
        group.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, group.getWidth() - 2, 5, 0));
        assertTrue(panel.lpw.isShowing());
        // Picking a group fills in its password as well.
        panel.lpw.performItemClick(panel.adaptlpw.getPosition("crew7"));
        assertEquals("crew7", group.getText().toString());
        assertEquals("pw7", pass.getText().toString());

        // A short click asks whether to remove the group; OK removes it from the map, the popup's
        // list and the field.
        root.findViewById(R.id.registx).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertFalse(MainActivityGPS.mHMap3.containsKey("crew7"));
        assertEquals(-1, panel.adaptlpw.getPosition("crew7"));
        assertEquals("", group.getText().toString());
    }

    @Test
    public void j16_groupSavedAfterThePanelIsRecreated() {
        shadowOf(map.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // no CHK call
        openPanel();
        // The recreated activity restores the panel under its tag, and the restored panel still
        // saves.
        map = (MainActivityGPS) run.controller(map).recreate().get(); // e.g. a rotation
        View root = map.getSupportFragmentManager().findFragmentByTag("frag1Visible").getView();
        ((EditText) root.findViewById(R.id.groupx)).setText("crew9");
        ((EditText) root.findViewById(R.id.namex)).setText("pw9");
        root.findViewById(R.id.registx).performLongClick();
        assertEquals("pw9", MainActivityGPS.mHMap3.get("crew9"));
    }

    @Test
    public void j16_groupCheckSendsThePasswordOverHttps() {
        // The group is created on the test server first, so the panel's check finds it.
        ServerRun.post("/phpTest.php", "groupchk=CRE,GROUP,crew8,pw8");
        View root = openPanel().getView();
        ((EditText) root.findViewById(R.id.groupx)).setText("crew8");
        ((EditText) root.findViewById(R.id.namex)).setText("pw8");
        root.findViewById(R.id.registx).performLongClick();
        // Waits until the panel has called the check endpoint, then requires that call to have
        // used https.
        AppRun.waitFor(() -> AppRun.addresses.stream().anyMatch(u -> u.contains("/phpTest.php")));
        AppRun.assertOverHttps("/phpTest.php");
    }

    @Test
    public void j17_mapNameAndIconSavedAndShownOnButton() {
        Button iconButton = openPanel().getView().findViewById(R.id.may16btnxml);
        iconButton.performClick();
        AppRun.idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = d.findViewById(R.id.nameonmap);
        Spinner icons = d.findViewById(R.id.selecticon);

        name.setText("");
        // With an empty name the neutral button shows an error toast and the dialog stays open.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(map.getString(R.string.nameiswrong), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        name.setText("Ken");
        // Icon position 3 is saved as icon3, and the button shows iconFontAry[3] before the name.
        icons.setSelection(3);
        AppRun.idle();
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppRun.idle();
        assertEquals("Ken", Utils.getSharedPrefS("nameonmap", map));
        assertEquals("icon3", Utils.getSharedPrefS("myicon", map));
        assertEquals(MainActivityGPS.iconFontAry[3] + " : Ken", iconButton.getText().toString());
    }

    @Test
    public void j18_stopGpsEndsServiceAndUpdates() {
        LocationManager lm = AppRun.app().getSystemService(LocationManager.class);
        // The running service has listeners for location updates.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        Button stop = openPanel().getView().findViewById(R.id.stopService_);
        // A long click on the stop button asks the service to stop; runServices lets that request
        // run.
        stop.performLongClick();
        run.runServices();
        assertFalse(longService.isStarted());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertNull(longService.mLocationManager);
        // The service stopped itself, dropped its listeners and manager, and the button is
        // disabled.
        assertTrue(shadowOf(run.service(longService.class)).isStoppedBySelf());
        assertFalse(stop.isEnabled());
    }

    @Test
    public void j19_helpAndPrivacyPagesOpenInBrowser() {
        View help = openPanel().getView().findViewById(R.id.helpButton);
        // A click opens the help page and a long click opens the privacy page, both in the
        // browser.
        help.performClick();
        Intent page = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("http://www.gpstracker.example/myDoc/RELEASE1.0/en_help2.php"), page.getData());
        help.performLongClick(); // the privacy page
        assertEquals(Uri.parse("http://www.gpstracker.example/myDoc/RELEASE1.0/privacy_policy_2021Jan.html"),
                shadowOf(map).getNextStartedActivity().getData());
        // When offline the help button shows a notice and starts nothing.
        shadowOf(map.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // offline: a notice, no page
        help.performClick();
        assertEquals(map.getString(R.string.netnotavail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void emptyPanelRefusesTrackAndPointActions() {
        View root = openPanel().getView();
        int[] buttons = {R.id.savetrack1, R.id.renametrkgo1, R.id.deletetrkgo1, R.id.loadgo1, R.id.rename1, R.id.dele1};
        for (int i = 0; i < buttons.length; i++) {
            ShadowToast.reset();
            // Saving a track takes a long click, the other buttons a click; the first four answer
            // with the no-track message, the two fish point buttons with the other text.
            if (i == 0) root.findViewById(buttons[i]).performLongClick();
            else root.findViewById(buttons[i]).performClick();
            assertEquals(i < 4 ? map.getString(R.string.notrackdata_) : "Data not exist\n(データが存在しません)",
                    ShadowToast.getTextOfLatestToast());
        }
        ((EditText) root.findViewById(R.id.groupx)).setText("crew1");
        ((EditText) root.findViewById(R.id.namex)).setText("pw1");
        // Uploading with a group set but no data gives a toast and no dialog.
        root.findViewById(R.id.upload9).performLongClick();
        assertEquals("Data not exist\n(データが存在しません)", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // None of the refused actions wrote a file, and the load button stays enabled.
        assertEquals(0, MainActivityGPS.trackFolder.list().length);
        assertTrue(root.findViewById(R.id.loadgo1).isEnabled());
    }

    @Test
    public void fishPointFormChecksNamesMinutesAndSouthWest() {
        Dialog form = openAddForm(openPanel().getView());
        // A negative degree makes the whole value negative: -35°30'36" is -35.51 and -139°15'0" is
        // -139.25.
        type(form, "newname", "reef", "ido1", "-35", "idofun", "30", "idobyo", "36", "keido1", "-139", "keidofun", "15", "keidobyo", "0");
        form.findViewById(R.id.registx).performClick();
        // Sixty minutes is out of range, and the error toast quotes the rejected value.
        type(form, "dmmido1", "35", "dmmidofun", "60", "dmmkeido1", "139", "dmmkeidofun", "15");
        form.findViewById(R.id.dmmregist).performClick(); // 60 minutes
        assertEquals(map.getString(R.string.chk60) + "60", ShadowToast.getTextOfLatestToast());
        type(form, "dmmidofun", ".");
        form.findViewById(R.id.dmmregist).performClick(); // a lone point
        assertEquals(map.getString(R.string.chk60) + ".", ShadowToast.getTextOfLatestToast());
        type(form, "dmmidofun", "30");
        // A name that is already used is refused, so only the first point stays saved.
        form.findViewById(R.id.dmmregist).performClick(); // "reef" is taken
        assertEquals(map.getString(R.string.pnamebad) + " : reef\n", ShadowToast.getTextOfLatestToast());
        assertEquals("[reef -35.51 -139.25]", points());
    }
}
