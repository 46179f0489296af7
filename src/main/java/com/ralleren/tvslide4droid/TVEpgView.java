/*
 * Renders a scrollable TV programme grid: a time scale across the top, a column of channel rows on
 * the left, and programme blocks to the right, all placed from a shared horizontal scale made of
 * pixels per hour, the x of midnight and a millisecond offset from now. The channel list is loaded
 * on a background thread from channels.xml and swapped into a list that the row-drawing views read
 * under a lock. Key events move the selected row, scroll or jump the shown time, zoom, or play or
 * open the selected channel; time and zoom changes recompute the scale through setTime or goToTime
 * and invalidate the three child views. A timer realigns the scale every minute, and an animation
 * drives hour-long scrolls frame by frame. While drawing, the programme under the current-time
 * line on the selected row is published to the script engine as variables.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TVEpgView extends FrameLayout {
    private static final String TAG = "TVEpgView";
    /**
     * Read once at construction, so TVPrefs.mainActivity must already be set when this view is
     * built.
     */
    @SuppressWarnings("use full namespace")
    final com.ralleren.tvslide4droid.TVPlayListManager manager = TVPrefs.mainActivity.baseListManager;

	//Constants
	private final long timeStep = 60;
	private final long channelStep = 1;
	private final int topBarHeight = 50;
	private final int leftBarWidth = 192;
	/**
	 * Pixels per hour on the time axis; zoom keys keep it between 300 and 2000 in steps of 100,
	 * and key 0 resets it to 600.
	 */
	private int hourWidth = 600;
	/**
	 * Twelve ticks per hour, so each tick on the top bar is five minutes.
	 */
	private final float hourSubdivisions = 12;
	/**
	 * Programme blocks narrower than this many pixels may use the small layout page.
	 */
	private final int minBlockWidth = 150;
	private final int actualColor = Color.argb(0x20, 0x00, 0x00, 0x00);
	private final int selectColor = Color.argb(0x40, 0x80, 0x80, 0xFF);

	private final int width;
	private final int height;
	/**
	 * Milliseconds between the shown time and now; positive looks ahead.
	 */
	private long timeOffset = 0;
	/**
	 * After the channel list loads this is an index into channelList, not the broadcast channel
	 * number.
	 */
	private int channelNumber = 0;
	/**
	 * Index of the channel drawn in the top row.
	 */
	private int channelOffset = 0;
	/**
	 * Pixels per millisecond, derived from hourWidth.
	 */
	private float msWidth;
	/**
	 * X of today's midnight in this view's coordinates, left bar included, recomputed by setTime
	 * and goToTime.
	 */
	private float midnightPos;
	/**
	 * Once setTime has run this is the time of day in ms plus timeOffset; values above one day
	 * point into tomorrow.
	 */
	Long msInDay = TVUtils.getMSInDay();

	Context context;
	LinkedHashMap<String, String> args;
    TopImage topImage;
    LeftImage leftImage;
    EpgImage epgImage;
	TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Timer refreshTimer = new Timer("TVEpgView Timer");
    TimerTask refreshTask = new TimerTask() {
		@Override
		public void run() {
			// This runs on the timer thread, so the position update is moved to the UI thread.
			TVPrefs.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Recomputing with the same timeOffset keeps the shown time moving with the
					// clock, so the grid shifts left by one minute of width each tick.
					setTime(new MyDate());
					refreshAll();
				}
			});
		}
	};
	/**
	 * Replaced wholesale by updateEPG; the loader and the row-drawing code synchronize on this
	 * list.
	 */
	private final ArrayList<TVChannel>channelList = new ArrayList<>();

	private final ELDesign.XMLDesign xmlDesign;
	private final ELDesign.ScreenRatio ratio;
    private final TVScriptEngine scriptEngine;

	static final String VAR_EPGPERIOD = "EPGPERIOD";

	public TVEpgView(Context context, int width, int height,
					 LinkedHashMap<String, String> args,
					 ELDesign.XMLDesign xmlDesign,
					 ELDesign.ScreenRatio ratio,
					 TVScriptEngine scriptEngine) {
		super(context);

		this.context = context;
		this.xmlDesign = xmlDesign;
		this.ratio = ratio;
		this.scriptEngine = scriptEngine;
		this.args = args;
		this.width = width;
		this.height = height;

		textPaint.density = TVUtils.getDensity();

		setLayoutParams(new FrameLayout.LayoutParams(width, height));
		setBackgroundColor(Color.TRANSPARENT);
		setClickable(true);
		setFocusable(true);
		requestFocus();

		setTime(new MyDate());

		FrameLayout.LayoutParams params;

		topImage = new TopImage(this.context);
		params = new FrameLayout.LayoutParams(width, topBarHeight);
		topImage.setLayoutParams(params);
		addView(topImage);

		leftImage = new LeftImage(this.context);
		params = new FrameLayout.LayoutParams(leftBarWidth, height - topBarHeight);
		leftImage.setLayoutParams(params);
		leftImage.setY(topBarHeight);
		addView(leftImage);

		epgImage = new EpgImage(this.context);
		params = new FrameLayout.LayoutParams(width - leftBarWidth, height - topBarHeight);
		epgImage.setLayoutParams(params);
		epgImage.setX(leftBarWidth);
		epgImage.setY(topBarHeight);
		addView(epgImage);

		// The first run lands on the next whole minute, then repeats every 60 s: at 20.5 s past a
		// minute the first delay is 60000 - 20500 = 39500 ms.
		refreshTimer.schedule(refreshTask, 60 * 1000 - ((new MyDate()).getTime() % (60 * 1000)), 60 * 1000);

		// Loading runs on its own thread, so the first draws may see an empty channel list.
		updateEPG();
	}

	@SuppressWarnings("SameParameterValue")
	private long getMS(long time) {
		// time is HHMM: 1100 gives (11*60 + 0) * 60000 = 39,600,000 ms, and 3500 gives 35 hours,
		// which is 11:00 the next day.
		return ((time / 100 * 60 + time % 100) * 60 * 1000);
	}

	@SuppressWarnings("StringConcatenationMissingWhitespace")
	private void updateVariables() {
		// timeOffset is in ms, so the first label is chosen only while the offset is under 60 ms
		// either way; otherwise msInDay is matched against HHMM bounds, those past 2400 covering
		// tomorrow. A negative msInDay falls in the first bound, and anything from 48:00 on gives
		// an empty string.
		String epgPeriod = Math.abs(timeOffset) < 60 ? "En ce moment" :
				msInDay < getMS(1100) ? "Ce Matin" :
						(msInDay >= getMS(1100)) && (msInDay < getMS(1400)) ? "Ce Midi" :
								(msInDay >= getMS(1400)) && (msInDay < getMS(1800)) ? "Cet Après-Midi" :
										(msInDay >= getMS(1800)) && (msInDay < getMS(2400)) ? "Ce Soir" :
												(msInDay >= getMS(2400)) && (msInDay < getMS(3500)) ? "Demain Matin" :
														(msInDay >= getMS(3500)) && (msInDay < getMS(3800)) ? "Demain Midi" :
																(msInDay >= getMS(3800)) && (msInDay < getMS(4200)) ? "Demain Après-Midi" :
																		(msInDay >= getMS(4200)) && (msInDay < getMS(4800)) ? "Demain Soir" :
																				"";

		// Published for other code that reads TVPrefs.variables.
		TVPrefs.variables.put(VAR_EPGPERIOD, epgPeriod);
	}

	private void setTime(Date date) {
		// msInDay becomes the shown time, not the clock time.
		msInDay = TVUtils.getMSInDay(date) + timeOffset;

		//Calculate the scale factor as a function of the width of the scale in hours
		msWidth = (float)hourWidth / (60*60*1000);

		//Calculate the absolute position of midnight in the EPG.
		//The shown time (now plus timeOffset) is in the center of this view
		float screenMid = (width - leftBarWidth) / 2.0F;
		// Example: width 1920 gives screenMid 864; at 12:00 with hourWidth 600, msInDay * msWidth
		// = 43,200,000 / 6000 = 7200, so midnightPos = 192 + 864 - 7200 = -6144.
		midnightPos = leftBarWidth + screenMid - (float)(msInDay * msWidth);
		updateVariables();
	}

	private void goToTime(long time) {
		long now = TVUtils.getMSInDay();
		// Converts HHMM to hundredths of an hour, then to ms at 36000 per hundredth: 2100 gives
		// 75,600,000 ms (21:00); for 4440 the minutes become 40*100/60 = 66 by integer division,
		// so the target is 4466 * 36000 ms. Subtracting now makes msInDay equal the target.
		timeOffset = ((time / 100) * 100 + ((time % 100) * 100 / 60)) * 36000L - now;
		// Unlike setTime, this reads the current clock directly rather than a passed date.
		msInDay = now + timeOffset;

		//Calculate the scale factor as a function of the width of the scale in hours
		msWidth = (float)hourWidth / (60*60*1000);

		//Calculate the absolute position of midnight in the EPG.
		//The shown time (now plus timeOffset) is in the center of this view
		float screenMid = (width - leftBarWidth) / 2.0F;
		midnightPos = leftBarWidth + screenMid - (float)(msInDay * msWidth);
		updateVariables();
	}

	private void refreshAll() {
		// runOnUiThread runs the block at once when already on the UI thread and posts it
		// otherwise, so the timer and the animation can both call this.
		TVPrefs.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				topImage.invalidate();
				leftImage.invalidate();
				epgImage.invalidate();
			}
		});
	}

	// Update channel info

	private void updateEPG() {
		// Network reads and logo downloads happen on this thread; the list swap is done under the
		// lock.
		new Thread(new Runnable() {
			@Override
			public void run() {
				TVLog.i(TAG, "Updating channel info asynchronously");

				final String iptvUrl = manager.getIptvBaseUrl();
				final String configFile = manager.getIptvConfiguration();
				if (iptvUrl == null || configFile == null) {
					TVLog.w(TAG, "No IPTV URL and Config");
					return;
				}

				TVXMLReader reader = null;
				try {
					// Built from base URL plus configuration name; a constructor exception is
					// logged and treated like a missing reader.
					reader = new TVXMLReader(iptvUrl + configFile + "/channels.xml", false);
				} catch (Exception e) {
					TVLog.e(TAG, "Error opening IPTV config file: " + e.toString());
				}
				if (reader == null) {
					TVLog.w(TAG, "Can't open IPTV config XML");
					return;
				}

				reader.setRootElement("Channels");
				reader.setUnitName("TVTIPTVChannel");
				ArrayList<TVChannel> channels = new ArrayList<>();
				// selectUnit returns false past the last unit; the post-increment moves to the
				// next unit on each pass.
				for (int index = 0; reader.selectUnit(index++); ) {
					try {
						TVChannel channel = new TVChannel();

						channel.number = Integer.parseInt(reader.getString("number"));
						channel.name = reader.getString("name");
						channel.uri = reader.getString("uri");
						channel.logoFile = reader.getString("logo");

						// download logo
						if (channel.logoFile != null && !channel.logoFile.isEmpty()) {
							String server = iptvUrl + "logos/" + channel.logoFile;
							// Downloaded synchronously here, so each logo delays the rest of the
							// load.
							channel.logo = TVUtils.downloadBitmap(server, 1080, null, null);
						}

						TVLog.i(TAG, "Channel: " + channel.number + " - " + channel.name + " - " + channel.uri + " - " + channel.logoFile + " - " + channel.logo);

						// insert sorted by channel.number
						int position = 0;
						// Using >= puts a channel after existing ones with the same number, so
						// equal numbers keep file order: numbers 3, 1, 3 end as 1, 3, 3.
						while (position < channels.size() && channel.number >= channels.get(position).number)
							++position;
						if (position < channels.size())
							channels.add(position, channel);
						else
							channels.add(channel);
					} catch (Exception e) {
						// Any bad unit, such as a non-numeric number, ends the loop; channels
						// parsed before it are kept.
						break;
					}
				}
				// An empty result leaves the previous list in place.
				if (channels.size() > 0) {
					//the draw methods read the list under the same lock
					synchronized (channelList) {
						channelList.clear();
						for (int position = 0; position < channels.size(); ++position)
							channelList.add(channels.get(position));
					}
					String varChannel = TVPrefs.variables.get("IPTVCHANNEL");
					if (varChannel != null) {
						// Expects the form "number - name"; a value not splitting into exactly two
						// parts leaves channelNumber unchanged, and a non-numeric first part
						// resets it to 0.
						String[] items = varChannel.split(" - ");
						if (items.length == 2) {
							try {
								channelNumber = Integer.parseInt(items[0]);
							} catch (Exception e) {
								channelNumber = 0;
							}
						}
					}
					// Maps the broadcast number to its list index, and an unknown number selects
					// index 0; a value of 0 or less is left as it is.
					if (channelNumber > 0) {
						int number = 0;
						for (; number < channelList.size(); ++number)
							if (channelList.get(number).number == channelNumber) {
								channelNumber = number;
								break;
							}
						if (number == channelList.size())
							channelNumber = 0;
					}
					// Places the selection third from the top but never scrolls past the last five
					// rows: with 20 channels, index 10 gives min(15, 8) = 8 and index 19 gives
					// min(15, 17) = 15.
					channelOffset = Math.min(Math.max(0, channelList.size() - 5), Math.max(channelNumber - 2, 0));
					TVLog.i(TAG, "Channel number: " + channelNumber + " offset " + channelOffset);
					// Invalidation is posted to the UI thread because this runs on the loader
					// thread.
					leftImage.post(new Runnable() {
						@Override
						public void run() {
							leftImage.invalidate();
							epgImage.invalidate();
						}
					});
				} else
					TVLog.w(TAG, "Channel playLists empty");
			}
		}).start();
	}

	// -----------------------------------------
	// User interface handling
	// -----------------------------------------

	@SuppressWarnings("UnusedReturnValue")
	public boolean myKeyEvent(int keycode, KeyEvent event) {
		// Only key releases are handled; presses return false.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (keycode) {
				case KeyEvent.KEYCODE_DPAD_UP:
					// Up and down wrap around the list, then recompute the first visible row the
					// same way updateEPG does.
					if (--channelNumber < 0)
						channelNumber = channelList.size() - 1;
					channelOffset = Math.min(Math.max(0, channelList.size() - 5), Math.max(channelNumber - 2, 0));
					refreshAll();
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (++channelNumber >= channelList.size())
						channelNumber = 0;
					channelOffset = Math.min(Math.max(0, channelList.size() - 5), Math.max(channelNumber - 2, 0));
					refreshAll();
					return true;
				case KeyEvent.KEYCODE_DPAD_LEFT: {
					// Scrolls the shown time back one hour over 500 ms; the animation updates
					// timeOffset each frame.
					EPGHScrollAnimation anim = new EPGHScrollAnimation(-3600 * 1000);
					anim.setDuration(500);
					startAnimation(anim);
				}
				return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT: {
					EPGHScrollAnimation anim = new EPGHScrollAnimation(3600 * 1000);
					anim.setDuration(500);
					startAnimation(anim);
				}
				return true;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					// Without a details list the selected index is played directly; with one, the
					// modal list opens only for an index inside channelList.
					if (TVPrefs.mainActivity.baseListManager.getSpecificList("EPG PROGRAM DETAILS") == null)
						TVPrefs.mainActivity.baseListManager.playIPTV(null, channelNumber);
					else {
						final int channel = channelNumber;
						if (channel >= 0 && channel < channelList.size())
							TVPrefs.mainActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									scriptEngine.modalPlayList("EPG PROGRAM DETAILS");
								}
							});
					}
					// This case and the zoom cases break rather than return, so the method reports
					// false for them.
					break;
				case KeyEvent.KEYCODE_8: // zoom out
					// Zoom changes pixels per hour; setTime keeps the shown time at the center
					// while rescaling.
					hourWidth = Math.max(300, hourWidth - 100);
					setTime(new MyDate());
					refreshAll();
					break;
				case KeyEvent.KEYCODE_9: // zoom in
					hourWidth = Math.min(2000, hourWidth + 100);
					setTime(new MyDate());
					refreshAll();
					break;
				case KeyEvent.KEYCODE_0: // Now
					timeOffset = 0;
					hourWidth = 600;
					setTime(new MyDate());
					refreshAll();
					return true;
				case KeyEvent.KEYCODE_1: // 09:00
					// Arguments are HHMM; values from 2400 up mean tomorrow, so 3300 is 09:00 the
					// next day.
					goToTime(900);
					refreshAll();
					return true;
				case KeyEvent.KEYCODE_2: // 13:00
					goToTime(1300);
					refreshAll();
					return true;
				case KeyEvent.KEYCODE_3: // 21:00
					goToTime(2100);
					refreshAll();
					return true;
				case KeyEvent.KEYCODE_4: // Demain 09:00
					goToTime(3300);
					refreshAll();
					return true;
				case KeyEvent.KEYCODE_5: // Demain 13:00
					goToTime(3700);
					refreshAll();
					return true;
				case KeyEvent.KEYCODE_6: // Demain 20:40
					goToTime(4440);
					refreshAll();
					return true;
				default:
					return false;
			}
		}
		return false;
	}

	/**
	 * Spans the full view width, so its x coordinates match midnightPos directly.
	 */
	class TopImage extends androidx.appcompat.widget.AppCompatImageView {

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		public TopImage(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setTextSize(32);

			//step in minutes for the hour/minutes timeline
			int minuteStep = 5;

			int minute = 0;
			// Starts at today's midnight and steps hourWidth/12 px, five minutes, so hourWidth 600
			// gives a 50 px step; ticks left of x = 0 are skipped, and nothing before midnight is
			// drawn.
			for (float x = midnightPos; x < width; x += hourWidth/hourSubdivisions, minute += minuteStep) {
				float startY;
				if (x >= 0) {
					// Every third tick, each quarter hour, gets a thick mark and an HH:MM label;
					// minute / 60 % 24 wraps labels past midnight back to 00.
					if (minute % 15 == 0) {
						paint.setStrokeWidth(3);
						canvas.drawLine(x, topBarHeight, x, 40, paint);
						// Stroke width 0 draws hairlines for the label and the short ticks.
						paint.setStrokeWidth(0);
						String label = String.format("%02d:%02d", minute / 60 % 24, minute % 60);
						canvas.drawText(label, x - paint.measureText(label) / 2, 30, paint);
					}
					else {
						startY = topBarHeight - 5;

						canvas.drawLine(x, topBarHeight, x, startY, paint);
					}
				}
			}

			// Still in stroke style, so this outlines the bar.
			canvas.drawRect(new Rect(0, 0, width, topBarHeight), paint);
		}
	}

	class LeftImage extends androidx.appcompat.widget.AppCompatImageView {
		int w = leftBarWidth;
		int h = (height - topBarHeight);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		public LeftImage(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);

			// Separators every leftBarWidth px, since each channel row is as tall as the bar is
			// wide; the loop variable shadows the field h.
			for (int h = 0; h < (height - topBarHeight); h += leftBarWidth)
				canvas.drawLine(0, h, leftBarWidth, h, paint);

			synchronized (channelList) {
				int pageNumber = 0;
				try {
					// channelpage is 1-based; a missing or non-numeric value leaves index 0.
					pageNumber = Integer.parseInt(args.get("channelpage")) - 1;
				} catch (Exception ignored) {
				}
				// Only index 1 and above are drawn, so channelpage 1 also leads to the not-found
				// warning.
				if (pageNumber > 0) {
					if (pageNumber >= xmlDesign.pages.size()) {
						TVLog.w(TAG, "channelpage out of bounds");
					} else {
						ELDesign.XMLDesignPage page = xmlDesign.pages.get(pageNumber);

						for (int channel = channelOffset; channel < channelList.size(); ++channel) {
							TVChannel tvChannel = channelList.get(channel);
							int channelY = leftBarWidth * (channel - channelOffset);

							// Stops at the first row whose top is below the view.
							if (channelY >= h)
								break;

							if (channel == channelNumber) {
								paint.setColor(selectColor);
								paint.setStyle(Paint.Style.FILL);

								canvas.drawRect(new RectF(0, channelY, leftBarWidth, channelY + leftBarWidth), paint);

								paint.setColor(Color.BLACK);
								paint.setStyle(Paint.Style.STROKE);
							}

							// Each design object is drawn shifted down by the row's y; types other
							// than 2 and 6 are ignored.
							for (int j = 0; j < page.objets.size(); j++) {
								ELDesign.XMLDesignObject objet = page.objets.get(j);
								switch (objet.typeObjet) {
									case 2: { // image
										ELDesign.XMLDesignImage image = (ELDesign.XMLDesignImage) objet.objg;

										// An image object serves only as a slot for the channel
										// logo, scaled into the design rectangle.
										if (image.nomImage.contains("#LOGO") && tvChannel.logo != null) {
											Rect src = new Rect(0, 0, tvChannel.logo.getWidth(), tvChannel.logo.getHeight());

											RectF dest = new RectF(image.dx, image.dy + channelY, image.dx + image.tx, image.dy + image.ty + channelY);

											canvas.drawBitmap(tvChannel.logo, src, dest, paint);
										}
									}
									break;
									case 6: { // text
										ELDesign.XMLDesignText text = (ELDesign.XMLDesignText) objet.objg;

										// #NUMBER becomes the broadcast channel number.
										TVString tvString = new TVString(text.decodedText.replaceAll("#NUMBER", Integer.toString(tvChannel.number)), text, ratio, xmlDesign.params.fonts);
										TVUtils.drawTextInCanvas(canvas, tvString.getSpannableString(), text.dx, text.dy + channelY, text.tx, text.ty, textPaint);
									}
									break;
								}
							}
						}
					}
				} else {
					TVLog.w(TAG, "channelpage not found");
				}
			}
			canvas.drawRect(new Rect(0, 0, leftBarWidth, (height - topBarHeight)), paint);
		}
	}

	class EpgImage extends androidx.appcompat.widget.AppCompatImageView {
		int w = width - leftBarWidth;
		int h = (height - topBarHeight);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		public EpgImage(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {

			super.onDraw(canvas);

			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);

			for (int h = 0; h < this.h; h += leftBarWidth)
				canvas.drawLine(0, h, w, h, paint);
			paint.setColor(Color.BLACK);
			// With no EPG data only the grid and the now line are drawn.
			TVXmlTv iptv = manager.getIptvEpg();
			if (iptv != null) {
				synchronized (channelList) {
					int page = 0;
					try {
						page = Integer.parseInt(args.get("programpage")) - 1;
					} catch (Exception ignored) {
					}
					int smallPage = 0;
					try {
						smallPage = Integer.parseInt(args.get("smallprogrampage")) - 1;
					} catch (Exception ignored) {
					}
					// An out-of-range small page falls back to 0, which turns the small layout
					// off.
					if (smallPage < 0 || smallPage >= xmlDesign.pages.size())
						smallPage = 0;
					// As with channelpage, programpage 1 is treated as absent.
					if (page > 0 && page < xmlDesign.pages.size()) {
						for (int channel = channelOffset; channel < channelList.size(); ++channel) {
							TVChannel tvChannel = channelList.get(channel);
							int channelY = leftBarWidth * (channel - channelOffset);

							if (channelY >= h)
								break;

							long startTime = new MyDate().getTime() + timeOffset;

							// half of the visible time range, in ms
							float delta = w / (hourWidth * 2.0F) * 60 * 60 * 1000;

							Date from = new MyDate((long) ((float)startTime - delta));
							Date to   = new MyDate((long) ((float)startTime + delta));

							// Programmes are looked up by channel name, not number.
							ArrayList<TVXmlTv.TVProgram> programs = iptv.getAllChannelPrograms(tvChannel.name, from, to, null);
							if (programs.size() > 0) {
								for (int item = 0; item < programs.size(); item++) {
									TVXmlTv.TVProgram program = programs.get(item);
									// 192 equals leftBarWidth. EpgImage sits at x = leftBarWidth,
									// so positions from midnightPos are shifted into its own
									// coordinates. Both ends use ms since today's midnight.
									Date today = new MyDate();
									long todayMidnight = today.getTime() - TVUtils.getMSInDay(today);
									float tvStart = midnightPos + (program.start.getTime() - todayMidnight) * msWidth - 192;
									float tvEnd = midnightPos + (program.end.getTime() - todayMidnight) * msWidth - 192;

									if ((tvEnd > 0) && (tvStart < w)) {
										RectF rect = new RectF(tvStart, channelY, tvEnd, channelY + leftBarWidth);

										// The now line sits at w/2 - timeOffset*msWidth, so with
										// timeOffset +1 h at 600 px per hour it is 600 px left of
										// center. A block spanning it is filled; on the selected
										// row it also publishes its details to the script engine,
										// the last setVar passing true.
										if ((tvStart <= (w / 2 - timeOffset * msWidth))	&& (tvEnd > (w / 2 - timeOffset * msWidth))) {
											paint.setStyle(Paint.Style.FILL);
											if (channel == channelNumber) {
												paint.setColor(selectColor);
												scriptEngine.setVar("EPG_PROGRAM_NAME", program.name, false);
												scriptEngine.setVar("EPG_PROGRAM_DESCRIPTION", program.description, false);
												scriptEngine.setVar("EPG_PROGRAM_SHORT_DESCRIPTION", program.shortDescription, false);
												scriptEngine.setVar("EPG_PROGRAM_TYPE", program.type, false);
												scriptEngine.setVar("EPG_PROGRAM_ICON", program.icon, false);
												SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
												scriptEngine.setVar("EPG_PROGRAM_START", dateFormat.format(program.start), false);
												scriptEngine.setVar("EPG_PROGRAM_END", dateFormat.format(program.end), false);
												scriptEngine.setVar("EPG_CHANNEL", program.channel, false);
												scriptEngine.setVar("EPG_CHANNEL_NUMBER", Integer.toString(channelNumber), true);
											} else
												paint.setColor(actualColor);
											canvas.drawRect(rect, paint);
											paint.setStyle(Paint.Style.STROKE);
											paint.setColor(Color.BLACK);
										}
										canvas.drawRect(rect, paint);

										// The small layout applies only when enabled and the block
										// is under minBlockWidth, 150 px.
										ELDesign.XMLDesignPage xmlPage = (smallPage != 0) && (tvEnd - tvStart) < minBlockWidth ? xmlDesign.pages.get(smallPage) : xmlDesign.pages.get(page);

										for (int j = 0; j < xmlPage.objets.size(); j++) {
											ELDesign.XMLDesignObject objet = xmlPage.objets.get(j);

											switch (objet.typeObjet) {
												case 2: // image
													ELDesign.XMLDesignImage image = (ELDesign.XMLDesignImage) objet.objg;

													if (image.nomImage.contains("#LOGO") && tvChannel.logo != null) {
														Rect src = new Rect(0, 0, tvChannel.logo.getWidth(), tvChannel.logo.getHeight());

														// Clamped to x = 10 so content of a block starting
														// off the left edge stays visible.
														float x = Math.max(10, tvStart + image.dx);

														RectF dest = new RectF(x, image.dy + channelY, x + image.tx, image.dy + image.ty + channelY);

														canvas.drawBitmap(tvChannel.logo, src, dest, paint);
													}
													break;
												case 6: // text
													ELDesign.XMLDesignText text = (ELDesign.XMLDesignText) objet.objg;

													String szProgramDisplayText = text.decodedText.replace("#TITLE", program.name == null ? "" : program.name)
															.replace("#TYPE", program.type == null ? "" : program.type);
													SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
													szProgramDisplayText = szProgramDisplayText.replaceAll("#STARTTIME", dateFormat.format(program.start))
															.replaceAll("#ENDTIME", dateFormat.format(program.end));
													// Length in minutes, shown as HH:MM with hours mod
													// 24: 95 minutes gives 01:35.
													long length = (program.end.getTime() - program.start.getTime()) / 60000;
													Long hours = length / 60 % 24;
													Long minutes = length % 60;
													szProgramDisplayText = szProgramDisplayText.replaceAll("#LENGTH", String.format("%02d:%02d", hours, minutes));

													TVString tvName = new TVString(szProgramDisplayText, text, ratio, xmlDesign.params.fonts);

													float x = Math.max(10, tvStart + text.dx);

													// Width is cut at the block's right edge so text
													// does not run into the next programme.
													TVUtils.drawTextInCanvas(canvas, tvName.getSpannableString(), x, text.dy + channelY, Math.min(text.tx, tvEnd - x), text.ty, textPaint);
											}
										}
									}
								}
							}
						}
					}
				}
			}

			paint.setColor(Color.argb(128, 255, 0, 0));
			paint.setStrokeWidth(3);
			// The now line; it sits at the center only when timeOffset is 0.
			canvas.drawLine(w / 2 - timeOffset * msWidth, 0, w / 2 - timeOffset * msWidth, h, paint);
			paint.setStrokeWidth(1);
		}
	}

	/**
	 * Scrolls by distance ms: progress runs from 0 to 1 and each frame sets timeOffset absolutely
	 * from the captured start, so halfway through a +1 h scroll adds 30 minutes. The
	 * transformation itself is left untouched.
	 */
	@SuppressWarnings("SpellCheckingInspection")
	class EPGHScrollAnimation extends Animation {

		long startOffset;
		long distance;

		public EPGHScrollAnimation(long diff) {
			distance = diff;
			// Captured at construction, so a scroll started during another one begins from the
			// partly scrolled offset.
			startOffset = timeOffset;
		}

		@Override
		protected void applyTransformation(float progress, Transformation transformation) {
			timeOffset = (long)(startOffset + distance * progress);
			setTime(new MyDate());
			refreshAll();
		}
	}

	// ---------------
	// Clean up on exit
	// ---------------

	@Override
	protected void onDetachedFromWindow() {
		// A cancelled Timer cannot be rescheduled, so minute refreshes stop for good once the view
		// is detached.
		refreshTimer.cancel();
		super.onDetachedFromWindow();
	}

}
