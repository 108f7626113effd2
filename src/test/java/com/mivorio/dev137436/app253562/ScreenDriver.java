package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A station screen driven as a user does: started from its launcher entry, clicked, its menus chosen. */
final class ScreenDriver {

  final String station;
  final int number;
  ActivityController<? extends MivorioActivity> controller;
  MivorioActivity screen;

  ScreenDriver(String station) {
    this.station = station;
    this.number = Integer.parseInt(station.substring("Radio".length()));
  }

  /** Starts the screen from its launcher entry (the host's part) and waits until it lists tracks rows. */
  MivorioActivity open(int tracks) throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    Intent start = null;
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
      if (info.activityInfo.name.endsWith("." + station)) {
        start = new Intent(main).setClassName(app, info.activityInfo.name);
      }
    }
    assertTrue("launcher entry of " + station, start != null);
    controller = Robolectric.buildActivity(
        Class.forName(start.getComponent().getClassName()).asSubclass(MivorioActivity.class), start).setup();
    screen = controller.get();
    Host.pumpUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == tracks);
    return screen;
  }

  /** Ends the screen (it unregisters its receivers from the process-wide LocalBroadcastManager). */
  void close() {
    if (controller != null) controller.pause().stop().destroy();
    controller = null;
  }

  RecyclerView list() {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  /** The rows as laid out on the screen. */
  List<View> rows() {
    RecyclerView list = list();
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 2000);
    List<View> rows = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
    return rows;
  }

  List<String> rowTitles() {
    List<String> titles = new ArrayList<>();
    for (View row : rows()) titles.add(text(row, R.id.row_title));
    return titles;
  }

  static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  void click(int id) {
    screen.findViewById(id).performClick();
    Host.pumpServices();
  }

  void menu(int id) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    shadowOf(screen).clickMenuItem(id);
    Host.pumpServices();
  }

  /** The row's long-press menu, as the adapter builds it, and its "Track info" item chosen. */
  void trackInfo(int row) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    rows().get(row).createContextMenu(menu);
    MenuItem info = menu.getItem(0);
    assertEquals("Track info", info.getTitle().toString());
    screen.onContextItemSelected(info);
    Host.pumpServices();
  }

  /** The track-info dialog's content, once the progress dialog has gone and it shows. */
  View infoDialog() throws Exception {
    Host.pumpUntil(() -> progressGone() && dialog(2) != null && dialog(2).isShowing());
    return dialog(2).getWindow().getDecorView();
  }

  /** Whether the "getting track info" dialog has been removed. */
  boolean progressGone() {
    return dialog(3) == null;
  }

  Dialog dialog(int id) {
    return shadowOf(screen).getDialogById(id);
  }

  /**
   * Closes the track-info dialog with its button. Robolectric's showDialog prepares a managed dialog
   * only when it creates it (a device prepares it on every showDialog), so the host drops it too.
   */
  void closeInfoDialog() {
    ((AlertDialog) dialog(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    screen.removeDialog(2);
  }
}
