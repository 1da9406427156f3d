package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone around the app under Robolectric: its launcher, its user answering the
 * permission request, its radio carrying the tools' advertisements in a varying order, and its
 * main thread running in real time while the app's worker threads do.
 */
public class Phone {
    public final List<OrientationTool> tools = new ArrayList<>();
    public ActivityController<? extends Activity> app;
    private long lastAdvertised;
    private long lastIdled = System.nanoTime();

    /** Starts the app as the launcher does, from the launch intent of its package. */
    public Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        app = Robolectric.buildActivity(activity, intent).setup();
        run(200);
        return app.get();
    }

    /** Starts the app and grants what it asks for, as a user does on first start. */
    public Activity start() throws ClassNotFoundException {
        launch();
        grantPermissions();
        return app.get();
    }

    /** The user allows every permission of the app's last request. */
    public void grantPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(app.get()).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Leaves the app and starts it again, as after a restart. */
    public Activity restart() throws ClassNotFoundException {
        app.pause().stop().destroy();
        return start();
    }

    /** Lets the phone run for the given time. */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /**
     * Lets the phone run until the condition holds; false if it did not within the time. The
     * main looper's clock keeps pace with real time, as the app's worker threads use it.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.nanoTime() + timeoutMillis * 1_000_000;
        while (System.nanoTime() < end) {
            if (System.nanoTime() - lastAdvertised > 100_000_000) {
                lastAdvertised = System.nanoTime();
                // Each tool advertises on its own interval plus a random delay, so a radio hears
                // them in an order that changes from round to round.
                List<OrientationTool> heard = new ArrayList<>(tools);
                Collections.shuffle(heard);
                for (OrientationTool tool : heard) {
                    tool.advertise();
                }
            }
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(0, now - lastIdled)));
            lastIdled = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
