// Stand-in for Firebase Cloud Messaging, Google's push service, which can't be had here. Written
// from this app's calls only: FirebaseMessaging gives each app a token and hands the pushes sent to
// that token to the app's messaging service.
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * One per running app. The first getInstance() of an app gives it a new token, through its
 * messaging service's onNewToken; deliver(token, data) then hands pushes for that token to the
 * service's onMessageReceived on the main thread.
 */
public final class FirebaseMessaging {
    private static final String ACTION = "com.google.firebase.MESSAGING_EVENT";
    private static final Map<String, FirebaseMessaging> byToken = new HashMap<>();

    private final WeakReference<Application> app;
    private final String serviceClass;
    private final String token = UUID.randomUUID().toString();
    private final Set<String> topics = new HashSet<>();

    private FirebaseMessaging(Application app) {
        this.app = new WeakReference<>(app);
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent(ACTION).setPackage(app.getPackageName()), 0);
        serviceClass = services.isEmpty() ? null : services.get(0).serviceInfo.name;
    }

    public static synchronized FirebaseMessaging getInstance() {
        Application app = currentApplication();
        // Apps of earlier runs in this process are gone; their tokens go with them.
        byToken.values().removeIf(fm -> fm.app.get() == null);
        for (FirebaseMessaging fm : byToken.values()) {
            if (fm.app.get() == app) return fm;
        }
        FirebaseMessaging fm = new FirebaseMessaging(app);
        byToken.put(fm.token, fm);
        fm.post(service -> service.onNewToken(fm.token));
        return fm;
    }

    public void subscribeToTopic(String topic) {
        synchronized (topics) {
            topics.add(topic);
        }
    }

    /**
     * Hands a push for the app that holds token to its messaging service, on the main thread.
     * Returns false when no running app holds the token. Callable from any thread.
     */
    public static boolean deliver(String token, Map<String, String> data) {
        FirebaseMessaging fm;
        synchronized (FirebaseMessaging.class) {
            fm = byToken.get(token);
        }
        if (fm == null || fm.app.get() == null) return false;
        RemoteMessage message = new RemoteMessage(data);
        fm.post(service -> service.onMessageReceived(message));
        return true;
    }

    /** Starts the app's messaging service for one call, as FCM does for each event. */
    private void post(Consumer<FirebaseMessagingService> call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Application application = app.get();
            if (application == null || serviceClass == null) return;
            FirebaseMessagingService service;
            try {
                service = (FirebaseMessagingService) Class.forName(serviceClass, true,
                        application.getClassLoader()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            service.attach(application);
            service.onCreate();
            call.accept(service);
            service.onDestroy();
        });
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
