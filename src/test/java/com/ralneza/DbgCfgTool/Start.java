/*
 * Builds the launcher through its full Robolectric lifecycle, then walks its list adapter and
 * prints the row count and each row's text. It asserts nothing, so it passes whenever the launcher
 * sets up without throwing.
 */
package com.ralneza.DbgCfgTool;

import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (the host): opens the launcher FunctionList as MAIN/LAUNCHER
 * and prints the screens it lists. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        FunctionList launcher = Robolectric.buildActivity(FunctionList.class).setup().get();
        ListAdapter entries = launcher.getListView().getAdapter();
        System.out.println("DbgCfgTool lists " + entries.getCount() + " screens:");
        for (int i = 0; i < entries.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row each time; the cast expects
            // every row to be a TextView and throws ClassCastException otherwise.
            TextView entry = (TextView) entries.getView(i, null, launcher.getListView());
            System.out.println("  " + entry.getText());
        }
    }
}
