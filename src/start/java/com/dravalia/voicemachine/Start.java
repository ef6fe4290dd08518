/*
 * Runs under Robolectric's JUnit runner: it mounts the emulated external storage, looks up the
 * launcher activity through the package manager, drives it through setup and drains the main
 * looper. It then walks the content view and every dialog still showing, printing texts, meters
 * and named app views as an indented outline.
 */
package com.dravalia.voicemachine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start, not a test: Robolectric, the app's host here, starts the app as Android would, through
 * the manifest's launcher activity, on a device whose external storage is mounted, and prints what
 * the main screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        // Set before setup() so the storage already reads as mounted when the activity's start-up
        // callbacks run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        // The class is loaded from the launch intent's component, so the printer follows whatever
        // the manifest declares as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs tasks posted during start-up, such as dialogs shown later, before anything is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Main screen of " + launcher.getSimpleName() + ":");
        print(activity.findViewById(android.R.id.content));
        // ShadowDialog keeps every dialog ever shown; isShowing filters out those already
        // dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog.isShowing())
            {
                System.out.println("Dialog on top:");
                print(dialog.getWindow().getDecorView());
            }
        }
    }

    private static void print(View view)
    {
        // Returning here also skips the whole subtree of a hidden view, because the child loop
        // comes after.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // A TextView with empty text falls through to the later checks instead of printing a blank
        // line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        else if (view instanceof AnalogVU)
            System.out.println("  AnalogVU meter");
        else if ((view.getId() >>> 24) == 0x7f && !(view instanceof ViewGroup))
            System.out.println("  " + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
