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
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo launcher : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            Activity screen = host.launch(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class)).get();
            // Tap the first row, and let it play a few seconds
            ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
            host.runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            System.out.println(ScreenHost.title(screen) + " (" + screen.getClass().getSimpleName() + ")");
            for (String row : ScreenHost.rows(screen)) System.out.println("  " + row);
            View content = screen.getWindow().getDecorView();
            System.out.println("  Now playing: " + ScreenHost.text(content, R.id.track_title) + "  "
                    + ScreenHost.text(content, R.id.time_current) + " / " + ScreenHost.text(content, R.id.time_total));
        }
    }
}
