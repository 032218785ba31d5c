/*
 * Opens each launcher activity through Host and prints four things: its action bar title, the
 * title and description of each list row on screen, and the visible music controls. It then draws
 * the window into a PNG. Entries whose class cannot be loaded are reported and skipped, and Host
 * is closed once all entries are done.
 */
package com.Norderia.Fals.Full.Album;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example: opens each album screen of the manifest's launcher as the launcher does, prints what it shows
 * and writes target/screens/NAME.png. Run with {@code mvn -q test -Dtest=StartAlbum}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAlbum {
    @Test
    public void start() throws Exception {
        try (Host host = new Host()) {
            for (ResolveInfo entry : host.launcherEntries()) {
                String name = entry.activityInfo.name;
                try {
                    // Only checks that the class loads, so a missing one is printed as not in this
                    // build instead of failing the run.
                    Class.forName(name);
                } catch (ClassNotFoundException e) {
                    System.out.println(name + ": not in this build");
                    continue;
                }
                Activity a = host.launch(name).get();
                System.out.println("== " + ((AppCompatActivity) a).getSupportActionBar().getTitle() + " (" + name + ")");
                RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
                // A RecyclerView has children only for rows that are bound and laid out, so rows
                // beyond the visible area are not printed.
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText() + " - "
                            + ((TextView) row.findViewById(R.id.row_description)).getText());
                }
                StringBuilder controls = new StringBuilder("  controls:");
                describe(a.findViewById(R.id.music_controls), controls);
                System.out.println(controls);
                View decor = a.getWindow().getDecorView();
                // Draws the decor view into an ARGB_8888 bitmap of its laid-out size; a zero width
                // or height makes createBitmap throw.
                Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(shot));
                // Named by the activity's simple class name, so two entries launching the same
                // class write the same file.
                File png = new File("target/screens/" + a.getClass().getSimpleName() + ".png");
                png.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(png)) {
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  screenshot: " + png);
            }
        }
    }

    /** The shown controls: texts as they read, buttons by their resource name. */
    private static void describe(View v, StringBuilder out) {
        // isShown is false if the view or any ancestor is not visible, so hidden subtrees add
        // nothing.
        if (!v.isShown()) return;
        // A group adds only its children, in child order; a leaf that is not a TextView is named
        // by its id's resource entry name, which requires the view to have an id.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), out);
        else out.append(' ').append(v instanceof TextView ? "\"" + ((TextView) v).getText() + "\"" : "[" + v.getResources().getResourceEntryName(v.getId()) + "]");
    }
}
