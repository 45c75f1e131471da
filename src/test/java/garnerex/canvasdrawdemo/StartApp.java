package garnerex.canvasdrawdemo;


import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (mvn test -Pstart): the host's part of a user's start. The web and mail server stand-ins come up
 * (the mail server needs the JDK's TLS, so Conscrypt is off), the user
 * allows the permissions, the map screen and the intro pager open, the GPS device reports a few fixes, and each
 * screen reached is written as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {
    static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        ServerRun.server();
        MailRun.start();
        SCREENS.mkdirs();
        AppRun run = new AppRun();
        MainActivityGPS map = run.startMap();
        save(run.screens.get(0), null, "1-MainActivityTop.png");
        save(map, run.surface.bitmap, "2-MainActivityGPS.png");

        run.controller(map).pause();
        Activity pager = run.start(AppRun.started(map, pgKickPager.class));
        for (int page = 1; page <= 5; page++) {
            save(pager, null, "3-pgKickPager-" + page + ".png");
            pager.findViewById(R.id.next_button).performClick();
            AppRun.idle();
        }
        run.controller(map).resume();
        double lat = 35.6500, lon = 139.7000;
        for (int i = 0; i < 6; i++) {
            run.fix(lat + i * 0.0008, lon + i * 0.0011, 45, 3.5f);
            run.runServices();
        }
        Thread.sleep(500);
        AppRun.idle();
        save(map, run.surface.bitmap, "4-MainActivityGPS-track.png");
        System.out.println("Screens written to " + SCREENS.getAbsolutePath());
    }

    /** A picture of an activity's window, the map surface (if any) under its views. */
    static void save(Activity activity, Bitmap surface, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        android.graphics.drawable.Drawable background = root.getBackground();
        if (surface != null) {
            canvas.drawColor(android.graphics.Color.WHITE);
            canvas.drawBitmap(surface, 0, 0, null);
            root.setBackground(null);
        }
        root.draw(canvas);
        root.setBackground(background);
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
