package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import static com.ralleren.tvslide4droid.PlayerRun.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.ralleren.tvslide4droid.host.PlayerHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Streams from the start: ANDROIDSTREAM as an image fetched again every N ms and as a video played from
 * its address, ANDROIDDRMSTREAM handed to ExoPlayer with its DRM scheme, YouTube items in the IFrame
 * player (the extractor stand-in finds no stream).
 */
@RunWith(RobolectricTestRunner.class)
public class StreamsTest {

	private PlayerRun run;

	@After
	public void stop() {
		if (run != null)
			run.stop();
		else
			DefaultContextExtKt.stopKoin();
	}

	@Test
	public void playsAnImageStreamAVideoStreamAndADrmStreamInTurn() throws Exception {
		run = new PlayerRun();
		run.served.put("/cam/live.png", PlayerFixture.png(0xc81e1e));
		run.schedule("schedules\\schedule.xml",
				CommandItems.of(run, "ANDROIDSTREAM", run.root + "cam/live.png", "2", "300")
				+ CommandItems.of(run, "ANDROIDSTREAM", run.root + "cam/gone.png", "1", "300")
				+ CommandItems.of(run, "ANDROIDSTREAM", run.root + "cam/clip.mp4", "2")
				+ CommandItems.of(run, "ANDROIDDRMSTREAM", run.root + "cam/drm.mpd", "widevine", "https://licence.test/wv", "duration=2")
				+ item(run.image("after.png", 0x1e1ec8), 125));
		List<ShadowMediaPlayer> opened = Collections.synchronizedList(new ArrayList<>());
		run.start();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> opened.add(shadow));

		List<String> seen = new ArrayList<>();
		int imageAsked = 0;
		for (int t = 0; t < 200 && !seen.contains("image:after.png"); t++) {
			run.tick();
			List<String> screen = run.screen();
			String shown = screen.isEmpty() ? "" : screen.get(screen.size() - 1).replaceAll("@.*", "");
			if (shown.equals("image:bitmap") && imageAsked == 0)
				imageAsked = run.askedCount("/cam/live.png");
			if (shown.startsWith("image:") && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(shown)))
				seen.add(shown);
		}
		// the image stream shows the image it fetches, again and again while it plays
		assertEquals("image:bitmap", seen.get(0));
		assertTrue(run.askedCount("/cam/live.png") + " fetches", run.askedCount("/cam/live.png") >= imageAsked + 3);
		// one that can't be fetched shows nothing and goes on; then the two videos
		assertTrue(seen.toString(), seen.indexOf("image:after.png") > 0);
		// the video stream is played from its address, never downloaded
		assertFalse(run.asked.contains("/cam/clip.mp4"));
		assertEquals(1, opened.size());
		assertEquals(DataSource.toDataSource(run.root + "cam/clip.mp4"), opened.get(0).getDataSource());
		// ExoPlayer takes the DRM stream: its manifest is asked of the server (there is none, so it ends)
		assertTrue(run.asked.contains("/cam/drm.mpd"));
	}

	@Test
	public void withOnlyExoPlayerAnHlsStreamIsReadAsItsPlaylist() throws Exception {
		run = new PlayerRun();
		run.served.put("/cam/live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8));
		run.schedule("schedules\\schedule.xml", CommandItems.of(run, "ANDROIDSTREAM", run.root + "cam/live.m3u8", "2")
				+ item(run.image("after.png", 0x1e1ec8), 125));
		run.start("[Video]", "OnlyExoPlayer=1");
		// no DRM: the playlist is still read as one, so its segment is asked for
		run.waitFor(20, s -> run.asked.contains("/cam/seg0.ts"));
		assertTrue(run.asked.toString(), run.asked.contains("/cam/seg0.ts"));
	}

	@Test
	public void youTubeItemsPlayInTheIFramePlayerAndOtherAddressesAsVideoStreams() throws Exception {
		run = new PlayerRun();
		run.served.put("/TVTSlide/demo/yt1.xml", awesomium("https://www.youtube.com/watch?v=abc123&amp;t=5", 8));
		run.served.put("/TVTSlide/demo/yt3.xml", awesomium("https://www.youtube.com/watch?v=&amp;x=1", 8));
		run.served.put("/TVTSlide/demo/vs.xml", awesomium(run.root + "cam/clip.mp4", 3));
		run.schedule("schedules\\schedule.xml", item("yt1.xml,,", 0) + item("yt3.xml,,", 0)
				+ item(run.image("after.png", 0x1e1ec8), 125) + item("vs.xml,,", 0));
		run.start();

		// the player's page stays hidden until playback starts
		run.waitFor(10, s -> youTube(run.controller.get().baseLayout) != null && PlayerHost.pageOf(youTube(run.controller.get().baseLayout)) != null);
		String page = PlayerHost.pageOf(youTube(run.controller.get().baseLayout));
		List<ELBase> list = run.controller.get().baseListManager.getList("schedules\\schedule.xml").elementList;
		// the address without a video id gives no item
		assertEquals(3, list.size());
		assertTrue(list.get(0) instanceof ELIFrameYouTubePlayer);
		assertTrue(list.get(2) instanceof ELVideoStream);
		assertTrue(page, page.contains("ytPlayer.html?id=abc123&w=1920&h=1080&mute=0"));
		// no stream: the player's watchdog ends the video, then the next items play
		run.waitFor(20, s -> run.shown().equals("image:after.png"));
		assertEquals("image:after.png", run.shown());
	}

	@Test
	public void aLicenceAddressIsTakenAsGivenOrJoinedToTheServer() {
		assertEquals("https://licence.test/wv", TVUtils.drmRequest("server.test", " https://licence.test/wv ", "http://m.test/a.mpd", "widevine"));
		assertEquals("https://server.test/drm/licence", TVUtils.drmRequest("server.test", "/drm/licence", "http://m.test/a.mpd", "playready"));
		assertNull(TVUtils.drmRequest("", "drm/licence", "http://m.test/a.mpd", "widevine"));
		assertEquals("widevine", TVUtils.getDrmName(new DRMParams("widevine", "").drmSchemeID));
		// a scheme of no known name gives none
		assertEquals("", TVUtils.getDrmName(new DRMParams("nonsense", "").drmSchemeID));
	}

	private static TVIFrameYouTubePlayer youTube(View v) {
		if (v instanceof TVIFrameYouTubePlayer) return (TVIFrameYouTubePlayer) v;
		for (int i = (v instanceof ViewGroup) ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
			TVIFrameYouTubePlayer found = youTube(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private static byte[] awesomium(String address, int seconds) {
		return ("<TVTAwesomiumParams><type>1</type><var1>0</var1><command1>" + address + "</command1><command4>" + seconds
				+ "</command4></TVTAwesomiumParams>").getBytes(StandardCharsets.UTF_8);
	}
}
