/*
 * Robolectric tests that drive the map screen MainActivityGPS through AppRun, with no server.
 * startMap brings the screen up on a bitmap surface, and fix feeds GPS positions one second apart.
 * Each test clicks, touches or types, then checks longService and MainActivityGPS statics, views,
 * toasts, dialogs and the drawn pixels. AppRun's constructor resets part of the shared statics,
 * freshStart resets the rest that these tests use, and leave stops each map screen after the test.
 */
package garnerex.canvasdrawdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Map screen jobs J3-J11 as a user runs them, no server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {
    /**
     * JUnit makes one instance per test method, so the AppRun reset runs before each test.
     */
    private final AppRun run = new AppRun();

    @Before
    public void freshStart() {
        // what a former test left in the app's statics besides what AppRun resets: the track, points, scale
        Utils.putSharedPrefS("_showPager", "noShow", AppRun.app());
        // Track points and counters are statics of the service; fixes left from a former test
        // would add to j4's count and to the point lists.
        longService.trackList.clear();
        longService.myPoints = 0;
        longService.oneSecCnt = 0;
        longService.aTaskBusyNow = false;
        longService.displayOldTrack = false;
        longService.myScale = 1;
        // Minimums start high and maximums low, the reverse of a real range.
        longService.xMinA = 9999; longService.xMaxA = -9999; longService.yMinA = 99999; longService.yMaxA = -99999;
        MainActivityGPS.pointListF.clear();
        MainActivityGPS.pointList2.clear();
        MainActivityGPS.savePoint = false;
        MainActivityGPS.gpsModeDefault_ = 4;
    }

    @After
    public void leave() {
        // The loop goes over a copy of screens; stop removes the screen's controller, so stopping
        // a screen that is already stopped does nothing.
        for (Activity a : new ArrayList<>(run.screens)) {
            if (a instanceof MainActivityGPS) run.stop(a);
        }
    }

    @Test
    public void j3_notificationTapOpensChatAndJustMsgClosesOnClose() {
        // The message and latilongi extras make MainActivityTop hand over to ShortCutChat instead
        // of the map.
        Intent tap = new Intent(AppRun.app(), MainActivityTop.class)
                .putExtra("message", "Taro : 5/1 9:00@fish here").putExtra("latilongi", "icon3");
        Intent next = run.launch(tap);
        assertEquals(ShortCutChat.class.getName(), next.getComponent().getClassName());
        Activity chat = run.start(next);
        assertTrue(((TextView) chat.findViewById(R.id.showtext1_)).getText().toString().contains("fish here"));

        // JustMsg shows its keyName text in an AlertDialog, and its negative button finishes the
        // activity.
        Activity justMsg = run.start(new Intent(AppRun.app(), JustMsg.class)
                .putExtra("keyName", "Storm coming, go home").putExtra("msgTitle", "WEB"));
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Storm coming, go home", ((TextView) shown.findViewById(R.id.foldername)).getText().toString());
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        assertTrue(justMsg.isFinishing());
    }

    @Test
    public void j4_fixesGrowTrackUpdateTextsAndReachTheDrawing() {
        MainActivityGPS map = run.startMap();
        // Before any fix, the bitmap has no blue or green pixel.
        assertFalse(trackDrawn());
        run.fix(35.000, 139.000, 0, 2f);
        run.fix(35.001, 139.001, 0, 2f);
        run.fix(35.002, 139.003, 0, 2f);
        // Here fix 1 starts the track, fix 2 is kept, and fix 3 only moves point 2, which gives a
        // size of 2.
        assertEquals(2, longService.trackList.size());   // at 1 s: fixes 1, 2, 7, 12... are kept, the others move the last point
        float[] straight = new float[1];
        // The straight-line distance runs from the first fix to the last, and the label shows it
        // cut to whole metres.
        Location.distanceBetween(35.000, 139.000, 35.002, 139.003, straight);
        String distance = ((TextView) map.findViewById(R.id.textDistance)).getText().toString();
        assertTrue(distance, distance.contains("直線=" + (int) straight[0] + "m"));
        // 2 m/s × 3.6 = 7.2 km/h, shown with one decimal and a trailing space.
        assertEquals("7.2k/h ", ((TextView) map.findViewById(R.id.showSpeed)).getText().toString());
        // The drawing can come after the fix is handled, so the pixels are polled.
        AppRun.waitFor(this::trackDrawn);
    }

    @Test
    public void j5_zoomButtonsStepTheScaleAndItsLabel() {
        MainActivityGPS map = run.startMap();
        TextView label = map.findViewById(R.id.textscalevalue);
        // Two plus clicks from scale 1 reach 4, and the label shows 1 over 4.
        map.findViewById(R.id.buttonscalep).performClick();
        map.findViewById(R.id.buttonscalep).performClick();
        assertEquals(4f, longService.myScale, 0);
        assertEquals("1\n-------\n4", label.getText().toString());
        // Three minus clicks from 4 reach 0.11, and the label shows 10 over 1. The float is
        // compared with no tolerance.
        map.findViewById(R.id.buttonscalem).performClick();
        map.findViewById(R.id.buttonscalem).performClick();
        map.findViewById(R.id.buttonscalem).performClick();
        assertEquals(0.11f, longService.myScale, 0);
        assertEquals("10\n-------\n1", label.getText().toString());
    }

    @Test
    public void j6_doubleTapOpensAndClosesThePanelAndAFlingShiftsTheView() {
        MainActivityGPS map = run.startMap();
        // The first double tap adds Fragment1 with the tag frag1Visible; the second removes it.
        AppRun.doubleTap(map);
        Fragment1 panel = (Fragment1) map.getSupportFragmentManager().findFragmentByTag("frag1Visible");
        assertNotNull(panel);
        assertTrue(panel.isVisible());
        AppRun.doubleTap(map);
        assertNull(map.getSupportFragmentManager().findFragmentByTag("frag1Visible"));

        // A swipe to the left from x 900 to 250 within 50 ms must lower shiftX by a quarter of the
        // bitmap's shorter side; for 1080x1920 that is 270.
        float before = map.shiftX;
        long t = SystemClock.uptimeMillis();
        touch(map, t, t, MotionEvent.ACTION_DOWN, 900);
        touch(map, t, t + 20, MotionEvent.ACTION_MOVE, 600);
        touch(map, t, t + 40, MotionEvent.ACTION_MOVE, 300);
        touch(map, t, t + 50, MotionEvent.ACTION_UP, 250);
        AppRun.waitFor(() -> map.shiftX == before - Math.min(run.surface.bitmap.getWidth(), run.surface.bitmap.getHeight()) / 4f);
    }

    @Test
    public void j7_wholeOrCurrentViewTogglesTheLabelAndNeedsTwoPoints() {
        MainActivityGPS map = run.startMap();
        Button view = map.findViewById(R.id.btndispnewold);
        view.performClick();
        // With no track, the toggle only shows a toast.
        assertEquals("現航跡がないので\n表示できません\n(No Track data)", ShadowToast.getTextOfLatestToast());
        run.fix(35.000, 139.000, 0, 1f);
        run.fix(35.001, 139.001, 0, 1f);
        TrackPoint old = new TrackPoint();   // an old track loaded from the panel
        old.x_ = 139.01; old.y_ = 35.01;
        // Two entries, both at the same point, give the old track the two points the toggle needs.
        MainActivityGPS.pointList2.put(0, old);
        MainActivityGPS.pointList2.put(1, old);
        // The first click sets the newonlyifont label and clears displayOldTrack; the second sets
        // newoldifont and sets the flag.
        view.performClick();
        assertEquals(map.getString(R.string.newonlyifont), view.getText().toString());
        assertFalse(longService.displayOldTrack);
        view.performClick();
        assertEquals(map.getString(R.string.newoldifont), view.getText().toString());
        assertTrue(longService.displayOldTrack);
    }

    @Test
    public void j8_markedPointsAreAddedAtTheNextFixSavedOnStopAndReadBack() throws Exception {
        MainActivityGPS map = run.startMap();
        map.findViewById(R.id.markbtn_).performClick();
        // Marking before any fix is refused with a toast.
        assertEquals("まだ航跡データがありません(No Track)", ShadowToast.getTextOfLatestToast());
        run.fix(35.000, 139.000, 0, 1f);
        double lat = 35.000;
        // Each mark is confirmed with the dialog's positive button and added at the next fix, so
        // it takes that fix's latitude: 35.001, then 35.002.
        for (String name : new String[]{"pa1", "pa2"}) {
            map.findViewById(R.id.markbtn_).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.idle();
            lat += 0.001;
            run.fix(lat, 139.000, 0, 1f);
            FishPoint added = MainActivityGPS.pointListF.get(MainActivityGPS.pointListF.size() - 1);
            assertEquals(name, added.whatFish_);
            assertEquals(lat, added.y_, 1e-9);
        }
        // Stopping the map writes the points to yoTEST.xml under myGPS in external files, each
        // name after :B:.
        run.stop(map);
        File xml = new File(AppRun.app().getExternalFilesDir(null), "myGPS/yoTEST.xml");
        String saved = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        assertTrue(saved, saved.contains(":B:pa1") && saved.contains(":B:pa2"));

        // The list is cleared and the map started again, which shows that the points are read back
        // from the file: two of them, the second at 35.002.
        MainActivityGPS.pointListF.clear();
        run.start(new Intent(AppRun.app(), MainActivityGPS.class));   // back through the service's notification
        assertEquals(2, MainActivityGPS.pointListF.size());
        assertEquals(35.002, MainActivityGPS.pointListF.get(1).y_, 1e-9);
    }

    @Test
    public void j9_gpsModeGoesToTheServiceAndTheEventEnablesTheSpinner() {
        MainActivityGPS map = run.startMap();
        Spinner modes = map.findViewById(R.id.gpsmode1);
        // Item 0 disables the spinner and queues a CHANGE start of the service with msecMeter
        // 3@60000. The checks below show the distance in metres before the @ and the interval in
        // milliseconds after it.
        modes.setSelection(0);
        AppRun.idle();
        assertFalse(modes.isEnabled());
        Intent change = shadowOf(AppRun.app()).peekNextStartedService();
        assertEquals("CHANGE", change.getStringExtra("actionType"));
        assertEquals("3@60000", change.getStringExtra("msecMeter"));
        // Delivering the start makes the service request GPS updates again, and its event enables
        // the spinner once more.
        run.runServices();
        AppRun.waitFor(modes::isEnabled);
        assertEquals("3@60000", longService.GpsModeNow);
        List<LocationRequest> requests = shadowOf(AppRun.app().getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER);
        // The latest request is the one made by the change.
        LocationRequest now = requests.get(requests.size() - 1);
        assertEquals(60000, now.getIntervalMillis());
        assertEquals(3f, now.getMinUpdateDistanceMeters(), 0);
    }

    @Test
    public void j10_templatesDropDownReplaceKeptPerLanguageAndJapanese() {
        MainActivityGPS map = run.startMap();
        MyAutoCompleteTextView msg = map.findViewById(R.id.msgtosend);
        Button lang = map.findViewById(R.id.tmplvoicelang);
        assertEquals("EN", lang.getText().toString());
        long t = SystemClock.uptimeMillis();
        // An ACTION_UP on the field opens the template dropdown with six entries.
        msg.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(msg.isPopupShowing());
        assertEquals(6, msg.getAdapter().getCount());
        assertEquals("I have arrived.", msg.getAdapter().getItem(2));

        // Replacing row 2 stores the new text at index 2 of tmplMsgList.
        replaceTemplate(map, msg, 2, "I have arrived.", "Back at five.");
        assertEquals("Back at five.", map.tmplMsgList.get(2));

        // The language button flips EN to JP and back, and each language keeps its own list. JP
        // shows its own row 2, and EN gets the replaced text back.
        lang.performClick();
        assertEquals("JP", lang.getText().toString());
        assertEquals("到着しました。", map.tmplMsgList.get(2));
        lang.performClick();
        assertEquals("Back at five.", map.tmplMsgList.get(2));

        msg.setText("Go");                                              // a typed prefix narrows the list
        AppRun.waitFor(() -> msg.getAdapter().getCount() == 1);
        msg.showDropDown();
        // Row 0 of the narrowed list is template 4, so the replacement lands at index 4 of the
        // full list.
        replaceTemplate(map, msg, 0, "Going back now.", "Heading home.");
        assertEquals("Heading home.", map.tmplMsgList.get(4));
    }

    @Test
    public void templateNoteAndFixedMessageAreNotReplaced() {
        MainActivityGPS map = run.startMap();
        MyAutoCompleteTextView msg = map.findViewById(R.id.msgtosend);
        // Rows 0 and 3 cannot be replaced: a long press on send only shows a toast, no confirm
        // dialog appears, and the text never enters the list.
        for (int item : new int[]{0, 3}) {
            msg.showDropDown();
            pick(msg, item);
            msg.setText("Back at five.");
            map.findViewById(R.id.sendmsgbtn).performLongClick();
            assertEquals("The message can not be changed", ShadowToast.getTextOfLatestToast());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(map.tmplMsgList.contains("Back at five."));
    }

    @Test
    public void twoBusyMinutesAtOneSecondSlowTheGpsToFiveSeconds() {
        MainActivityGPS map = run.startMap();
        run.fix(35.000, 139.000, 0, 1f);
        // busyPeriod_ is set directly instead of feeding that many fixes. The next fix resets the
        // counter, moves the spinner to position 3 and queues a service change to 1@5000.
        longService.oneSecCnt = MainActivityGPS.busyPeriod_;   // two minutes of fixes at 1 s
        run.fix(35.001, 139.000, 0, 1f);
        assertEquals(0, longService.oneSecCnt);
        assertEquals(3, ((Spinner) map.findViewById(R.id.gpsmode1)).getSelectedItemPosition());
        assertEquals("1@5000", shadowOf(AppRun.app()).peekNextStartedService().getStringExtra("msecMeter"));
    }

    @Test
    public void j11_voiceResultsAreAppendedToTheMessage() {
        MainActivityGPS map = run.startMap();
        TextView msg = map.findViewById(R.id.msgtosend);
        msg.setText("Hi");
        map.findViewById(R.id.voicerecog).performClick();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Ready and then results deliver two candidates. Only the first is appended, after a space
        // and with a trailing space: "Hi" becomes "Hi coming back ".
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("coming back", "calming back")));
        shadowOf(recognizer).triggerOnResults(results);
        assertEquals("Hi coming back ", msg.getText().toString());
    }

    /** The user taps an item of the shown dropdown. */
    /** Picks a row of the shown list, sees its text in the field, and puts the new text in that template's place. */
    private static void replaceTemplate(MainActivityGPS map, MyAutoCompleteTextView msg, int row, String picked, String text) {
        pick(msg, row);
        assertEquals(picked, msg.getText().toString());
        msg.setText(text);
        map.findViewById(R.id.sendmsgbtn).performLongClick();
        // The long press asks for confirmation, and its positive button commits the replacement.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    private static void pick(MyAutoCompleteTextView field, int item) {
        // The idle lets the popup appear; the row's view is then clicked through the latest
        // ListPopupWindow.
        AppRun.idle();
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    private boolean trackDrawn() {
        // Scans every pixel for exact blue or green; any other colour counts as not drawn.
        int[] px = new int[run.surface.bitmap.getWidth() * run.surface.bitmap.getHeight()];
        run.surface.bitmap.getPixels(px, 0, run.surface.bitmap.getWidth(), 0, 0, run.surface.bitmap.getWidth(), run.surface.bitmap.getHeight());
        for (int p : px) {
            if (p == Color.BLUE || p == Color.GREEN) return true;
        }
        return false;
    }


    private static void touch(Activity screen, long down, long at, int action, float x) {
        // The event is sent at y 800 through dispatchTouchEvent, so the activity's own touch and
        // gesture handling sees it, and is then recycled.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, 800, 0);
        screen.dispatchTouchEvent(e);
        e.recycle();
    }

}
