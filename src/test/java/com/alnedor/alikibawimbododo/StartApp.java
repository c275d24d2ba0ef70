/*
 * Launches HomeActivity and idles the main looper so the grid is laid out, then prints the
 * activity title and the text of each grid cell. It then draws the window's decor view into a
 * bitmap and saves it as a PNG. It asserts nothing, so it fails only if an exception is thrown,
 * for example when the file cannot be opened.
 */
package com.alnedor.alikibawimbododo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on its host, Robolectric: launches HomeActivity, prints what the screen shows
 * and writes a screenshot to target/home.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws IOException {
    HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Title: " + activity.getTitle());
    RecyclerView grid = activity.findViewById(R.id.recycler);
    for (int i = 0; i < grid.getChildCount(); i++) {
      System.out.println("Cell " + (i + 1) + ": " + ((TextView) grid.getChildAt(i)).getText());
    }

    View screen = activity.getWindow().getDecorView();
    // Sized to the decor view after layout. NATIVE graphics mode is what makes drawing into it
    // produce real pixels.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The path is relative, so target must exist under the working directory. Try-with-resources
    // closes the stream even if compress throws, and PNG ignores the quality value of 100.
    try (FileOutputStream out = new FileOutputStream("target/home.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/home.png");
  }
}
