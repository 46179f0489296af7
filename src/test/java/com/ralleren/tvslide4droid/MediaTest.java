/*
 * Robolectric tests of a schedule whose time block is made of media lines, run through
 * `ScheduleRun`. The first test serves two PNGs, a one-second WAV, an MP4 header the player can't
 * decode and a DEFAULTIMAGEDURATION command. It watches the play order through one full loop,
 * reads the durations the image elements received, and counts the "endVideo" log lines. The second
 * test serves b.png with bytes that don't match the MD5 in its line. It checks the player waits
 * with nothing installed, and that once the right bytes are served the next pass fetches the file
 * again and plays the list.
 */
package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import static com.ralleren.tvslide4droid.ScheduleRun.block;
import static com.ralleren.tvslide4droid.ScheduleRun.command;
import static com.ralleren.tvslide4droid.ScheduleRun.item;
import static com.ralleren.tvslide4droid.ScheduleRun.media;
import static com.ralleren.tvslide4droid.host.PlayerFixture.png;
import static com.ralleren.tvslide4droid.ScheduleRun.timeBlocks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 3 from the start: media lines show images for their duration (0 and 30000 take the default
 * duration the DEFAULTIMAGEDURATION command sets), videos and audio play to their end (the end is
 * what the host's player gives), and a file whose MD5 doesn't match is downloaded again.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	/**
	 * Created fresh for each test in `serveMedia` and stopped in `stop`.
	 */
	private ScheduleRun player;
	private byte[] red, green;

	@Before
	public void serveMedia() throws Exception {
		player = new ScheduleRun();
		// Solid-colour PNGs; green also gives b.png the MD5 written into the schedule line.
		red = png(0xff0000); green = png(0x00ff00);
	}

	@After
	public void stop() {
		player.stop();
	}

	/** One second of silence as a WAV file (8 kHz, 16 bits, mono). */
	private static byte[] wav() {
		// One second at 8000 samples per second, two bytes per sample, one channel: 8000 × 2 × 1 =
		// 16000 bytes.
		int data = 16000;
		ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
		// Header fields: RIFF size 36 plus the data, a 16-byte fmt chunk, PCM format 1, one
		// channel, 8000 Hz, byte rate 16000, block align 2, 16 bits. The data bytes stay zero, so
		// the tune is silent.
		b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
		return b.array();
	}

	@Test
	public void imagesTakeTheDefaultDurationAndTheVideoAndTheAudioPlayToTheirEnd() throws Exception {
		byte[] tune = wav();
		ByteArrayOutputStream clip = new ByteArrayOutputStream();
		// A 24-byte ftyp box naming mp42, then 200 zero bytes: enough to look like an MP4 but not
		// to be played.
		clip.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
		clip.write(new byte[200]);
		player.serve("a.png", red);
		player.serve("b.png", green);
		player.serve("tune.wav", tune);
		player.serve("clip.mp4", clip.toByteArray());
		player.serve("duration.xml", "<COMMAND TYPE=\"DEFAULTIMAGEDURATION\"></COMMAND>");
		// The command line comes before the images so their 0 and 30000 durations fall back to the
		// default it sets.
		player.schedule("startHour=00:00\n", "schedules\\schedule.xml", timeBlocks(block("00:00", 1,
				command("duration.xml", "TVTComP1\u00a41"),
				item(media("a.png", red), 0), item("b.png," + PlayerFixture.md5(green) + ",30000", 750),
				item(media("clip.mp4", clip.toByteArray()), 0), item(media("tune.wav", tune), 0))));
		player.start();

		// Stops once five plays are seen, so the return to a.png proves the video and audio ended
		// by themselves.
		List<String> seen = player.watch(player::playing, s -> s.size() > 4, 300);
		assertEquals(List.of("a.png", "b.png", "clip.mp4", "tune.wav", "a.png"), seen);
		List<Long> durations = new ArrayList<>();
		for (ELBase el : player.activity().baseListManager.getPlayLists().get(0).elementList)
			if (el instanceof ELImage) durations.add(el.duration);
		// Both images got 1000 ms, the duration the command set.
		assertEquals(List.of(1000L, 1000L), durations);
		// in the default render mode: the clip, which the player can't read, and the tune (with its visualizer) end once each
		assertEquals(2, ShadowLog.getLogsForTag("TVSurfacePlayer").stream().filter(l -> l.msg.equals("endVideo")).count());
	}

	@Test
	public void aFileWhoseMD5DoesNotMatchIsDownloadedAgainAtTheNextPass() throws Exception {
		player.serve("a.png", red);
		player.serve("b.png", png(0x123456));
		player.schedule("startHour=00:00\n", "schedules\\schedule.xml", timeBlocks(block("00:00", 1,
				item(media("a.png", red), 25), item(media("b.png", green), 25))));
		player.start("[Media]", "CacheUpdateDelay=1");

		// Once b.png has been asked for once, the right bytes are served for the next pass.
		assertTrue(player.tickUntil(10, () -> player.askedCount("/TVTSlide/demo/b.png") == 1));
		player.serve("b.png", green);
		// The mismatching file keeps the schedule from being installed: no lists, only the waiting
		// message.
		assertEquals(List.of(), player.lists());
		assertEquals("text:Downloading, please wait...", player.shown());
		List<String> seen = player.watch(s -> s.contains("image:b.png"), 100);
		assertEquals(List.of("image:a.png", "image:b.png"), seen.subList(seen.size() - 2, seen.size()));
		// The second pass (every second, from CacheUpdateDelay=1) asked for b.png again.
		assertEquals(2, player.askedCount("/TVTSlide/demo/b.png"));
	}
}
