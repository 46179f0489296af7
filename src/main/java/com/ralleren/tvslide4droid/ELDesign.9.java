package com.ralleren.tvslide4droid;

import android.content.Context;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Playlist element that plays a parsed XML design: it scales the design to the view, runs its
 * pages through a DesignPlayer and exposes object-level setters for the script engine.
 */
public class ELDesign extends ELBase {

	XMLDesign xmlDesign = null;
	final TVScriptEngine scriptEngine = new TVScriptEngine(this);

	private int condBDD = -1;

	/**
	 * Hard on/off blink. Alpha is 1 for the first `trigger` fraction of each cycle and 0 for the
	 * rest. With trigger 0.66 and a 900 ms duration, the view shows for about 594 ms and hides for
	 * about 306 ms.
	 */
	public static class MyBlinkingAnimation extends Animation {
		View view;
		float trigger;

		public MyBlinkingAnimation(View v, float trig) {
			view = v;
			trigger = trig;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if ( interpolatedTime <= trigger) {
				t.setAlpha(1f);
			} else {
				t.setAlpha(0f);
			}
		}
	}

	private void cleanDynamicContainersCache() {
		// Only design type 0 carries recordsets, so other types have no container caches to clear.
		if (xmlDesign.designType != 0) {
			return;
		}
		for (int i = 0; i < xmlDesign.pages.size(); i++) {
			XMLDesignPage p = xmlDesign.pages.get(i);
			for (int j = 0; j < p.objets.size(); j++) {
				XMLDesignObject dobj = p.objets.get(j);
				if ( dobj.typeObjet == 6) {
					XMLDesignText dt = (XMLDesignText) dobj.objg;
					if (dt.cont_Design != null  &&  dt.cont_h > 0) {
						// Found dynamic container
						int nbMDB = xmlDesign.xmlBDD.size() ;
						if (nbMDB > 0) {
							// A recordset index past the end is skipped silently here.
							// parseDynamicContainers logs it instead.
							if (dt.cont_numRecordSet < nbMDB) {
								XMLDesignBDD cbdd = xmlDesign.xmlBDD.get(dt.cont_numRecordSet).xmlDesignBDD;
								if (cbdd.fileCache != null) {
									cbdd.fileCache.cleanCache();
								}
							}
						}
					}
				}
			}
		}
	}
	private void parseDynamicContainers(int pcnt) {
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign", "Parsing dynamic containers of " + name);
		}

		XMLDesignPage page = xmlDesign.pages.get(pcnt);

		for (int pos = 0; pos < page.objets.size(); pos++) {
			XMLDesignObject dobj = page.objets.get(pos);
			if ( dobj.typeObjet == 6) {
				XMLDesignText dt = (XMLDesignText) dobj.objg;
				if (dt.cont_Design != null  &&  dt.cont_h > 0) {
					if (TVLog.logLevel >= 2) {
						TVLog.i("ELDesign", "Design size:( " + dt.cont_Design.params.resx + ", " + dt.cont_Design.params.resy + ")");
					}
					if(xmlDesign.designType == 0) {
						// Found dynamic container
						int nbMDB = xmlDesign.xmlBDD.size() ;
						// cont_h is one-based, so cont_h = 3 builds page 2. A value of 0 means the
						// object is not a dynamic container.
						int pageNumber = dt.cont_h -1;
						if (TVLog.logLevel >= 2) {
							TVLog.i("ELDesign", "Dynamic container on page " + pcnt + " building page " + pageNumber);
						}
						if (nbMDB > 0) {
							// Calling query renders new fields - if present!
							if (dt.cont_numRecordSet < nbMDB) {
								XMLDesignBDD cbdd = xmlDesign.xmlBDD.get(dt.cont_numRecordSet).xmlDesignBDD;
								dt.cont_Design.bdd = cbdd;

								int ct = cbdd.getSize();
								// The recordset is refreshed before the pages are rebuilt. Its
								// file cache is cleaned only after the rebuild has used it.
								cbdd.update(dt.cont_numRecordSet);
								ct = cbdd.getSize();

								if (TVLog.logLevel >= 2) {
									TVLog.i("ELDesign", "Container with RSS/XML stream: " + ct + " entries");
								}

								rebuildContainerPages(dt, cbdd, pageNumber);

								if (cbdd.fileCache != null) {
									cbdd.fileCache.cleanCache();
								}
							} else {
								TVLog.e("ELDesign", "Container on page " + pcnt + " points on non existing recordset");
							}
						}
					}
				}
			}
		}
	}

	public void manageLinkedObjects(XMLDesignPage page, XMLDesignObject object) {
		if ( object.typeObjet != 6) {
			return;
		}
		XMLDesignText dt = (XMLDesignText) object.objg;

		String linkedObjectsString = dt.getParameter("LINKED_VISIBILITY");
		// Splitting an empty parameter still yields one empty entry. That entry fails to parse,
		// keeps ID -1 and is skipped.
		String[] linkedArray = linkedObjectsString.split(",");

		if ( linkedArray.length > 0 ) {
			boolean mainObjectVisibility = false;
			// Without an explicit VISIBLE parameter, linked objects follow whether the text
			// actually rendered any characters.
			if ( dt.getParameter("VISIBLE").isEmpty() ) {
				if (dt.finalText != null  && dt.finalText.getSpannableString().length() > 0) {
					mainObjectVisibility = true;
				}
			} else {
				mainObjectVisibility = dt.visible;
			}
			for ( int pcnt = 0; pcnt < linkedArray.length; pcnt++ ) {
				int linkedID = -1;
				try {
					linkedID = Integer.parseInt(linkedArray[pcnt]);
				} catch (Exception e) {
					// Ignore errors
				}
				if ( linkedID >= 0 ) {
					XMLDesignObject linked = getObjectByID(page, linkedID);
					setObjectVisibility(linked, mainObjectVisibility);
				}
			}
		}
	}

	public void disableInteractivity() {
		if (xmlDesign != null  &&  xmlDesign.player != null) {
			xmlDesign.player.disableInteractivity();
		}
	}
	public void enableInteractivity() {
		if (xmlDesign != null  &&  xmlDesign.player != null) {
			xmlDesign.player.enableInteractivity();
		}
	}
	public void restoreInteractivity() {
		if (xmlDesign != null  &&  xmlDesign.player != null) {
			xmlDesign.player.restoreInteractivity();
		}
	}
	public void setAllowMultiple(boolean value) {
		if (xmlDesign != null  &&  xmlDesign.player != null) {
			xmlDesign.player.setAllowMultiple(value);
		}
	}
	public void setPageVisibility(int value, boolean bvalue) {
		if (value >= 0  &&  value < xmlDesign.pages.size()) {
			XMLDesignPage page = xmlDesign.pages.get(value);
			page.visible = !bvalue? 1: 0;
		}
	}
	private boolean checkCondJ(int condJ, long minDate, long maxDate, long minTime, long maxTime) {
		// Checking time of day.
		if (minTime > 0 && maxTime > 0) {
			// Get now to see if we're inside timeframe
			long ms = TVUtils.getMSInDay()/1000;
			if(ms < minTime || ms > maxTime) {
				return false;
			}
		}

		// Check if it's inside date frame
		Calendar cal = MyCalendar.getInstance();
		if ( minDate > 0  &&  maxDate > 0 ) {
			Date d1 = cal.getTime();
			long now = d1.getTime()/1000;

			if (now < minDate || now > maxDate ) {
				return false;
			}
		}
		if ( condJ == 0 ) {
			return true;
		}

		// The low 7 bits form the weekday mask. Bit 128 is the recordset flag checked in
		// shouldPlayNow.
		int dmask = xmlDesign.params.condJ & 127;
		// An empty day mask places no weekday restriction.
		if ( dmask == 0 ) {
			// Day mask is 0? Useless!
			return true;
		}

		int weekday = TVUtils.getDayMask(cal);
		return (dmask & weekday) != 0;
	}
	/**
	 * Returns true as soon as any object might show content. It returns false only when every
	 * object is a playlist image whose playlist is missing, empty, or holds a single master DB
	 * with no dynamic entries.
	 */
	public boolean checkPlaylists() {
		boolean mayShow = false;
		if (xmlDesign == null  ||  xmlDesign.pages.isEmpty()) {
			return mayShow;
		}
		XMLDesignPage page = xmlDesign.pages.get(0);
		String result = scriptEngine.executeImmediate(page.BBParamD, "shouldPlayNow()");
		// The first page's script can veto playback by returning "false" in any letter case.
		if (result.toLowerCase(Locale.ROOT).equals("false")) {
			return false;
		}
		for (int i = 0; !mayShow  &&  i < xmlDesign.pages.size(); i ++) {
			page = xmlDesign.pages.get(i);

			for (int j = 0; !mayShow  &&  j < page.objets.size(); j++) {
				XMLDesignObject ob = page.objets.get(j);
				// Any non-image object is assumed to have content.
				if (ob.typeObjet != 2) {
					TVLog.i("ELDesign", "Found non image " + ob.objg);
					return true;
				}
				// Checking image content at full size
				XMLDesignImage im = (XMLDesignImage) ob.objg;
				TVLog.i("ELDesign", "Checking " + im.nomImage + " - " + im.finalName);
				if (!im.nomImage.startsWith("playlist:")) {
					TVLog.i("ELDesign", "Found non playlist " + ob.objg);
					// Non playlist element, can't assume empty
					return true;
				}
				// Skips the 9 characters of the "playlist:" prefix.
				String pname = im.nomImage.substring(9);
				TVPlayList pl = TVPrefs.mainActivity.baseListManager.getSpecificList(pname);
				TVLog.i("ELDesign", pname + " => " + pl + " - " + (pl == null? "N/A": pl.elementList.size()));
				if (pl != null && !pl.elementList.isEmpty()) {
					if (pl.elementList.size() != 1) {
						// Can't-be only masterdb
						TVLog.i("ELDesign", "Found non empty playlist " + ob.objg);
						return true;
					}
					ELBase b = pl.elementList.get(0);
					if (!(b instanceof ELMasterDB)) {
						// Playlist non containing masterdb => can't assume empty
						TVLog.i("ELDesign", "Found non empty playlist " + ob.objg);
						return true;
					}
					// Get inside masterdb and check if empty
					ELMasterDB db = (ELMasterDB) b;
					TVPlayList dynPlaylist = db.dynPlayList;
					if (dynPlaylist != null && !dynPlaylist.elementList.isEmpty()) {
						TVLog.i("ELDesign", "Found non empty MDB " + db.getName());
						return true;
					}
					TVLog.i("ELDesign", "MDB of " + pname + " is empty");
				}
			}
		}
		return mayShow;
	}
	@Override
	public boolean shouldPlayNow(boolean animation) {
		if (!super.shouldPlayNow(animation)) {
			return false;
		}
		// condBDD of -1 disables this recordset condition.
		if (condBDD >= 0  &&  isBDDEmpty(condBDD)) {
			return false;
		}
		boolean flag = true;
		if ( xmlDesign != null ) {
			if (!checkPlaylists()) {
				return false;
			}
			if ( xmlDesign.params.condJ != 0 ) {
				// With bit 128 set, for example condJ 0x85, the design plays only if at least one
				// non-ignored recordset has rows. Day mask 5 still applies afterwards.
				if ( 128 == (xmlDesign.params.condJ & 128) ) {
					if (xmlDesign.designType == 0) {
						if ( !xmlDesign.xmlBDD.isEmpty()) {
							int cnt = 0;
							// Each recordset is refreshed only when it currently reports zero
							// rows. The loop breaks on the first non-empty one, so cnt reaching
							// the size means none had rows.
							for ( ; cnt < xmlDesign.xmlBDD.size(); cnt++ ) {
								XMLDesignBDD cbdd = xmlDesign.xmlBDD.get(cnt).xmlDesignBDD;
								if (!isBDDIgnored(cbdd.name)) {
									// Only check non-ignored recordsets
									if (cbdd.getSize() == 0) {
										cbdd.update(cnt);
										if (cbdd.getSize() == 0) {
											continue;
										}
									}
									// Found non-empty recordset
									break;
								}
							}
							if (cnt >= xmlDesign.xmlBDD.size()) {
								// No non-empty recordset
								if ( TVLog.logLevel >= 2 ) {
									TVLog.i("ELDesign/shouldPlayNow", "Design" + name + ": all recordsets are empty");
								}
								return false;
							}
						}
					}
				}
			}
			// Date, time-of-day and weekday windows are the final gate once recordset checks pass.
			return checkCondJ(
				xmlDesign.params.condJ, 
				xmlDesign.params.dateDebut * 1000L,
				xmlDesign.params.dateFin * 1000L, 
				xmlDesign.params.heurejDebut,
				xmlDesign.params.heurejFin
			);
		}
		return flag;
	}
	public boolean isBDDEmpty(int recordset) {
		boolean empty = false;
		// Reports empty only for type-0 designs with a valid recordset index. Every other case
		// counts as not empty.
		if (xmlDesign != null  && xmlDesign.designType == 0 && xmlDesign.xmlBDD.size() > 0) {
			if (recordset < xmlDesign.xmlBDD.size()) {
				// Updated first so the emptiness check sees current data.
				xmlDesign.xmlBDD.get(recordset).xmlDesignBDD.update(recordset);
				empty = xmlDesign.xmlBDD.get(recordset).xmlDesignBDD.getSize() == 0;
			}
		}
		if ( TVLog.logLevel >= 2 ) {
			TVLog.i("TAG", "Database " + recordset + " empty: " + empty);
		}
		return empty;
	}
	@Override
	public boolean prepareView(TVPlayList par) {
		if (xmlDesign != null) {
			xmlDesign.viewWidth = par.w;
			xmlDesign.viewHeight = par.h;
			if ( TVLog.logLevel >= 2 ) {
				TVLog.i("ELDesign/prepareView", "Design " + name + " res.:" + xmlDesign.params.resx + ", "+ xmlDesign.params.resy);

				TVLog.i("ELDesign/prepareView", "Design " + name + " view:" + xmlDesign.viewWidth + ", "+ xmlDesign.viewHeight);
			}
		}

		super.prepareView(par);
		return true;
	}
	@Override
	public View createView(final Context context) {
		if (xmlDesign == null) {
			TVLog.e("ELDesign/createView", "Warning, design " + getName() + " without xml !");
			elementView = null;
			return elementView;
		}
		elementView = new TVContainerView(context, this, name+" MAIN");

		// The design is laid out at its native resolution and scaled to the view. For example,
		// 1920x1080 in a 960x540 view gives 0.5 on each axis.
		xmlDesign.scaleX = (float) xmlDesign.viewWidth / xmlDesign.params.resx;
		xmlDesign.scaleY = (float) xmlDesign.viewHeight / xmlDesign.params.resy;
		if ( TVLog.logLevel >= 2 ) {
			TVLog.i("ELDesign/createView", name + " size (" + xmlDesign.viewWidth + "x" + xmlDesign.viewHeight+") " +
				"scale (" + xmlDesign.scaleX + ", " + xmlDesign.scaleY + ")");
		}

		// A top-left pivot keeps the scaled design anchored at the origin instead of shrinking
		// toward the center.
		elementView.setPivotX(0.f);
		elementView.setPivotY(0.f);
		elementView.setScaleX(xmlDesign.scaleX);
		elementView.setScaleY(xmlDesign.scaleY);

		return elementView;
	}
	@Override
	public void startView() {
		super.startView();

		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/startView", name + " size (" + xmlDesign.params.resx+"x"+xmlDesign.params.resy + ") - view ("
					+ xmlDesign.viewWidth + "x"+ xmlDesign.viewHeight + ")");
		}

		final View view = elementView;
		if (view == null) {
			TVLog.w("ELDesign/startView", "Cancelling startView, elementView is null");
			return;
		}
		BlockingOnUIRunnable action = new BlockingOnUIRunnable(
				TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				TVBaseLayout.LayoutParams lpCont = new TVBaseLayout.LayoutParams(
						xmlDesign.params.resx, xmlDesign.params.resy);
				if (TVLog.logLevel >= 2) {
					TVLog.i("ELDesign/startView", "In startView for " + ELDesign.this.getName());
				}
				view.setLayoutParams(lpCont);
			}
		});
		// Blocks until the layout params are applied on the UI thread, so the player is created on
		// a laid-out view.
		action.startOnUiAndWait();

		if (xmlDesign == null) {
			// NPE safe point
			return;
		}
		// Passing our main view to the global xmlDesign view
		xmlDesign.player = new DesignPlayer(xmlDesign, (TVContainerView) view);
		// The first page duration and the onDesignStart script must both be set before play()
		// starts the first page.
		setFirstPageDuration(duration);
		if (!xmlDesign.pages.isEmpty()) {
			if (xmlDesign.pages.get(0).BBParamD != null) {
				if (TVLog.logLevel >= 2) {
					TVLog.i("ELDesign/startView", "Calling onDesignStart");
				}
				scriptEngine.executeImmediate(xmlDesign.pages.get(0).BBParamD, "onDesignStart");
			}
		}

		xmlDesign.player.play();
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/startView", "play called successfully");
		}
	}
	@Override
	public boolean isFirstPageReady() {
		// With no design there is nothing to wait for, so it reports ready.
		return xmlDesign != null ? xmlDesign.firstPageReady : true;
	}
	public void resetSelection() {
		if (xmlDesign.player != null) {
			xmlDesign.player.resetSelection();
		}
	}
	public void playSpecificPageOnce(int pageNum) {
		playNextPage(pageNum);
	}
	public void pageBack() {
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign", "pageBack: " + xmlDesign.playedPage + " - " + xmlDesign.previousPage);
		}
		// A recorded previous page takes priority. Otherwise it steps back one from the current
		// page.
		if (xmlDesign.previousPage > 0) {
			playNextPage(xmlDesign.previousPage);
		} else {
			playNextPage(xmlDesign.playedPage - 1);
		}
	}
	public void playPreviousPage() {
		if (xmlDesign.playedPage > 0) {
			playNextPage(xmlDesign.playedPage - 1);
		}
	}
	public void playNextPage() {
		playNextPage(-1);
	}
	/**
	 * -1 asks the player for the following page. Interactivity is disabled before the page switch,
	 * which runs off the caller's thread on the player captured now.
	 */
	public void playNextPage(final int pageNum) {
		if (xmlDesign != null && xmlDesign.player != null) {
			disableInteractivity();
			final DesignPlayer player = xmlDesign.player;
			Runnable myRun = new Runnable() {
				@Override
				public void run() {
					player.playNextPage(pageNum);
				}
			};
			Thread th = new Thread(myRun);
			th.start();
		}
	}
	public void setObjectValue(int id, String name, String value) {
		XMLDesignObject obj = getObjectByID(id);
		if (obj != null) {
			TVUtils.setValue(obj, name, value);
		}
	}
	public void changeConstructionPage(int id, int pageNumber) {
		XMLDesignObject obj = getObjectByID(id);
		if (pageNumber < 0  ||  pageNumber >= xmlDesign.pages.size()) {
			return;
		}

		if (obj != null  &&  obj.objg instanceof XMLDesignText) {
			XMLDesignText td = (XMLDesignText) obj.objg;
			// Only objects that are already dynamic containers get a new construction page.
			if (td.cont_h > 0) {
				td.cont_h = pageNumber;
			}
		}
	}
	public void redrawContent(int id) {
		XMLDesignObject obj = getObjectByID(id);
		if (obj != null) {
			if (obj.contentUpdater != null) {
				obj.contentUpdater.redrawContent();
			}
		}
	}
	public void setObjectVisibility(XMLDesignObject obj, final boolean visible) {
		if (obj == null) {
			TVLog.w("ELDesign/setObjectVisibility", "No object!");
			return;
		}
		// The model flag is updated even when there is no view yet, so a later view can pick it
		// up.
		obj.objg.visible = visible;
		final View view = obj.view;
		if ( view != null ) {
			if (TVLog.logLevel >= 2) {
				TVLog.i("ELDesign/setObjectVisibility", "Setting visiblity of " + obj.objg.uniqueID + " to " + visible);
			}
			Runnable setVisibilityOnUI = new Runnable() {
				@Override
				public void run() {
					if (!visible) {
						// Clears any blink animation so it cannot keep changing the hidden view.
						view.clearAnimation();
					}
					view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				}
			};
			TVPrefs.mainActivity.runOnUiThread(setVisibilityOnUI);
		} else {
			TVLog.w("ELDesign/setObjectVisibility", "No view!");
		}
	}
	public void setObjectVisibility(int id, boolean visible) {
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/setObjectVisibility", "Visibility " + visible + " on " + id + " in design " + fileName);
		}
		XMLDesignObject obj = getObjectByID(id);
		setObjectVisibility(obj, visible);
	}
	public void setObjectBlinkRate(int id, int blinkingRate, int repeatCount) {
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/setObjectBlinkRate", "Blink " + blinkingRate + " on " + id);
		}
		XMLDesignObject obj = getObjectByID(id);
		if (obj == null) {
			return;
		}

		final View view = obj.view;
		if (view == null) {
			return;
		}

		if ( blinkingRate > 0) {
			final MyBlinkingAnimation anim = new MyBlinkingAnimation(obj.view, 0.66f);
			anim.setDuration(blinkingRate);
			anim.setRepeatMode(Animation.RESTART);
			// A zero or negative count blinks indefinitely.
			if ( repeatCount <= 0 ) {
				anim.setRepeatCount(Animation.INFINITE);
			} else {
				anim.setRepeatCount(repeatCount);
			}
			// Change alpha from fully visible to invisible
			Runnable blinkingAnimationStart = new Runnable() {
				@Override
				public void run() {
					view.startAnimation(anim);
				}
			};
			view.post(blinkingAnimationStart);
		} else {
			// Stop blinking
			Runnable blinkingAnimationStop = new Runnable() {
				@Override
				public void run() {
					view.clearAnimation();
					// Restores full opacity in case the blink stopped in its hidden phase.
					view.setAlpha(1.f);
				}
			};
			view.post(blinkingAnimationStop);
		}
	}
	public void setObjectTextColor(int id, final int color) {
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/setObjectTextColor", "Color " + Integer.toHexString(color) + " on " + id);
		}
		XMLDesignObject obj = getObjectByID(id);
		if (obj == null  ||  obj.typeObjet != 6) {
			return;
		}
		XMLDesignText txt = (XMLDesignText) obj.objg;
		txt.colorChanged = true;
		// Change color for complete text only.
		txt.textStrokeColor = color;
		// Per-span colors would override the new color, so they are removed to recolor the whole
		// text.
		txt.finalText.removeSpans(ForegroundColorSpan.class);
		// Change color immediately
		final DesignTextView view = (DesignTextView) obj.view;
		if (view != null) {
			Runnable updateColor = new Runnable() {
				@Override
				public void run() {
					view.setTextColor(color);
				}
			};
			view.post(updateColor);
		}
	}
	public void setObjectBackgroundColor(int id, final int color) {
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/setObjectBackgroundColor", "Color " + Integer.toHexString(color) + " on " + id);
		}
		XMLDesignObject obj = getObjectByID(id);
		if (obj == null  ||  obj.typeObjet != 6) {
			return;
		}
		XMLDesignText txt = (XMLDesignText) obj.objg;
		txt.textFillColor = color;
		txt.transparent = 0;
		// The long mask keeps the alpha byte unsigned for colors with the top bit set. Alpha 0x80
		// gives 128 * 100 / 255 = 50 percent.
		long alpha = (color & 0xFF000000L) >> 24;
		alpha = (alpha * 100) / 255;
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/setObjectBackgroundColor", "Color " + Integer.toHexString(color) + " alpha " + (alpha));
		}
		// Keeps the low byte of paramsupp and stores the alpha percent above it. 50 percent adds
		// 12800.
		txt.paramsupp = (txt.paramsupp & 0xFF) + ((int)alpha)*256;

		final View dView = obj.view;
		if (dView != null) {
			dView.post(new Runnable() {
				@Override
				public void run() {
					// View alpha is reset because transparency now comes from the color itself.
					dView.setAlpha(1.f);
					dView.setBackgroundColor(color);
				}
			});
		}
	}
	private XMLDesignObject getObjectByID(XMLDesignPage page, int objId) {
		// Try the common case first
		for (int j = 0; j < page.objets.size(); j++) {
			XMLDesignObject obj = page.objets.get(j);
			if (obj.objg.id == objId) {
				return obj;
			}
		}
		// When no ID matches, the ID is used as a list index. A missing ID 3 therefore returns the
		// fourth object.
		if (objId >= 0  &&  objId < page.objets.size()) {
			return page.objets.get(objId);
		}
		return null;
	}
	private XMLDesignObject getObjectByID(XMLDesign design, int pageNumber, int objId) {
		if (pageNumber < 0  ||  pageNumber >= design.pages.size()) {
			// Page number out of bounds
			return null;
		}
		XMLDesignPage page = design.pages.get(pageNumber);
		// Try the common case first
		for (int j = 0; j < page.objets.size(); j++) {
			XMLDesignObject obj = page.objets.get(j);
			if (obj.objg.id == objId) {
				return obj;
			}
		}
		if (objId >= 0  &&  objId < page.objets.size()) {
			return page.objets.get(objId);
		}
		return null;
	}
	private XMLDesignObject getObjectByName(int pageNumber, String name) {
		if (pageNumber < 0  ||  pageNumber >= xmlDesign.pages.size()) {
			// Page number out of bounds
			return null;
		}
		XMLDesignPage page = xmlDesign.pages.get(pageNumber);
		if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/getObjectByName", "Searching " + name + " by object name");
		}
		for (int pos = 0; pos < page.objets.size(); pos++) {
			XMLDesignObject obj = page.objets.get(pos);
			// Exact, case-sensitive match, and the first object with that name wins.
			if ( obj.objg.name.equals(name)) {
				return obj;
			}
		}
		return null;
	}
	private XMLDesignObjectG getObjectGByName(int pageNumber, String name) {
		XMLDesignObject obj = getObjectByName(pageNumber, name);
		if (obj != null) {
			return obj.objg;
		}
		return null;
	}

}
