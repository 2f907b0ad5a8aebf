package com.torlezo.android.gamesonline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tds.TdsServer;

/**
 * The start, not a test: serves the schema and the rows file named by -Drows on the SQL Server
 * stand-in, launches the launcher activity as Android would, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        try (TdsServer server = new TdsServer(1433, "src/main/sql/htmlgames.sql", System.getProperty("rows"))) {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Screens.loaded(Robolectric.buildActivity(launcher, launch).setup().get());
            System.out.println("== " + screen.getTitle());
            for (String row : Screens.rows(screen)) {
                System.out.println(row);
            }
        }
    }
}
