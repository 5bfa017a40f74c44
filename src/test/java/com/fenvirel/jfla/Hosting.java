/*
 * A JUnit rule that stands in for the Android system in Robolectric tests. bindCacheService
 * creates services and keeps their controllers, and listen and record register local receivers.
 * When the test ends, after destroys the services and then unregisters the receivers. The static
 * helpers drive the main looper and run queued started services synchronously, calling
 * onHandleIntent through reflection.
 */
package com.fenvirel.jfla;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's part for the tests: starts, binds and runs the services, delivers broadcasts.
 * As a rule, it ends what a test bound and registered, so that no later test hears from it.
 */
final class Hosting extends ExternalResource {
  private final List<ServiceController<AudioCacheService>> bound = new ArrayList<>();
  private final List<BroadcastReceiver> receivers = new ArrayList<>();

  @Override
  protected void after() {
    for (ServiceController<AudioCacheService> controller : bound)
      controller.destroy();
    for (BroadcastReceiver receiver : receivers)
      LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A created AudioCacheService, as a bound client gets it from its ServiceBinder. */
  @SuppressWarnings("unchecked")
  AudioCacheService bindCacheService() {
    // FileDeleter's background work runs at once; its result still comes on the main looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    bound.add(controller);
    // onBind returns the ServiceBinder, whose getService hands back the same instance the
    // controller created.
    return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
  }

  /** Gives the active map's item for uri a downloaded file, and makes that (empty) file. */
  static File cachedFile(AudioCacheService service, String uri, String fileName) throws Exception {
    service.cache.setFileName(uri, fileName);
    service.setItemFlag(uri, true);
    File file = new File(service.getItemPath(uri));
    // mkdirs creates the cache directory if it is absent; opening and closing a stream creates an
    // empty file.
    file.getParentFile().mkdirs();
    new FileOutputStream(file).close();
    return file;
  }

  /** Registers a receiver of the given local broadcasts until the test ends. */
  void listen(BroadcastReceiver receiver, String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions)
      filter.addAction(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    receivers.add(receiver);
    LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
  }

  /** Records the local broadcasts of the given actions. */
  List<Intent> record(String... actions) {
    final List<Intent> received = new ArrayList<>();
    listen(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, actions);
    return received;
  }

  /** Runs an IntentService on an intent, as Android would, and delivers what it broadcasts. */
  static void handle(Intent intent) throws Exception {
    // The service class comes from the intent's component, so the intent must be explicit.
    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
    // getDeclaredMethod finds onHandleIntent only when that class declares it itself;
    // setAccessible allows the call even when the method is protected.
    Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    onHandleIntent.invoke(controller.get(), intent);
    controller.destroy();
    // Idling afterwards delivers the local broadcasts that the service sent.
    idle();
  }

  /** Runs every service started so far, and those that they start in turn. */
  static void runStartedServices() throws Exception {
    idle();
    // The loop runs until the queue is empty, so services started while another is handled also
    // run.
    for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; )
      handle(intent);
  }

  static String actionsOf(List<Intent> intents) {
    StringBuilder actions = new StringBuilder();
    for (Intent intent : intents)
      actions.append(intent.getAction().replaceAll(".*\\.", "")).append(' ');
    return actions.toString().trim();
  }
}
