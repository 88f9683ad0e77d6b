/*
 * main runs the single launch test through JUnitCore, so Robolectric can be driven from a plain
 * entry point. launch asks the package manager for this package's launcher activities, then builds
 * and prints each one. Each launched activity must hold its WebView as the first child of
 * webViewPlaceholder and keep its Menu in a field named menu, or the cast or reflection fails.
 */
package ru.meltanor.vlblite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start. Android is the host and Robolectric stands for it here: this launches each MAIN/LAUNCHER
 * activity of the manifest as the launcher does and prints what its screen shows, the page its
 * WebView loaded and the titles of its menu. Run it with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Prints each failure's stack trace and exits with 0 only when every test passed, so the build
     * step sees the result.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0)) {
            String name = info.activityInfo.name;
            // setup() takes the activity through its start-up callbacks, so the layout and menu
            // exist before they are read.
            Activity reader = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                    new Intent(main).setClassName(context, name)).setup().get();
            WebView page = (WebView) ((ViewGroup) reader.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
            System.out.println(name + ": " + shadowOf(page).getLastLoadedUrl());
            // getDeclaredField searches only the activity's own class, so menu must be declared
            // there and not in a superclass.
            java.lang.reflect.Field field = reader.getClass().getDeclaredField("menu");
            field.setAccessible(true);
            Menu menu = (Menu) field.get(reader);
            for (int i = 0; i < menu.size(); i++) System.out.println("  " + menu.getItem(i).getTitle());
        }
    }
}
