// Stand-in for the Android host: starts ScanDriveViewer from the launcher under Robolectric with a
// ScanDrive attached, does the user's actions in order and prints the screen. stubs/start runs it.
package com.ralnevo.android.ScanDriveViewer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnevo.android.ScanDriveViewer.ScanDriveViewer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayDeque;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Arguments: a card file ("-" for none), then actions: an id name to tap or a menu item, or id=text. */
    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\n", args.length > 0 ? args : new String[] {"-"}));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("start.args", "-").split("\n");
        // External storage always reports mounted here, whatever the host holds, while on Android
        // that state depends on the device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScanDrive.attach(RuntimeEnvironment.getApplication(), args[0]);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ScanDriveViewer.class);
        ArrayDeque<Activity> shown = new ArrayDeque<>();
        shown.push(Robolectric.buildActivity(ScanDriveViewer.class, launch).setup().get());
        for (int i = 1; i < args.length; i++) {
            Activity activity = shown.peek();
            String name = args[i].split("=", 2)[0];
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            if (id == 0)
                id = activity.getResources().getIdentifier(name, "id", "android");
            if (id == 0)
                throw new IllegalArgumentException("no view or menu item named " + name);
            View view = activity.findViewById(id);
            if (args[i].contains("=")) {
                ((TextView) view).setText(args[i].substring(name.length() + 1));
            } else if (view != null) {
                // A click that starts another activity is not followed here: the activity on top
                // stays the same, because only a menu item's click is checked for a started
                // activity. On Android, the started activity would come to the front.
                view.performClick();
            } else {
                shadowOf(activity).clickMenuItem(id);
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (started != null)
                    shown.push(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                            .asSubclass(Activity.class), started).setup().get());
                else if (activity.isFinishing())
                    shown.pop();
            }
        }
        Activity activity = shown.peek();
        System.out.println("[" + activity.getClass().getSimpleName() + "]");
        print(activity.findViewById(android.R.id.content), activity.getResources());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("[dialog] " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
    }

    private static void print(View view, Resources res) {
        if (!view.isShown())
            return;
        if (view instanceof TextView)
            System.out.println((view.getId() != View.NO_ID ? res.getResourceEntryName(view.getId()) : "") + ": "
                    + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), res);
    }
}
