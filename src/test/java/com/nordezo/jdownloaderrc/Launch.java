/*
 * Resolves the app's launcher activity through the package manager instead of naming a class,
 * builds it with Robolectric from that same intent, and waits for the client tab's delayed first
 * refresh. It then prints the tab count, the selected tab, the status and info texts and each row
 * of the package list. It asserts nothing, so it fails only if no activity resolves, the cast or
 * build throws, or the refresh wait runs past its 30-second limit.
 */
package com.nordezo.jdownloaderrc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android does, from its manifest's LAUNCHER activity, lets its first
 * refresh run against the saved server address, and prints the main screen. Run on its own:
 * mvn -q test -Dtest=Launch
 */
@RunWith(AppTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // resolveActivity gives null when nothing in this package answers MAIN with LAUNCHER, and
        // the next line would then throw.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        main.setClassName(context, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        Ui.firstRefresh(activity);

        ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
        // The navigation index counts from 0, so one is added to print the selected tab as 1, 2 or
        // 3.
        System.out.println("tabs: " + bar.getTabCount() + " (client, RSS, search), selected: " + (bar.getSelectedNavigationIndex() + 1));
        System.out.println("status: " + Ui.text(activity, R.id.TextViewStatus));
        System.out.println("info: " + Ui.text(activity, R.id.TextViewGlobalInfos));
        for (String row : Ui.rows((ListView) activity.findViewById(android.R.id.list))) {
            System.out.println("package: " + row);
        }
    }
}
