package com.galnerio.santridigital;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the app under Robolectric, as Android does it on a device: it starts the
 * launcher activity, runs each service intent the app starts on that service's one instance,
 * creates a service the app binds by binding it (Robolectric's real bound services), and lets the
 * main thread and the app's background work settle. As on a device, external storage is mounted
 * and media players learn a track's length (the placeholder tones last two seconds).
 */
public class AppHost {
    /**
     * This marks the host's own bind intents so that step() does not also deliver them as started.
     */
    private static final String HOST_BIND = "AppHost.bind";

    static {
        // It is set in the static initializer so it is in place before the first bind; without it
        // bindService would not create the real service.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    public AppHost() {
        newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a length of 2000 ms and is prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /**
     * Each run is a new process, so the process-wide state of the app and of the support library
     * starts empty.
     */
    private static void newProcess() {
        // Each named static field is set to null. A renamed or missing field fails every test with
        // an AssertionError.
        try {
            for (String name : new String[] {"com.galnerio.santridigital.AudioCacheService#cacheMaps",
                    "com.galnerio.santridigital.Audio498468_PlaylistManager#currentPlaylist",
                    "com.galnerio.santridigital.AudioService#instance", "android.support.v4.content.LocalBroadcastManager#mInstance"}) {
                Field field = Class.forName(name.split("#")[0]).getDeclaredField(name.split("#")[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the launcher activity named in the manifest and lets it settle.
     */
    public ActivityController<Activity> launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> activityClass = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller;
    }

    /**
     * The service's one instance, created as Android would: by binding when it binds.
     */
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            final IBinder[] binder = new IBinder[1];
            ServiceConnection connection = new ServiceConnection() {
                @Override public void onServiceConnected(ComponentName name, IBinder service) {
                    binder[0] = service;
                }

                @Override public void onServiceDisconnected(ComponentName name) {
                }
            };
            // Binding first lets a service that binds be created through onBind, as on a device.
            // The idle below delivers onServiceConnected.
            app.bindService(new Intent(app, serviceClass).putExtra(HOST_BIND, true), connection, Context.BIND_AUTO_CREATE);
            shadowOf(Looper.getMainLooper()).idle();
            // A binder that is not a ServiceBinder, or no binder at all, means the service does
            // not bind. It is unbound and built directly instead.
            if (binder[0] instanceof ServiceBinder) {
                service = (Service) ((ServiceBinder<?>) binder[0]).serviceRef.get();
            } else {
                app.unbindService(connection);
                shadowOf(Looper.getMainLooper()).idle();
                service = Robolectric.buildService(serviceClass).create().get();
            }
            // The instance is cached so each service class has one instance for the life of the
            // host.
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /**
     * Runs what is due on the main thread and the service intents the app started; true when
     * there was anything.
     */
    public boolean step() {
        // This is read before idle(), which empties the queue.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
            if (!intent.getBooleanExtra(HOST_BIND, false)) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<Service> serviceClass = (Class<Service>) Class.forName(intent.getComponent().getClassName());
                    // startId grows by one for each delivered intent, starting at 1, as the system
                    // numbers starts.
                    service(serviceClass).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return busy;
    }

    /**
     * Steps until nothing has happened for a while, so background work has come back.
     */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        // A single idle is not enough because background threads post back later. Only 300 ms
        // without any step counts as settled.
        while (System.currentTimeMillis() - quietSince < 300) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else {
                pause();
            }
        }
    }

    /**
     * Steps until the condition holds, for at most ten seconds.
     */
    public void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is tested first, so one that already holds returns without stepping.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("The app did not get there in time");
            }
            if (!step()) {
                pause();
            }
        }
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // This restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
