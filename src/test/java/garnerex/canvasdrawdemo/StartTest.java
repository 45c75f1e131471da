/*
 * Two Robolectric tests drive the app through AppRun and check what the start leaves behind. The
 * first writes a two-point file under the app's myGPS folder, then launches the top screen. It
 * checks that the top screen hands off to the map screen, and that this starts the long-running
 * service in the foreground, makes a TRACK folder and loads both points. The second opens the
 * intro pager over the map and pages to its end. It then checks that ticking the box before the
 * last click finishes the pager and stores "noShow" under "_showPager".
 */
package garnerex.canvasdrawdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void j1_launcherReachesMapScreenWithServiceFoldersAndSavedPoints() throws Exception {
        // The points file must exist before the launch, since the checks below expect its two
        // items in the map screen's point list.
        File myGPS = new File(AppRun.app().getExternalFilesDir(null), "myGPS");
        myGPS.mkdirs();
        try (FileWriter w = new FileWriter(new File(myGPS, "yoTEST.xml"))) {
            w.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><rootNode>"
                    + "<item no=\"0\">139.5:A:35.25:B:pa1</item><item no=\"1\">139.75:A:35.5:B:bream</item></rootNode>");
        }
        AppRun run = new AppRun();
        // launch returns the intent the top screen sends on, which is then started by hand.
        Intent next = run.launch(new Intent(AppRun.app(), MainActivityTop.class));
        assertEquals(MainActivityGPS.class.getName(), next.getComponent().getClassName());
        MainActivityGPS map = (MainActivityGPS) run.start(next);
        // Runs the started services so their work is done before the checks.
        run.runServices();

        assertNotNull(map.findViewById(R.id.surfaceview1));
        assertTrue(longService.isStarted());
        assertNotNull(shadowOf(run.service(longService.class)).getLastForegroundNotification());
        assertTrue(new File(myGPS, "TRACK").isDirectory());
        assertEquals(2, MainActivityGPS.pointListF.size());
        // The file's second item, bream, is at index 0, so the list does not keep file order.
        FishPoint bream = MainActivityGPS.pointListF.get(0);
        assertEquals("bream", bream.whatFish_);
        assertEquals(35.5, bream.y_, 1e-9);
    }

    @Test
    public void j2_introPagerShowsFivePagesAndDontShowAgainIsKept() {
        AppRun run = new AppRun();
        MainActivityGPS map = run.startMap();
        Activity pager = run.start(AppRun.started(map, pgKickPager.class));
        ViewPager viewPager = pager.findViewById(R.id.view_pager);
        assertEquals(5, viewPager.getAdapter().getCount());
        Button next = pager.findViewById(R.id.next_button);
        CheckBox never = pager.findViewById(R.id.checkbox_);
        // Four clicks move from page 0 to the last page, index 4, where the button shows the
        // start-GPS text.
        for (int page = 0; page < 4; page++) {
            next.performClick();
            AppRun.idle();
        }
        assertEquals(4, viewPager.getCurrentItem());
        assertEquals(pager.getString(R.string._startgps), next.getText().toString());
        // The box is ticked before the last click, which both finishes the pager and stores the
        // choice.
        never.performClick();
        next.performClick();
        assertTrue(pager.isFinishing());
        assertEquals("noShow", Utils.getSharedPrefS("_showPager", AppRun.app()));
    }
}
