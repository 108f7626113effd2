package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.StationServer;

/** The SHOUTcast status page rules the track-info dialog rests on. */
@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {

  @Test
  public void a_status_line_parses_and_an_html_page_does_not() {
    ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,5,100,2,128,Artist - Song, Live</body></html>");

    assertEquals(3, info.currentListeners);
    assertEquals(1, info.online);
    assertEquals(5, info.peakListeners);
    assertEquals(100, info.maxListeners);
    assertEquals(2, info.uniqueListeners);
    assertEquals(128, info.bitrate);
    assertEquals("Artist - Song, Live", info.getSongTitle());
    assertNull(ShoutcastInfo.parse("<html><body><h1>Not Found</h1></body></html>"));
  }

  @Test
  public void an_error_status_page_is_reported_with_the_stream_url() throws Exception {
    Host.startServers();
    StationServer.get(27020).setStatusPageBroken(true);
    final String[] error = new String[1];
    final int[] code = new int[1];
    try {
      new MetadataFetchTask(new MetadataFetchTask.Callback() {
        @Override
        public void onLoaded(ShoutcastInfo info) {
        }

        @Override
        public void onError(String url, int errorCode) {
          error[0] = url;
          code[0] = errorCode;
        }
      }).execute("http://localhost:18020/stream");

      Host.pumpUntil(() -> error[0] != null);
      assertEquals("http://localhost:18020/stream", error[0]);
      assertEquals(-3, code[0]);
    } finally {
      StationServer.get(27020).setStatusPageBroken(false);
    }
  }
}
