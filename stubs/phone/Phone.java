/*
 * Stand-in for the parts of the phone around the app that Robolectric leaves to a test: the
 * launcher, which starts an activity by resolving an intent through the manifest; the permission
 * dialog, answered as a user would; and the app's process, which System.exit would end. Here
 * System.exit must not end the test JVM, so each call from the app is kept from ending it and
 * remembered instead. On the test classpath only.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.security.Permission;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Phone {
    private static final BlockingQueue<String> exits = new LinkedBlockingQueue<>();
    // The app's process: the thread its activities run on, and the threads made since it started.
    private static volatile Thread mainThread;
    private static volatile long threadsBefore;

    private static final SecurityManager PROCESS = new SecurityManager() {
        @Override
        public void checkPermission(Permission perm) { }

        @Override
        public void checkPermission(Permission perm, Object context) { }

        @Override
        public void checkExit(int status) {
            // The test runner ends the JVM from its thread "main"; the app never runs there.
            Thread thread = Thread.currentThread();
            if (thread.getName().equals("main"))
                return;
            if (thread == mainThread || thread.getId() > threadsBefore)
                exits.add(thread.getName());
            // Unlike System.exit on a phone, the call comes back as this exception, which reaches
            // the app's caller.
            throw new SecurityException("System.exit(" + status + ") ended the app's process");
        }
    };

    private Phone() { }

    /** Starts the app as the launcher does, from its MAIN/LAUNCHER activity. */
    public static ActivityController<? extends Activity> launchApp() throws ClassNotFoundException {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                     .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** Starts the activity that the manifest resolves the intent to, as a new process. */
    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // Unlike a new process, this shares the JVM, so the app's static fields keep their values
        // from earlier starts.
        if (System.getSecurityManager() != PROCESS)
            System.setSecurityManager(PROCESS);
        mainThread = Thread.currentThread();
        threadsBefore = new Thread().getId();
        exits.clear();
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> activity = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Answers the activity's last permission request as a user would, closing the dialog. */
    public static void answerPermissions(Activity activity, boolean allow) {
        shadowOf(activity).getNextStartedActivityForResult();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (allow)
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Waits for the app to end its process; returns the thread that called System.exit, or null. */
    public static String awaitExit(long millis) throws InterruptedException {
        return exits.poll(millis, TimeUnit.MILLISECONDS);
    }
}
