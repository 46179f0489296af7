/*
 * Serves two command files whose XML carries only the command type; each schedule item supplies
 * the parameters. It then plays one list of commands and images through ScheduleRun. A transition
 * command set before a page animates the page that page replaces. animated() reports the views
 * still carrying an animation, and watch collects its distinct snapshots. The second test calls
 * TVTransitions.transitionView directly on bare views.
 */
package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.ScheduleRun.block;
import static com.ralleren.tvslide4droid.ScheduleRun.command;
import static com.ralleren.tvslide4droid.ScheduleRun.item;
import static com.ralleren.tvslide4droid.host.PlayerFixture.png;
import static com.ralleren.tvslide4droid.ScheduleRun.timeBlocks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job 5 from the start: ANDROIDIMAGESTRANSI commands set the transition of the next page (the
 * outgoing view is animated), an unknown name animates nothing, and ANDROIDBGCOLOR colours the
 * list's background.
 */
@RunWith(RobolectricTestRunner.class)
public class TransitionsTest {

	private ScheduleRun player;

	@Before
	public void create() throws Exception {
		player = new ScheduleRun();
		player.serve("transition.xml", "<COMMAND TYPE=\"ANDROIDIMAGESTRANSI\"></COMMAND>");
		player.serve("background.xml", "<COMMAND TYPE=\"ANDROIDBGCOLOR\"></COMMAND>");
	}

	@After
	public void stop() {
		player.stop();
	}

	private String image(String name, int rgb) throws Exception {
		return item(player.image(name, rgb), 25);
	}

	/** The animated image views of the playing list, as "name:Animation" (the animation stays on the view). */
	private String animated() {
		StringBuilder sb = new StringBuilder();
		for (TVImageView v : ScheduleRun.find(player.activity().baseLayout, TVImageView.class)) {
			Animation a = v.getAnimation();
			// Only views that carry an animation are listed, so a snapshot names the outgoing page
			// of the latest transition.
			if (a != null) sb.append(ScheduleRun.imageName(v)).append(':').append(a.getClass().getSimpleName());
		}
		return sb.toString();
	}

	@Test
	public void eachTransitionAnimatesThePageItReplacesOnTheListsBackground() throws Exception {
		player.schedule("startHour=00:00\n", "schedules\\schedule.xml", timeBlocks(block("00:00", 1,
				command("background.xml", "TVTComP1\u00a4255 255 0 0"),
				command("transition.xml", "TVTComP1\u00a4slide,2"), image("a.png", 0x00ff00),
				command("transition.xml", "TVTComP1\u00a4rotate,5"), image("b.png", 0x0000ff),
				command("transition.xml", "TVTComP1\u00a4spin"), image("c.png", 0xffff00),
				command("transition.xml", "TVTComP1\u00a4fade"), image("d.png", 0x00ffff))));
		player.start();

		// Traced through the list: rotate,5 comes before b, so b's arrival rotates a. spin is
		// unknown, so b leaves with no animation. fade comes before d and fades c. When the list
		// wraps to a, slide,2 slides d out.
		List<String> seen = player.watch(this::animated, s -> s.size() >= 3, 300);
		assertEquals(List.of("a.png:RotateAnimation", "c.png:AlphaAnimation", "d.png:TranslateAnimation"), seen);
		View list = ScheduleRun.find(player.activity().baseLayout, TVLayout.class).get(0);
		// The parameters "255 0 0" give Color.RED as the background of the list's TVLayout.
		assertEquals(Color.RED, ((ColorDrawable) list.getBackground()).getColor());
	}

	@Test
	public void aVariantOutOfRangeTakesOneOfItsFamilyAndAnUnknownFamilyNone() throws Exception {
		player.start();
		// No schedule is set here; waiting for the downloading text ensures the activity exists
		// before views are built on it.
		assertTrue(player.tickUntil(10, () -> player.shown().startsWith("text:Downloading")));
		View zoom = new View(player.activity()), slide = new View(player.activity()), unknown = new View(player.activity());
		// zoom,4 and slide,9 are past their family's variants, yet each still gets an animation of
		// that family. zoom gets a set led by a ScaleAnimation, and slide gets a
		// TranslateAnimation.
		TVTransitions.transitionView(zoom, "zoom,4", 500);
		TVTransitions.transitionView(slide, "slide,9", 500);
		TVTransitions.transitionView(unknown, "spin,1", 500);
		// the test runs on the UI thread: each animation starts at once
		assertTrue(((AnimationSet) zoom.getAnimation()).getAnimations().get(0) instanceof ScaleAnimation);
		assertTrue(slide.getAnimation() instanceof TranslateAnimation);
		assertNull(unknown.getAnimation());
	}
}
