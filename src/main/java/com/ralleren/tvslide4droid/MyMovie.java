/*
 * Loads an animation once in the constructor, then draws the frame that matches a time set from
 * outside. The file extension picks the type: image sequences need an AnimFileInfo and are decoded
 * frame by frame into a list, and any other path throws FileNotFoundException. Callers set the
 * time in milliseconds with setTime and call draw, which maps it to a GIF position or a sequence
 * frame, optionally repeating every delay milliseconds. The bitmaps list serves as the lock for
 * loading, frame lookup and releaseBitmaps.
 */
package com.ralleren.tvslide4droid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

// Plays a GIF through Movie, or a TGA/PNG image sequence decoded into ARGB_8888 bitmaps.

public class MyMovie {
	private static final String TAG = "MyMovie";
	
	public static final int TYPE_NONE = 0;
	public static final int TYPE_GIF = 1;
	public static final int TYPE_TGA = 2;
	public static final int TYPE_PNG = 3;
	
	/**
	 * Playback position in milliseconds, set only through setTime.
	 */
	private long time = 0;
	private float fps = 25;
	/**
	 * When above zero, time is taken modulo this period, so playback restarts every delay
	 * milliseconds.
	 */
	private long delay = 0;
	boolean loop = true;
	/**
	 * Milliseconds for a GIF, but a frame count for an image sequence.
	 */
	private long length = 0;
	private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private Movie movie = null;
	private int width = 0;
	private int height = 0;
	
	private int type = -1;
	
	private Bitmap lastDrawnBitmap = null;
	private Rect rect = new Rect();
	
	MyMovie(String path, float fps, long delay, boolean loop, TVUtils.AnimFileInfo a) throws FileNotFoundException {
		this.fps = fps;
		this.delay = delay;
		this.loop = loop;
		
		if (TVUtils.checkFileExtention(path, ".gif")) {
			TVLog.i(TAG, "Trying to load GIF animation");
			this.type = TYPE_GIF;
		} else
			if (a != null && TVUtils.checkFileExtention(path, ".tga")) {
				TVLog.i(TAG, "Trying to load TGA animation");
				this.type = TYPE_TGA;
			} else
				if (a != null && TVUtils.checkFileExtention(path, ".png")) {
					TVLog.i(TAG, "Trying to load PNG animation");
					this.type = TYPE_PNG;
				} else throw new FileNotFoundException(path);
		
		if (this.type > TYPE_NONE) {
			switch (this.type) {
			case TYPE_GIF:
				FileInputStream fis = null;
				fis = new FileInputStream (new File(path));
				this.movie = Movie.decodeStream(fis);
				try {
					fis.close();
				} catch (Exception e) { }
				if (this.movie != null) {
					width = movie.width();
					height = movie.height();
					length = movie.duration();
					TVLog.i(TAG, "Anim " + path + " loaded successfully, GIF length " + length);
				} else {
					throw new FileNotFoundException("Movie " + path + "not decoded");
				}
				break;
			case TYPE_TGA:
			case TYPE_PNG:
				synchronized (bitmaps) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					options.inJustDecodeBounds = false;
					options.inPreferQualityOverSpeed = true;
					options.inDither = false;
					options.inScaled = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					options.inMutable = true;
					// Loads frames numbered upward from a.first and stops at the first missing,
					// empty or undecodable file; e.g. with first 1 and frames 1 to 3 present,
					// three bitmaps load and length becomes 3.
					for (int i = a.first; i >= 0; i ++) {
						String fileName = TVUtils.getAnimFileName(a.coreName, a.extension, a.digits, i);
						TVLog.i(TAG, "Loading " + fileName);
						Bitmap bitmap = null;
						FileInputStream is = null;
						long fileLength = 0;
						try {
							// A missing or empty file leaves the stream null, so no bitmap is
							// decoded and the loop ends below.
							if ((fileLength = (new File(fileName)).length()) > 0) {
								is = new FileInputStream(fileName);
							}
						} catch (Exception e) { }
						if (is != null) {
							switch (type) {
							case TYPE_TGA:
								try {
									bitmap = TargaReader.getImage(is, (int) fileLength);
								} catch (Exception e) {
									TVLog.e(TAG, "Targa " + fileName + ": " + e.toString());
								}
								break;
							case TYPE_PNG:
								try {
									bitmap = BitmapFactory.decodeStream(is, null, options);
								} catch (Exception e) {
								}
								break;
							default:
							break;
							}
							try {
								is.close();
							} catch (Exception e) { }
						} else {
							TVLog.w(TAG, "Inputstream is null");
						}
						if (bitmap != null) {
							bitmaps.add(bitmap);
							// The first frame fixes width and height; later frames are drawn
							// scaled into that size.
							if (i == a.first) {
								width = bitmap.getWidth();
								height = bitmap.getHeight();
							}
							TVLog.i(TAG, "Bitmap added successfully");
						} else {
							length = bitmaps.size();
							TVLog.w(TAG, "Bitmap is null, final length " + length);
							break;
						}
					}
				}
				break;
			}
		}
	}

	public int getType() {
		return type;
	}
	
	public long getLength() {
		return length;
	}
	
	public int getActualImage() {
		int image = 0;
		// With no frames the result is -1, which getActualBitmap treats as nothing to draw.
		if (length == 0) {
			image = -1;
		} else {
			long actualTime = time;
			if (delay > 0) {
				actualTime %= delay;
			}
			// E.g. fps 25, length 40, time 2500: without loop, 62 is clamped to frame 39; with
			// loop, 62.5 % 40 gives frame 22; a delay of 2000 first cuts time to 500, giving frame
			// 12.
			if (!loop) {
				long animLength = (long) ((float) actualTime / 1000.0f * fps);
				image = (int) Math.min(length - 1, animLength);
			} else {
				image = (int) (((float) actualTime / 1000.0f * fps) % length);
			}
		}
		return image;
	}
	
	private Bitmap getActualBitmap() {
		int image = getActualImage();
		synchronized (bitmaps) {
			if (image >= 0 && image < bitmaps.size())
				return bitmaps.get(image);
		}
		return null;
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}
	
	public long duration() {
		return this.length;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public void releaseBitmaps() {
		synchronized (bitmaps) {
			// Recycles and drops every frame; length is not reset, so draw afterwards finds no
			// bitmap and logs a warning.
			while (bitmaps.size() > 0) {
				bitmaps.get(0).recycle();
		    	bitmaps.remove(0);
			}
		}
	}
	
	public void draw(Canvas canvas, Paint paint) {
		Bitmap bitmap = null;
		
		switch (type) {
		case TYPE_GIF:
			if (movie != null && movie.duration() > 0) {
				int tick = 0;
				// E.g. delay 5000 and GIF duration 2000: time 6500 gives tick 1500, but time 8000
				// gives 3000, past the end, so tick stays 0 and the first frame holds until the
				// next period.
				if (delay > 0) {
					long actualTime = time % delay;
					if (actualTime < movie.duration())
						tick = (int) (actualTime % movie.duration());
				} else {
					tick = (int) (time % movie.duration());
				}
				movie.setTime(tick);
				movie.draw(canvas, 0, 0, paint);
			}
			break;
		case TYPE_TGA:
		case TYPE_PNG:
			bitmap = getActualBitmap();
			if (bitmap != null) {
				rect.set(0, 0, width(), height());
				canvas.drawBitmap(bitmap, null, rect, paint);
			} else
				TVLog.w(TAG, "WARNING: NULL BMP !");
		default:
		break;
		}
	}
}
