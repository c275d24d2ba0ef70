/*
 * Checks HomeActivity under Robolectric: the grid of screen cells and their fade-in, opening a
 * screen, the column count in each orientation, the share and up menu items, and the interstitial
 * helpers. Each test sets up a fresh activity.
 */
package com.alnedor.alikibawimbododo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

  private static RecyclerView grid(HomeActivity activity) {
    // Runs queued main-thread work so the grid is laid out and its child cells exist before they
    // are counted.
    shadowOf(Looper.getMainLooper()).idle();
    return activity.findViewById(R.id.recycler);
  }

  @Test
  public void homeGridFadesInEachSectionAndOpensItsScreen() {
    HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
    RecyclerView grid = grid(activity);

    assertTrue(grid instanceof DetachingRecyclerView);
    // Masks the display options to the up bit; 0 means this top screen shows no up arrow.
    assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    assertEquals(2, grid.getChildCount());
    TextView second = (TextView) grid.getChildAt(1);
    assertEquals("Audio Player 2", second.getText().toString());
    // Only the first recorded animation is checked, so the cell must have at least one animation.
    assertTrue(shadowOf(second).getAnimations().get(0) instanceof AlphaAnimation);

    second.performClick();
    // Robolectric records the intent the click started without launching the target screen, and
    // this call returns it.
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Audioplayer_1588400419_1dde9e64dd.class.getName(), started.getComponent().getClassName());
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-port")
  public void portraitKeepsTheColumns() {
    GridLayoutManager layout = (GridLayoutManager) grid(Robolectric.setupActivity(HomeActivity.class)).getLayoutManager();
    assertEquals(2, layout.getSpanCount());
  }

  @Test
  @Config(qualifiers = "w640dp-h360dp-land")
  public void landscapeFitsColumnsOfThePortraitWidth() {
    RecyclerView grid = grid(Robolectric.setupActivity(HomeActivity.class));
    GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
    // the portrait column (360 / 2 = 180) fits 640 / 180 = 3.6 times: 4 columns are nearest
    assertEquals(4, layout.getSpanCount());

    // attached again, it fits from the requested count, not the fitted one
    ViewGroup parent = (ViewGroup) grid.getParent();
    // Detaching and reattaching repeats the fitting. Had it started from 4 columns, the portrait
    // column would be 360 / 4 = 90 and 640 / 90 ≈ 7.1 would give 7 columns.
    parent.removeView(grid);
    parent.addView(grid);
    // Idles so anything posted by the reattach runs before the span count is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4, layout.getSpanCount());
  }

  @Test
  public void shareStartsAChooserNamingTheApp() {
    HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
    // Share wraps an ACTION_SEND intent in a chooser, and the text is the app label followed by
    // the package name in parentheses.
    assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("Music (com.alnedor.alikibawimbododo)", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void upFinishesTheScreenAndOtherItemsAreNotHandled() {
    HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
    // MenuActionHandler returns false for an item it does not handle and leaves the activity
    // running. The home id is handled by finishing the activity.
    assertFalse(MenuActionHandler.handleItem(activity, new RoboMenuItem(R.id.info)));
    assertFalse(activity.isFinishing());

    assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void interstitialHelpersReportNothing() {
    // Both helpers report disabled and not loaded, and their load and show calls return false when
    // given null.
    for (InterstitialHelperBase helper : new InterstitialHelperBase[] {new AppBrainInterstitial(), new NullInterstitial()}) {
      assertFalse(helper.isEnabled());
      assertFalse(helper.isLoaded());
      assertFalse(helper.loadInterstitial(null));
      assertFalse(helper.showInterstitial(null));
    }
    assertEquals("appbrain", new AppBrainInterstitial().getName());
  }
}
