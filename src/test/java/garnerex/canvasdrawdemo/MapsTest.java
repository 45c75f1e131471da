/*
 * Robolectric tests that drive the main GPS screen into its map screens and check what they draw
 * on a GoogleMap: a saved track's line and markers, a live track that follows new fixes, and a
 * help map that shows another group member. Each test starts the main screen through AppRun, then
 * feeds GPS fixes, FCM pushes or posts to the local test server, and lets the main looper and
 * services run with AppRun.idle or waitFor. Every map screen started through start is kept in
 * mapScreens so that leave can tear it down. freshStart and stopService reset statics of
 * longService and MainActivityGPS, because those outlive a single test in the same JVM. The
 * helpers find markers by their icon resource id.
 */
package garnerex.canvasdrawdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.FirebaseMessaging;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {
    private final AppRun run = new AppRun();
    /**
     * Controllers of the map activities built by start, in start order, so that leave can take
     * each through pause, stop and destroy.
     */
    private final List<ActivityController<?>> mapScreens = new ArrayList<>();
    /**
     * Stays null until a test starts the main screen; leave checks it and its EventBus
     * registration before unregistering.
     */
    private MainActivityGPS main;

    /** What earlier runs in this JVM leave in the app's statics besides what AppRun resets: a track, flags. */
    @Before
    public void freshStart() {
        longService.trackList.clear();
        longService.myPoints = 0;
        longService.oneSecCnt = 0;
        longService.aTaskBusyNow = false;
        longService._MapsHelpOn = false;
        longService.msgHistory = "";
        MainActivityGPS._returnFromMaps = false;
        MainActivityGPS.HelpAsserted = "false";
        // "noShow" marks the intro's choice as made, the opposite of the empty value that
        // stopService leaves.
        Utils.putSharedPrefS("_showPager", "noShow", AppRun.app());
        // An empty group id means no group; the help test sets its own.
        Utils.putSharedPrefS("marinaid", "", AppRun.app());
    }

    /** The map screens and the main screen go away, as their onPause/onStop do it. */
    @After
    public void leave() {
        // Pause, stop and destroy are chained in the same order as the real lifecycle, so each
        // screen's own cleanup in onPause and onStop runs.
        for (ActivityController<?> c : mapScreens) c.pause().stop().destroy();
        if (main != null && EventBus.getDefault().isRegistered(main)) EventBus.getDefault().unregister(main);
        stopService();
    }

    /** The GPS service stops (its STOP action) and the next start is a first start again, the intro's choice unmade. */
    private void stopService() {
        // The service instance is called directly with the STOP action, and only when it is
        // running.
        if (longService.isStarted()) run.service(longService.class).onStartCommand(new Intent().putExtra("actionType", "STOP"), 0, 1);
        longService.mLocationManager = null;
        MainActivityGPS.firstTime = true;
        Utils.putSharedPrefS("_showPager", "", AppRun.app());
    }

    @Test
    public void j32_staticMapOfSavedTrackHasLineStartEndAndFishPoints() throws Exception {
        // The app reads fish points from myGPS/yoTEST.xml and tracks from files in myGPS/TRACK,
        // under the external files directory.
        File myGPS = new File(AppRun.app().getExternalFilesDir(null), "myGPS");
        new File(myGPS, "TRACK").mkdirs();
        // A fish point item is longitude:A:latitude:B:name, so this one becomes the marker at
        // (35.5, 139.75) titled snapper.
        write(new File(myGPS, "yoTEST.xml"), "<item no=\"0\">139.75:A:35.5:B:snapper</item>");
        // Track items are index:A:longitude:B:latitude: three points going from (35.6, 139.7) to
        // (35.63, 139.72).
        write(new File(myGPS, "TRACK/24-05-03_0_trc"), "<item no=\"0\">0:A:139.7:B:35.6</item>"
                + "<item no=\"1\">1:A:139.71:B:35.61</item><item no=\"2\">2:A:139.72:B:35.63</item>");
        main = run.startMap();
        long t = SystemClock.uptimeMillis();
        // Two taps at the same spot, 100 ms apart, each lifted after 20 ms.
        for (long d : new long[]{0, 100}) {   // a double tap opens the panel
            main.onTouchEvent(MotionEvent.obtain(t + d, t + d, MotionEvent.ACTION_DOWN, 500, 900, 0));
            main.onTouchEvent(MotionEvent.obtain(t + d, t + d + 20, MotionEvent.ACTION_UP, 500, 900, 0));
        }
        AppRun.idle();
        Fragment1 panel = (Fragment1) main.getSupportFragmentManager().findFragmentByTag("frag1Visible");
        Spinner tracks = panel.getView().findViewById(R.id.spbtn3);
        // The spinner index is the track's position in the panel's own file list.
        tracks.setSelection(panel.trackFlist.indexOf("24-05-03_0_trc"));
        AppRun.idle();
        // A long click on gmap1 opens a choice dialog; its mapbutton2 starts MapsActivity for the
        // selected track.
        panel.getView().findViewById(R.id.gmap1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mapbutton2).performClick();
        Intent open = waitForActivity(main, MapsActivity.class);
        assertEquals("yes", open.getStringExtra("hideUpdateBtn"));

        MapsActivity maps = start(open);
        GoogleMap map = mapOf(maps);
        LatLng p0 = new LatLng(35.6, 139.7), p1 = new LatLng(35.61, 139.71), p2 = new LatLng(35.63, 139.72);
        assertEquals(1, map.getPolylines().size());
        // The line holds the three track points with the last one repeated, so p2 appears twice at
        // its end.
        assertEquals(Arrays.asList(p0, p1, p2, p2), map.getPolylines().get(0).getPoints());
        assertEquals(p0, marker(map, R.drawable.pmarkstartpoint).getPosition());
        assertEquals(p2, marker(map, R.drawable.pmarknow).getPosition());
        Marker fish = marker(map, R.drawable.pblackstar);
        assertEquals("snapper", fish.getTitle());
        assertEquals(new LatLng(35.5, 139.75), fish.getPosition());
        // The text under the map begins with the travel distance label.
        assertTrue(((TextView) maps.findViewById(R.id.gmaptext)).getText().toString().startsWith(maps.getString(R.string._traveldistance)));
    }

    @Test
    public void j32_dynamicMapFollowsNewFixesAndShowsAChatMessage() {
        main = run.startMap();
        // Two fixes give the service a track whose newest point is (35.001, 139.001).
        run.fix(35.0, 139.0, 0, 1);
        run.fix(35.001, 139.001, 0, 1);
        // A long click on gmapbtn_ starts the live MapsActivity.
        main.findViewById(R.id.gmapbtn_).performLongClick();
        MapsActivity maps = start(shadowOf(main).getNextStartedActivity());
        GoogleMap map = mapOf(maps);
        assertEquals(new LatLng(35.001, 139.001), marker(map, R.drawable.pmarknow).getPosition());

        // In the 1-second GPS mode the map takes every third fix.
        LatLng now = null;
        // At most three fixes are fed, stopping as soon as the arrow stands at the latest one;
        // while now is null, at returns false, because no position equals null.
        for (int i = 0; i < 3 && !at(map, R.drawable.curarrow3, now); i++) {
            now = new LatLng(35.002 + i * 0.001, 139.002);
            run.fix(now.latitude, now.longitude, 270, 2);
        }
        Marker arrow = marker(map, R.drawable.curarrow3);
        assertEquals(now, arrow.getPosition());
        // Fixes fed with 270 as their third argument leave the arrow rotated by 90 degrees.
        assertEquals(90f, arrow.getRotation(), 0.01);
        List<LatLng> line = map.getPolylines().get(map.getPolylines().size() - 1).getPoints();
        assertEquals(now, line.get(line.size() - 1));

        // A message is "sender : time@text"; the dialog shows the "@" as a line break, as asserted
        // below.
        push("Hanako : 5/3 10:20@J32 fish here", "icon3");
        TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.foldername);
        assertEquals("Hanako : 5/3 10:20\nJ32 fish here", shown.getText().toString());
        assertTrue(MainActivityGPS._returnFromMaps);
    }

    @Test
    public void j33_helpLinkOpensMapsHelpWithTheCallerInViewAndUpdateAsksAgain() throws Exception {
        // The group maps33 with password pw33 is registered on the local test server, so the
        // service's uploads and downloads for this group are answered.
        ServerRun.server();
        ServerRun.post("/phpTest.php", "groupchk=" + URLEncoder.encode("CRE,GROUP,maps33,pw33", "UTF-8"));
        // The other member is at latitude 35.10, longitude 139.20.
        otherPhone(35.10, 139.20);
        Utils.putSharedPrefS("marinaid", "maps33", AppRun.app());
        Utils.putSharedPrefS("yourname", "pw33", AppRun.app());
        Utils.putSharedPrefS("nameonmap", "Me", AppRun.app());
        main = run.startMap();
        run.fix(35.0, 139.0, 0, 1);
        // Waits until the first fix is in the track and no background task is still running.
        waitFor(() -> !longService.trackList.isEmpty() && !longService.aTaskBusyNow);

        push("Taro : 5/3 10:20@J33 help!", "icon3");
        TextView chat = main.findViewById(R.id.showtext1_);
        Spanned text = (Spanned) chat.getText();
        int help = text.toString().indexOf("help");
        // Only the spans that cover the "help" word are clicked, which starts MapsHelp.
        for (ClickableSpan link : text.getSpans(help, help, ClickableSpan.class)) link.onClick(chat);
        Intent open = waitForActivity(main, MapsHelp.class);
        // The extra carries the sender's name, the part before " : ".
        assertEquals("Taro", open.getStringExtra("WhoAssertHelp"));

        MapsHelp maps = start(open);
        GoogleMap map = mapOf(maps);
        Marker taro = marker(map, R.drawable.helpsmall);
        assertEquals(new LatLng(35.10, 139.20), taro.getPosition());
        // The camera has to frame both the caller's marker and the phone's own first fix.
        LatLngBounds view = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(view.contains(taro.getPosition()));
        assertTrue(view.contains(new LatLng(35.0, 139.0)));
        push("Jiro : 5/3 10:25@J33 on my way", "icon2");               // a chat message comes as a dialog here too
        assertEquals("Jiro : 5/3 10:25\nJ33 on my way", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.foldername)).getText().toString());

        // The other member moves to (35.12, 139.22) on the server before the update is asked for.
        otherPhone(35.12, 139.22);
        maps.findViewById(R.id._helpupdate).performClick();
        // Robolectric records a started service without running it, so the test hands the intent
        // to onStartCommand itself.
        Intent update = shadowOf(AppRun.app()).getNextStartedService();
        assertEquals("SuddenlyUpdate", update.getStringExtra("actionType"));
        run.service(longService.class).onStartCommand(update, 0, 1);
        // Waits until the downloaded positions of the others include a boat at latitude 35.12.
        waitFor(() -> !longService.aTaskBusyNow && longService.othersPos.stream().anyMatch(b -> b.y_ == 35.12));
        // The map redraws the boats with the next fix that it takes (every sixth in the 1-second mode).
        LatLng moved = new LatLng(35.12, 139.22);
        // At most six fixes, stopping as soon as the caller's marker stands at the new position.
        for (int i = 0; i < 6 && !at(map, R.drawable.helpsmall, moved); i++) run.fix(35.0 + i * 0.001, 139.001, 0, 1);
        assertEquals(moved, marker(map, R.drawable.helpsmall).getPosition());
    }

    /**
     * Builds and fully sets up the activity named in the intent's component; the result is cast
     * unchecked to whatever screen type the caller expects.
     */
    private <T extends FragmentActivity> T start(Intent intent) {
        ActivityController<? extends Activity> c;
        try {
            c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Registered before idling, so leave destroys it even if a later step fails.
        mapScreens.add(c);
        AppRun.idle();
        @SuppressWarnings("unchecked") T a = (T) c.get();
        return a;
    }

    /**
     * getMapAsync hands the map to a callback that runs while the looper idles; the one-element
     * array lets the lambda store it. Returns null if the callback never ran.
     */
    private static GoogleMap mapOf(FragmentActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppRun.idle();
        return map[0];
    }

    private static Marker marker(GoogleMap map, int icon) {
        Marker found = null;
        // If several markers share the icon, the last one in getMarkers wins.
        for (Marker m : map.getMarkers()) if (m.getIcon().getResourceId() == icon) found = m;
        // Fails the test at once rather than returning null.
        assertNotNull("no marker with icon " + icon, found);
        return found;
    }

    private static boolean at(GoogleMap map, int icon, LatLng where) {
        // True only when a marker with this icon sits at exactly this position; LatLng.equals
        // compares both coordinates.
        for (Marker m : map.getMarkers()) if (m.getIcon().getResourceId() == icon && m.getPosition().equals(where)) return true;
        return false;
    }

    /** A chat message of the group arrives as an FCM push. */
    private static void push(String message, String icon) {
        // The payload carries the group name, the chat text and, under latilongi, the sender's
        // icon name.
        Map<String, String> data = new HashMap<>();
        data.put("gname", "maps33");
        data.put("message", message);
        data.put("latilongi", icon);
        // The push goes to the FCM token that the app saved in its preferences, and the delivery
        // has to be accepted.
        assertTrue(FirebaseMessaging.deliver(Utils.getSharedPrefS("fcmtoken", AppRun.app()), data));
        AppRun.idle();
    }

    /** Taro's phone sends its position to the group, as longService does. */
    private static void otherPhone(double lat, double lon) throws Exception {
        // The record order is group, device id, time, longitude, latitude, icon, name; longitude
        // comes before latitude.
        ServerRun.post("/receiveData.php", "mydata="
                + URLEncoder.encode("maps33,mgps_taro1,05031020," + lon + "," + lat + ",icon3,Taro", "UTF-8"));
    }


    private static void write(File f, String items) throws Exception {
        try (FileWriter w = new FileWriter(f)) {
            // Wraps the items in the XML root element that the app's files use.
            w.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><rootNode>" + items + "</rootNode>");
        }
    }

    private void waitFor(BooleanSupplier done) {
        // Each poll first runs the services' pending work, so the condition can change between
        // polls.
        AppRun.waitFor(() -> { run.runServices(); return done.getAsBoolean(); });
    }

    /**
     * Drains every activity started so far on each poll and keeps the last intent for the wanted
     * class; intents for other activities are thrown away.
     */
    private Intent waitForActivity(Activity from, Class<?> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
