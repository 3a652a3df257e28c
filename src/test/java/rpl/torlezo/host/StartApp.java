package rpl.torlezo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import rpl.torlezo.nfcclientv4.ConfigureAppActivity;
import rpl.torlezo.nfcclientv4.PresentCardActivity;
import rpl.torlezo.nfcclientv4.R;

/**
 * Starts the app in its host (not a test; surefire's default names don't match it):
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstandin.port=8099]
 * The stand-in server runs, the permissions are granted, the launcher activity starts, and each
 * screen reached is printed with its visible text; on the configure screen the user types the
 * server's URL and presses Proceed. Ends on the present-card screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        String url = AppHost.server().baseUrl();
        System.out.println("Stand-in server at " + url);
        AppHost.grantPermissions();
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        int toasts = 0;
        for (int i = 0; next != null && i < 8; i++) {
            Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
            AppHost.runTasks();
            System.out.println("\n== " + screenClass.getSimpleName() + " ==\n" + AppHost.text(screen).replace("\n", "\n  "));
            if (ShadowToast.shownToastCount() > toasts)
                System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
            if (screen instanceof PresentCardActivity)
                return;
            if (screen instanceof ConfigureAppActivity) {
                System.out.println("  -> the user types " + url + " and presses Proceed");
                ((TextView) screen.findViewById(R.id.txtSyncServiceURL)).setText(url);
                screen.findViewById(R.id.btnProceed).performClick();
                AppHost.runTasks();
            }
            next = shadowOf(screen).getNextStartedActivity();
        }
        throw new AssertionError("the present-card screen was not reached");
    }
}
