package com.mivorio.dev137436.app253562;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README "Start"): under Robolectric, the host's part only. It starts the stand-in station
 * servers, finds the launcher activities through PackageManager, starts the one named by the system
 * property "station" (default: the first), hands the screen's service intents to the real services,
 * presses play and prints what the screen shows. Not part of the test run; run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Host.startServers();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
    String wanted = System.getProperty("station", "");
    ActivityInfo screen = launchers.get(0).activityInfo;
    for (ResolveInfo info : launchers) {
      if (info.activityInfo.name.endsWith("." + wanted)) {
        screen = info.activityInfo;
      }
    }
    String station = screen.name.substring(screen.name.lastIndexOf('.') + 1);
    Host.registerStation(app, station);
    Host.hostServices(AudioService.class, Class.forName(screen.name + "_PlaylistManager").asSubclass(android.app.Service.class));
    AudioService audioService = Host.service(AudioService.class);

    @SuppressWarnings("unchecked")
    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(screen.name);
    Activity activity = Robolectric.buildActivity(cls, new Intent(main).setClassName(app, screen.name)).setup().get();
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // the rows appear once the list is built, loaded or expanded
    Host.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    System.out.println("Launcher screens: " + launchers.size() + "; started " + station);
    System.out.println("Toolbar title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
    PlaylistAdapter rows = (PlaylistAdapter) list.getAdapter();
    for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
      AudioItem item = rows.getItem(i);
      System.out.println("  row " + i + ": " + item.title + " | " + item.description + " | " + item.uri);
    }

    System.out.println("Pressing play");
    activity.findViewById(R.id.play).performClick();
    Host.pumpUntil(() -> audioService.isPlaying());
    boolean pauseShown = activity.findViewById(R.id.pause).getVisibility() == android.view.View.VISIBLE;
    System.out.println("State: " + audioService.getState() + " (the screen shows its " + (pauseShown ? "pause" : "play") + " button)");
    System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
    System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText());
  }
}
