/*
 * launch() finds the app's launcher activity the way a home screen does, by asking the package
 * manager for MAIN and LAUNCHER within this package, then builds and shows it and idles;
 * SignUpTest opens its screen through it too. shown() walks the view tree depth first and collects
 * what a user would read. The signed-out test prints and checks that list, and the signed-in test
 * expects MainActivity instead.
 */
package com.hs.wecript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as the launcher does and prints what its first screen shows (README's start command). */
public class StartTest extends AppTest {

    static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher entry is required; none or several fail here.
        assertEquals(1, found.size());
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        idle();
        return activity;
    }

    static void shown(View view, List<String> out) {
        // Returning here skips the whole subtree, so children of a hidden group are never
        // collected.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over a hint; an empty EditText with hint "Phone number" adds "[Phone
            // number]", the form the signed-out test looks for.
            if (text.getText().length() > 0) out.add(text.getText().toString());
            else if (text instanceof EditText && text.getHint() != null) out.add("[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void signedOutLauncherShowsThePhoneForm() throws Exception {
        Activity activity = launch();
        List<String> texts = new ArrayList<>();
        shown(activity.getWindow().getDecorView(), texts);
        System.out.println(activity.getClass().getSimpleName() + " shows: " + texts);
        assertTrue(texts.toString(), texts.contains("[Country code]") && texts.contains("[Phone number]") && texts.contains("Continue"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signedInLauncherOpensMain() throws Exception {
        // Signing in before the launch lets the launcher find a current user and pass straight on
        // to MainActivity.
        signIn("+447700900123");
        Activity launcher = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }
}
