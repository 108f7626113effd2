/*
 * Parses a status line wrapped in HTML into listener counts, bitrate and song title, and checks
 * that a page without one gives null.
 */
package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SHOUTcast status page rule the track-info dialog rests on (its error path: StationScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTest {

  @Test
  public void a_status_line_parses_and_an_html_page_does_not() {
    // The song title keeps its own comma, so fields after the sixth are not split further.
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
}
