package com.ralleren.tvslide4droid;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Camera preview surface that takes pictures one after the other while it is shown, and passes
 * each picture (JPEG bytes) and the faces the camera detects to its callback. The capture goes
 * on while the callback answers true; once it answers false, the callback owns the camera (it
 * releases it) and nothing more is asked of it.
 */
@SuppressWarnings("deprecation")
public class CamPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = "CamPreview";

	public interface ImageCallback
	{
		boolean onImage(byte[] data);
		boolean onFaces(Camera.Face[] faces);
	}

	private final Camera camera;
	private ImageCallback callback = null;
	private boolean stopped = false;

	public CamPreview(Activity activity, Camera camera)
	{
		super(activity);
		this.camera = camera;
		getHolder().addCallback(this);
	}

	public void setCallback(ImageCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (stopped)
			return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			if (camera.getParameters().getMaxNumDetectedFaces() > 0)
			{
				camera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
					@Override
					public void onFaceDetection(Camera.Face[] faces, Camera camera) {
						if (!stopped && callback != null && !callback.onFaces(faces))
							stopped = true;
					}
				});
				camera.startFaceDetection();
			}
			takePicture();
		} catch (Exception e) {
			TVLog.e(TAG, "Unable to start the camera preview: " + e.toString());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}

	private void takePicture()
	{
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				if (stopped)
					return;
				if (callback != null && !callback.onImage(data))
				{
					stopped = true;
					return;
				}
				try {
					// Taking a picture stops the preview: it is restarted for the next one
					camera.startPreview();
					takePicture();
				} catch (Exception e) {
					TVLog.e(TAG, "Capture stopped: " + e.toString());
				}
			}
		});
	}
}
