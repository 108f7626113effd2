package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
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
    return open(tracks, new Bundle());
  }

  /** The same, with launch extras; the entry is labelled with the station's title. */
  MivorioActivity open(int tracks, Bundle extras) throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    Intent start = null;
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
      if (info.activityInfo.name.endsWith("." + station)) {
        start = new Intent(main).setClassName(app, info.activityInfo.name).putExtras(extras);
        assertEquals("Radio " + number, info.loadLabel(app.getPackageManager()).toString());
      }
    }
    assertTrue("launcher entry of " + station, start != null);
    controller = Robolectric.buildActivity(
        Class.forName(start.getComponent().getClassName()).asSubclass(MivorioActivity.class), start).setup();
    screen = controller.get();
    Host.pumpUntil(() -> rowCount() == tracks);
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

  /** The rows the list's adapter holds (0 before it has one). */
  int rowCount() {
    return list().getAdapter() != null ? list().getAdapter().getItemCount() : 0;
  }

  /** The row of the adapter's position, laid out on the screen. */
  View row(int position) {
    rows();
    return list().findViewHolderForAdapterPosition(position).itemView;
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

  /** A text the screen shows. */
  String text(int id) {
    return text(screen.getWindow().getDecorView(), id);
  }

  void click(int id) {
    screen.findViewById(id).performClick();
    Host.pumpServices();
  }

  /** Chooses an options-menu item; whether the screen said it handled it. */
  boolean menu(int id) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    boolean handled = shadowOf(screen).clickMenuItem(id);
    Host.pumpServices();
    return handled;
  }

  /** The row's long-press menu, as the adapter builds it, and its "Track info" item (group 6) chosen. */
  void trackInfo(int row) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(row).createContextMenu(menu);
    assertEquals(1, menu.size()); // under the host the rows offer no ringtone or share item
    MenuItem info = menu.getItem(0);
    assertEquals(6, info.getGroupId());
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
    Dialog shown = dialog(2);
    ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.pumpServices();
    assertFalse(shown.isShowing());
    screen.removeDialog(2);
  }
}
