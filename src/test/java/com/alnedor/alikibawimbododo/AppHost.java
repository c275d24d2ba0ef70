package com.alnedor.alikibawimbododo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for a test: Robolectric only records started services, so each started
 * intent of a hosted class goes to one instance of its service; other started intents are kept in
 * {@link #held}. Local broadcasts with the given action prefixes are recorded.
 */
final class AppHost {
  final Application app = RuntimeEnvironment.getApplication();
  final List<Intent> held = new ArrayList<>();
  final List<Intent> broadcasts = new ArrayList<>();
  private final List<Class<?>> hosted;
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private int startId;

  AppHost(Class<?>... hosted) {
    this.hosted = Arrays.asList(hosted);
    // a new process: LocalBroadcastManager's instance, with its receivers, would outlive the test
    try {
      Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      instance.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Records the local broadcasts of these actions (category DEFAULT, as the app sends them). */
  AppHost record(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    return this;
  }

  @SuppressWarnings("unchecked")
  Service start(Intent intent) {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = services.get(name);
    try {
      if (controller == null) {
        controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
        services.put(name, controller);
      }
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    return controller.withIntent(intent).startCommand(0, ++startId).get();
  }

  /** Starts the services asked for so far; those of classes not hosted are held. */
  void startPending() {
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      boolean isHosted = false;
      for (Class<?> cls : hosted) {
        isHosted |= cls.getName().equals(intent.getComponent().getClassName());
      }
      if (isHosted) {
        start(intent);
      } else {
        held.add(intent);
      }
    }
  }

  /** Runs the main looper (its clock too), and the services asked for, until the condition holds (10 s at most). */
  void idleUntil(Callable<Boolean> condition) {
    try {
      for (int i = 0; i < 1000; i++) {
        startPending();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        if (condition.call()) {
          return;
        }
        Thread.sleep(10);
      }
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    fail("timed out; broadcasts: " + broadcasts);
  }

  /** Waits for the first recorded broadcast whose action ends with the suffix. */
  Intent await(String actionSuffix) {
    idleUntil(() -> find(actionSuffix) != null);
    return find(actionSuffix);
  }

  Intent find(String actionSuffix) {
    for (Intent intent : broadcasts) {
      if (intent.getAction().endsWith(actionSuffix)) {
        return intent;
      }
    }
    return null;
  }
}
