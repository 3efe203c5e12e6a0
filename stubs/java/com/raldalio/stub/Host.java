/*
 * Unlike Android, where the app's uptime clock runs on its own, here it moves only inside run(),
 * jumping to the next scheduled task; while HTTP requests or a thread named Ping are active, it
 * waits in real time without moving the clock.
 */
package com.raldalio.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.raldalio.client.AttractiveService;
import com.raldalio.client.Cache;
import com.raldalio.client.ConfigActivity;
import com.raldalio.client.PlayerActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * STAND-IN for the system's part, which Robolectric records without carrying out: it launches
 * each activity the app starts (destroying the ones that finished), creates AttractiveService once
 * and hands it every started intent through onStartCommand, answers bindService with the
 * service's binder, and runs the main looper, advancing its clock, while HTTP answers arrive.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private final AtomicInteger requests = new AtomicInteger();
    private final ThreadPoolExecutor http = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
        @Override public void execute(Runnable request) { requests.incrementAndGet(); super.execute(request); }
        @Override protected void afterExecute(Runnable request, Throwable error) { requests.decrementAndGet(); }
    };
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private Activity current;
    private AttractiveService service;
    private int startId = 0;

    private static File storage;

    public Host() {
        // The screen's external storage, one folder for the whole run, as Cache.path is fixed once.
        try { if (storage == null) storage = Files.createTempDirectory("screen").toFile(); } catch (IOException e) { throw new IllegalStateException(e); }
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        AttractiveService.client.setThreadPool(http);
        // The host's media decoder: every song file plays for three minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        clearDir(new File(Cache.path));
    }

    /** The system's BOOT_COMPLETED broadcast, as a screen that is switched on gets it. */
    public void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        step();
    }

    /** Starts an activity as the launcher does. */
    public void launch(Class<? extends Activity> activity) {
        app.startActivity(new Intent(app, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        step();
    }

    /** The activity in front. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T current() { return (T) current; }

    /** Runs the app for this long on its clock. */
    public void run(long millis) {
        long end = now() + millis;
        while (true) {
            step();
            if (busy()) { sleep(); continue; }
            if (now() >= end) break;
            Duration next = looper.getNextScheduledTaskTime();
            long at = next.isZero() || next.toMillis() > end ? end : next.toMillis();
            looper.idleFor(Duration.ofMillis(Math.max(1, at - now())));
        }
    }

    /** Runs the app until the condition holds, at most this long on its clock. */
    public boolean runUntil(BooleanSupplier condition, long maxMillis) {
        long end = now() + maxMillis;
        while (!condition.getAsBoolean()) {
            if (now() >= end) return false;
            run(Math.min(100, end - now()));
        }
        return true;
    }

    /** Runs until an activity of this class is in front. */
    public boolean runUntilShown(Class<? extends Activity> activity, long maxMillis) {
        return runUntil(() -> activity.isInstance(current) && !current.isFinishing(), maxMillis);
    }

    public void stop() {
        AttractiveService.client.cancelAllRequests(true);
        http.shutdownNow();
    }

    private long now() { return android.os.SystemClock.uptimeMillis(); }

    private boolean busy() { return requests.get() > 0 || pinging(); }

    private boolean pinging() {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("Ping") && t.isAlive()) return true;
        return false;
    }

    private static void sleep() {
        try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void step() {
        boolean again = true;
        while (again) {
            again = false;
            looper.idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                ensureService().onStartCommand(intent, 0, ++startId);
                again = true;
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                start(intent);
                again = true;
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
                // Unlike Android, which resumes the activity beneath when the front one finishes,
                // this stub only destroys the finished one: the activity stopped at this one's
                // launch stays stopped, and current keeps pointing at the finished activity.
                if (c.get().isFinishing()) {
                    running.remove(c);
                    c.pause().stop().destroy();
                    again = true;
                }
            }
        }
    }

    private void start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Android creates a service on a bind with BIND_AUTO_CREATE, but this stub registers
            // the binder only when it creates the service, so it creates the service before
            // PlayerActivity starts.
            if (cls == PlayerActivity.class) ensureService();
            if (current != null && !current.isFinishing()) {
                for (ActivityController<? extends Activity> c : running) if (c.get() == current) c.pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            running.add(controller);
            current = controller.get();
            if (current instanceof ConfigActivity) ((ConfigActivity) current).client.setThreadPool(http);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private AttractiveService ensureService() {
        if (service == null) {
            service = Robolectric.buildService(AttractiveService.class).create().get();
            shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AttractiveService.class), service.onBind(null));
        }
        return service;
    }

    private static void clearDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) { if (f.isDirectory()) clearDir(f); f.delete(); }
    }
}
