package garnerex.canvasdrawdemo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host's and the user's part of a run: permissions, the GPS device, started activities and services. */
public final class AppRun {
    static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};

    public final List<Activity> screens = new ArrayList<>();
    BitmapSurface surface;

    /** Each address that the app connects to: HttpURLConnection and OkHttp ask the JVM's proxy choice for each. */
    static final List<String> addresses = new CopyOnWriteArrayList<>();
    private static Application addressesOf;
    private static final ProxySelector RECORDER = new ProxySelector() {
        @Override public List<Proxy> select(URI uri) { addresses.add(uri.toString()); return List.of(Proxy.NO_PROXY); }
        @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { }
    };

    /**
     * Each test is a new app process, but the JVM keeps the app's statics: the process-wide ones are reset here,
     * a service left running by an earlier test stops through its own STOP.
     */
    public AppRun() {
        app();
        if (longService.isStarted()) {
            Robolectric.buildService(longService.class).create().get()
                    .onStartCommand(new Intent().putExtra("actionType", "STOP"), 0, 1);
        }
        longService.mLocationManager = null;
        MainActivityGPS.firstTime = true;
        MainActivityGPS.gotoPager = false;
        MainActivityGPS.whereAmI = 0;
        try {
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app of the running test; the preferences that Utils keeps are this app's, not a former test's. */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(app);
        Utils.xprefs = prefs;
        ProxySelector.setDefault(RECORDER);
        if (addressesOf != app) addresses.clear();   // a new test, a new app
        addressesOf = app;
        return app;
    }

    /** The app asked for this page over https and never over http: a password or a chat text goes in no clear text. */
    static void assertOverHttps(String page) {
        org.junit.Assert.assertTrue(addresses.toString(), addresses.stream().anyMatch(a -> a.startsWith("https://") && a.contains(page)));
        org.junit.Assert.assertFalse(addresses.toString(), addresses.stream().anyMatch(a -> a.startsWith("http://") && a.contains(page)));
    }

    /** MainActivityTop as the launcher starts it; the user allows both permission steps. Returns the intent it starts. */
    public Intent launch(Intent launchIntent) {
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivityTop top = Robolectric.buildActivity(MainActivityTop.class, launchIntent).setup().get();
        screens.add(top);
        shadowOf(app()).grantPermissions(PERMISSIONS);
        top.onRequestPermissionsResult(201, PERMISSIONS, new int[PERMISSIONS.length]);
        top.findViewById(R.id.how_to_escapepermission).performClick();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        top.onRequestPermissionsResult(201, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, new int[1]);
        return shadowOf(top).getNextStartedActivity();
    }

    /** The whole start: launcher, permissions, the map screen with its surface, and the services it starts. */
    public MainActivityGPS startMap() {
        Intent next = launch(new Intent(app(), MainActivityTop.class));
        MainActivityGPS map = (MainActivityGPS) start(next);
        runServices();
        SurfaceView view = map.findViewById(R.id.surfaceview1);
        surface = new BitmapSurface(view.getWidth(), view.getHeight());
        MainActivityGPS._holder = surface;
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface);
            cb.surfaceChanged(surface, 0, surface.bitmap.getWidth(), surface.bitmap.getHeight());
        }
        idle();
        return map;
    }

    /** Brings up the activity that an intent names, as the system does. */
    public Activity start(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c.get());
        controllers.put(c.get(), c);
        return c.get();
    }

    private final java.util.Map<Activity, ActivityController<? extends Activity>> controllers = new java.util.HashMap<>();

    ActivityController<? extends Activity> controller(Activity screen) {
        return controllers.get(screen);
    }

    /** The user leaves a screen that start() brought up: the system pauses and stops it. */
    public void stop(Activity screen) {
        ActivityController<? extends Activity> c = controllers.remove(screen);
        if (c != null) c.pause().stop();
    }

    /** Runs each service start that the app asked for, the way the system delivers it. */
    public void runServices() {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(longService.class.getName())) {
                service(longService.class).onStartCommand(i, 0, 1);
            }
        }
    }

    private final java.util.Map<Class<?>, Service> services = new java.util.HashMap<>();

    public <T extends Service> T service(Class<T> cls) {
        Service s = services.get(cls);
        if (s == null) {
            s = Robolectric.buildService(cls).create().get();
            services.put(cls, s);
        }
        return cls.cast(s);
    }

    /** The GPS device reports a fix, a second after the one before (the service asks for one a second at most). */
    public void fix(double lat, double lon, float bearing, float speed) {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setBearing(bearing);
        l.setSpeed(speed);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(l);
        idle();
    }

    /** Waits up to 10 s for what the app does on its worker threads and its main looper. */
    public static void waitFor(java.util.function.BooleanSupplier done) {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 500 && !ok; i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            idle();
            ok = done.getAsBoolean();
        }
        org.junit.Assert.assertTrue("timed out", ok);
    }

    /** Waits for a screen that the app starts from another one; the other intents it started pass by. */
    public static Intent started(Activity from, Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The user's double tap on the map: it opens the panel Fragment1, or closes it. Returns the open panel, if any. */
    public static Fragment1 doubleTap(MainActivityGPS map) {
        long t = android.os.SystemClock.uptimeMillis();
        for (long d : new long[]{0, 100}) {
            map.onTouchEvent(android.view.MotionEvent.obtain(t + d, t + d, android.view.MotionEvent.ACTION_DOWN, 200, 200, 0));
            map.onTouchEvent(android.view.MotionEvent.obtain(t + d, t + d + 50, android.view.MotionEvent.ACTION_UP, 200, 200, 0));
        }
        idle();
        return (Fragment1) map.getSupportFragmentManager().findFragmentByTag("frag1Visible");
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
