package com.renvovik.kambi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start program: runs it in the host the way Android would, with the stub station.
 * Each launcher activity of the manifest is launched, its first track played, and what the
 * screen shows printed. Surefire runs it only when named:
 * mvn -B -o test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        ScreenHost host = new ScreenHost();
        StringBuilder shown = new StringBuilder();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo launcher : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            ActivityController<? extends Activity> controller =
                    host.launch(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class));
            Activity screen = controller.get();
            // Tap the first row, and let it play a few seconds
            ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
            host.runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            shown.append(ScreenHost.toolbar(screen).getTitle()).append(" (").append(launcher.activityInfo.name).append(")\n");
            for (String row : ScreenHost.rows(screen)) shown.append("  ").append(row).append('\n');
            View content = screen.getWindow().getDecorView();
            shown.append("  Now playing: ").append(ScreenHost.text(content, R.id.track_title)).append("  ")
                    .append(ScreenHost.text(content, R.id.time_current)).append(" / ")
                    .append(ScreenHost.text(content, R.id.time_total)).append('\n');
            // The user leaves the screen for the next one
            controller.pause().stop().destroy();
            host.runServices();
        }
        // Printed at the end, clear of Robolectric's broadcast log
        System.out.print(shown);
    }
}
