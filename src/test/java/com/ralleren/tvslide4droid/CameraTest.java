package com.ralleren.tvslide4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Camera: playlist command 35 (ANDROIDMOTIONDETECTION) starts CamMotionDetector on the front camera;
 * each picture sets DETECTED_FACES, and once a first picture is kept, MOVEMENT_AMPLITUDE (the pixels
 * of the watched region that changed) and LAST_MOVEMENT_TIME; a change over the amplitude is a
 * movement, which sends the motion keys. A device without camera detects nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.FramesCamera.class)
public class CameraTest {

	/**
	 * The device's camera: as a camera does, it hands each picture taken to its callback a moment
	 * later, on the looper (Robolectric's own camera answers at once with an empty picture). The
	 * pictures are the test's, the last one again and again.
	 */
	@Implements(Camera.class)
	public static class FramesCamera extends ShadowCamera {
		static final ConcurrentLinkedQueue<byte[]> frames = new ConcurrentLinkedQueue<>();
		@RealObject
		private Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			byte[] frame = frames.size() > 1 ? frames.poll() : frames.peek();
			new Handler(Looper.getMainLooper()).postDelayed(() -> jpeg.onPictureTaken(frame, camera), 100);
		}
	}

	private PlayerRun run;

	@After
	public void stop() {
		run.stop();
	}

	/** A 64x36 JPEG, black with its left half white when half is set. */
	private static byte[] jpeg(boolean half) throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 36, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 36; y++)
				image.setRGB(x, y, half && x < 32 ? 0xffffff : 0);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}

	private static CamPreview findPreview(View v) {
		if (v instanceof CamPreview) return (CamPreview) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			CamPreview found = findPreview(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void motionDetectionSetsItsVariablesFromTheFramesAndSendsTheMotionKeys() throws Exception {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		FramesCamera.frames.clear();
		FramesCamera.frames.add(jpeg(false));
		FramesCamera.frames.add(jpeg(false));
		FramesCamera.frames.add(jpeg(true));
		run = new PlayerRun();
		run.schedule("schedules\\schedule.xml", run.tvtCom("ANDROIDMOTIONDETECTION", "30", "M", "", "preset=min;frames=0;skipframes=0")
				+ PlayerRun.item(run.image("a.png", 0xc81e1e), 125));
		run.start();
		CamPreview preview = null;
		for (int t = 0; t < 100 && preview == null; t++) {
			run.tick();
			preview = findPreview(run.controller.get().getWindow().getDecorView());
		}
		assertNotNull(preview);
		TVPrefs.variables.remove("MOVEMENT_AMPLITUDE");

		// the device creates the preview's surface: the capture starts
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(preview.getHolder());
		for (int t = 0; t < 30 && FramesCamera.frames.size() > 1; t++)
			run.tick();
		run.tick();
		run.tick();

		// the whole frame is watched (preset min): its left half changed, 32x36 pixels
		assertEquals("0", TVPrefs.variables.get("DETECTED_FACES"));
		assertEquals("1152", TVPrefs.variables.get("MOVEMENT_AMPLITUDE"));
		assertEquals("0", TVPrefs.variables.get("LAST_MOVEMENT_TIME"));
		// the keys go on a thread of their own
		boolean keysSent = false;
		for (int t = 0; t < 20 && !keysSent; t++) {
			run.tick();
			keysSent = ShadowLog.getLogsForTag("CamMotionDetector").stream().anyMatch(item -> item.msg.equals("Sending keys: M"));
		}
		assertTrue(keysSent);

		// the list stops: the capture stops at the next picture, frees the camera and its preview
		Thread stopping = new Thread(() -> run.controller.get().baseListManager.stopActiveList(false, true));
		stopping.start();
		for (int t = 0; t < 50 && stopping.isAlive(); t++)
			run.tick();
		run.tick();
		assertNull(findPreview(run.controller.get().getWindow().getDecorView()));
	}

	@Test
	public void aDeviceWithoutCameraDetectsNothing() throws Exception {
		run = new PlayerRun();
		run.schedule("schedules\\schedule.xml", run.tvtCom("ANDROIDMOTIONDETECTION")
				+ PlayerRun.item(run.image("a.png", 0xc81e1e), 125));
		run.start();
		run.waitFor(10, s -> !s.isEmpty() && s.get(s.size() - 1).startsWith("image:a.png"));
		assertNull(findPreview(run.controller.get().getWindow().getDecorView()));
		boolean looked = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CamMotionDetector"))
			looked |= item.msg.equals("Device has 0 cameras");
		assertTrue(looked);
	}
}
