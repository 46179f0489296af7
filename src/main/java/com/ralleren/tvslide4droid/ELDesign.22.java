package com.ralleren.tvslide4droid;

import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ELDesign extends ELBase{

	private static final String TAG = "ELDesign";

	XMLDesign xmlDesign = null;
	
	// Script engine
	final TVScriptEngine scriptEngine = new TVScriptEngine(this);

	public class ScreenRatio {
		float x, y;
		
		ScreenRatio(XMLDesign design, int designx, int designy) {
			this(design, designx, designy, true);
		}

		/**
		 * When normal is false, the ratio is view size over design size, e.g. 1280/1920 is about
		 * 0.667. A null design uses the real display size instead.
		 */
		ScreenRatio(XMLDesign design, int designx, int designy, boolean normal) {
			if (normal) {
				x = 1.f;
				y = 1.f;
			} else {
				if (design == null) {
					Point p = TVUtils.getRealDisplaySize();
					x = (float) p.x / designx;
					y = (float) p.y / designy;
				} else {
					x = (float)design.viewWidth / designx;
					y = (float)design.viewHeight / designy;
				}				
			}
		}
		
		/**
		 * Floats are compared exactly, so ratios computed differently may not be equal.
		 */
		public boolean isEqual(ScreenRatio b) {
			return x == b.x && y == b.y;
		}
	}
	
	public class DesignPlayer {	
		private String TAG = "DesignPlayer";
		
		// Design currently played
		private XMLDesign design = null;
		
		// Screen ratio used for the on-screen checks
		private ScreenRatio screenRatio = null;
		
		private boolean playing = false;
		
		class myDefPageTimerTask extends TimerTask {
			XMLDesign design;
	
			public myDefPageTimerTask( XMLDesign design ) {
				this.design = design;
			}
	
			/**
			 * Runs on the Timer thread, not the UI thread. It only flags the container source as
			 * finished.
			 */
			@Override
			public void run () {
				if (TVLog.logLevel >= 2) {
					TVLog.i(TAG, "Design "+name+" "+(design.isMaster?"MASTER":"CONTAINER")+" default page finished");
				}
				
				// Page finished for container
				if (design.containerSrc != null) {
					design.containerSrc.finished = true;
				}
			}
		}
		
		private void touchReaction (View v) {
			touchReaction(v, null, null, null, null);
		}
		
	    /**
	     * A touch reaction of 1 on a focusable view only moves the focus and plays no animation.
	     */
	    private void touchReaction (final View v, final Integer pressedBG, final Integer releasedBG, final Integer pressedFG, final Integer releasedFG) {
	    	// Focusable view with a touch reaction: give it the focus if the reaction is "focus"
	    	if ( xmlDesign.touchReaction != 0 && v.isFocusable() ) {
	    		if ( xmlDesign.touchReaction == 1 ) {
	    			v.requestFocus();
	    			return;
	    		}
	    	} else if ( v != null ) {
	    		final Animation oldAnim = v.getAnimation();
	    		
	    		// Calculate scale factor
				float factor = TVPrefs.buttonAnimRatio / 100.0f;
				
	    		// With a non-zero touch reaction the scale stays 1, but the animation still runs
	    		// so the released colours are restored at its end.
	    		if ( xmlDesign.touchReaction != 0 ) {
					factor = 1.0f;
	    		}
	    		
	    		// Create the scale animation (2 animations)
				AnimationSet animation = new AnimationSet(false);
				
				// Without shareInterpolator, each half keeps its own curve: it decelerates into
				// the scale over 100 ms, then accelerates back over the next 100 ms.
				ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, factor, 1.0f, factor, (v.getX()+v.getWidth()/2.0f), (v.getY()+v.getHeight()/2.0f));
				scaleAnim.setInterpolator(new DecelerateInterpolator(2.0f));
				scaleAnim.setDuration(100);
				animation.addAnimation(scaleAnim);
				
				scaleAnim = new ScaleAnimation(factor, 1.0f, factor, 1.0f, (v.getX()+v.getWidth()/2.0f), (v.getY()+v.getHeight()/2.0f));
				scaleAnim.setInterpolator(new AccelerateInterpolator(2.0f));
				scaleAnim.setDuration(100);
				scaleAnim.setStartOffset(100);
				animation.addAnimation(scaleAnim);
				
				// Restore released colors when the animation ends
				animation.setAnimationListener(new Animation.AnimationListener () {
										
					// The animation has ended, redraw view if necessary
					@Override
					public void onAnimationEnd(Animation a) {
						// Touch colors of a TextView in interactive mode
						if (scriptEngine.getInteractiveMode() == 1 && v instanceof TextView) {
							if (pressedFG != null && releasedFG != null) {
								((TextView)v).setTextColor(releasedFG);
							}
							if (pressedBG != null && releasedBG != null) {
								((TextView)v).setBackgroundColor(releasedBG);
							}
						}
						
						// Starting the touch animation replaced any running one, so the unfinished
						// one is restarted here.
						if (oldAnim != null && !oldAnim.hasEnded()) {
							v.startAnimation(oldAnim);
						}
					}
				
					@Override
					public void onAnimationRepeat(Animation arg0) {						
					}
					@Override
					public void onAnimationStart(Animation arg0) {
					}			
				});

				// Set pressed colors and start the animation
				
				// Touch colors of a TextView in interactive mode
				if (scriptEngine.getInteractiveMode() == 1 && v instanceof TextView) {
					// Pressed colours are applied only when the matching released colour exists,
					// so onAnimationEnd can always undo them.
					if (pressedFG != null && releasedFG != null) {
						((TextView)v).setTextColor(pressedFG);
					}
					if (pressedBG != null && releasedBG != null) {
						((TextView)v).setBackgroundColor(pressedBG);
					}
				}
				
				v.startAnimation(animation);
			}
		}

		/**
		 * Returns the child index of the nearest-layered object above the current one, so a view
		 * inserted there sits below it. With layers 2, 5 and 7 around a layer-3 object, it gives
		 * the index of the layer-5 view. If nothing is higher, it gives the child count, which
		 * places the view on top.
		 */
		private int findLayerPosition(TVDesignView rl, ArrayList<XMLDesignObject> objets, int pos)
		{
			int layer = 9999999, layerpos = rl.getChildCount();
			XMLDesignObject curObjet = objets.get(pos);
			
			for (int i=0;i<objets.size();i++)
	        {
				if (i==pos)
					continue;
				
				XMLDesignObject obj = objets.get(i);
 				if ((obj.view != null) && (obj.objg.layer < layer))
	        	{ 
	        		if (curObjet.objg.layer < obj.objg.layer)
	        		{
	            		layer = obj.objg.layer;
	        			layerpos = rl.indexOfChild(obj.view);
	        		}
	        	}
	        }
		
			return layerpos;
		}

		private XMLDesignObject getNearestSelectableObjectOld(int pageNb, XMLDesignObjectG actual, int direction) {
			String _TAG = TAG+"/getNearestSelectableObject";
			if (TVLog.logLevel >= 2) {
				TVLog.i(_TAG, "Page: "+pageNb+" Direction: "+direction+" Actual: "+actual);
			}
			
			// Select the new object if there is no special rules
			int nearest_x = Integer.MAX_VALUE;
			XMLDesignObject nearest_x_object = null;
			int other_x = Integer.MAX_VALUE;
			XMLDesignObject other_x_object = null;

			int nearest_y = Integer.MAX_VALUE;
			XMLDesignObject nearest_y_object = null;
			int other_y = Integer.MAX_VALUE;
			XMLDesignObject other_y_object = null;
			
			XMLDesignObject toSelect = null;

			// A negative pageNb selects the default page. Any pageNb must still be below the page
			// count.
			if (design != null && pageNb < design.pages.size()) {
				XMLDesignPage page = null;
				if (pageNb >= 0) {
					page = design.pages.get(pageNb);
				} else {
					page = design.defaultPage;
				}
				if (page != null) {

					// Go right
					if (direction == 0) {
						for (int i=0; i<page.objets.size(); i++) {
							XMLDesignObject obj = page.objets.get(i);
							// The row test uses a thin band one third down the current object.
							// Objects without an active key are never selectable.
							if (obj.view != null && !obj.objg.BBActiveKey.isEmpty() && doesCollide(actual.dy+actual.ty/3, 1, obj.objg.dy, obj.objg.ty)) {
								if (obj.objg.dx <= nearest_x && obj.objg.dx > actual.dx) {
									nearest_x = obj.objg.dx;
									nearest_x_object = obj;
								}
								if (obj.objg.dx <= other_x) {
									other_x = obj.objg.dx;
									other_x_object = obj;
								}
							}
						}
						
					// Go down
					} else if (direction == 1) {
						for (int i=0; i<page.objets.size(); i++) {
							XMLDesignObject obj = page.objets.get(i);
								if (obj.view != null) {
									if (TVLog.logLevel >= 2) {
										TVLog.i(_TAG, "Checking object "+obj+" view "+obj.view+" activekey "+obj.objg.BBActiveKey);
									}
									if (!obj.objg.BBActiveKey.isEmpty() && doesCollide(actual.dx+actual.tx/3, 1, obj.objg.dx, obj.objg.tx)) {
										if (obj.objg.dy <= nearest_y && obj.objg.dy > actual.dy) {
											nearest_y = obj.objg.dy;
											nearest_y_object = obj;
										}
										if (obj.objg.dy <= other_y) {
											other_y = obj.objg.dy;
											other_y_object = obj;
										}
									}
								}
						}

					// Go left
					} else if (direction == 2) {
						// Going left or up looks for the largest coordinate below the current one,
						// so the searches start from MIN_VALUE.
						nearest_x = Integer.MIN_VALUE;
						other_x = Integer.MIN_VALUE;
						for (int i=0; i<page.objets.size(); i++) {
							XMLDesignObject obj = page.objets.get(i);
							if (obj.view != null && !obj.objg.BBActiveKey.isEmpty() && doesCollide(actual.dy+actual.ty/3, 1, obj.objg.dy, obj.objg.ty)) {
								if (obj.objg.dx >= nearest_x && obj.objg.dx < actual.dx) {
									nearest_x = obj.objg.dx;
									nearest_x_object = obj;
								}
								if (obj.objg.dx >= other_x) {
									other_x = obj.objg.dx;
									other_x_object = obj;
								}
							}
						} 
						
					// Go up
					} else if (direction == 3) {
						nearest_y = Integer.MIN_VALUE;
						other_y = Integer.MIN_VALUE;
						for (int i=0; i<page.objets.size(); i++) {
							XMLDesignObject obj = page.objets.get(i);
							if (obj.view != null && !obj.objg.BBActiveKey.isEmpty() && doesCollide(actual.dx+actual.tx/3, 1, obj.objg.dx, obj.objg.tx)) {
								if (obj.objg.dy >= nearest_y && obj.objg.dy < actual.dy) {
									nearest_y = obj.objg.dy;
									nearest_y_object = obj;
								}
								if (obj.objg.dy >= other_y) {
									other_y = obj.objg.dy;
									other_y_object = obj;
								}
							}
						}
					}
				}
			}

			// Priority is nearest in x, then nearest in y, then the first wrap candidate in x,
			// then in y.
			if (nearest_x_object == null) {
				if (nearest_y_object == null) {
					toSelect = (other_x_object != null?other_x_object:other_y_object);
				} else {
					toSelect = nearest_y_object;
				}
			} else {
				toSelect = nearest_x_object;
			}
			
			return toSelect;
		}
		
		/**
		 * Directions below 5 use the plain centre, e.g. dx=100, tx=40 gives x=120. With invert,
		 * larger directions are turned two steps modulo 4, e.g. 6 becomes 0.
		 */
		private Point getObjectWeightedCenter(XMLDesignObjectG actual, int direction, boolean invert) {
			if (direction < 5) {
				return new Point(actual.dx+actual.tx/2, actual.dy+actual.ty/2); 
			} else {
				Point res = new Point();
				
				if (invert) {
					direction = (direction+2)%4;	
				}
				switch (direction) {
					case 0:
						res.x = actual.dx+actual.tx * 3/4;
						res.y = actual.dy+actual.ty / 2;
						break;
					case 2:
						res.x = actual.dx+actual.tx / 4;
						res.y = actual.dy+actual.ty / 2;
						break;
					case 3:
						res.x = actual.dx+actual.tx / 2;
						res.y = actual.dy+actual.ty / 4;
						break;
					case 1:
						res.x = actual.dx+actual.tx / 2;
						res.y = actual.dy+actual.ty * 3/4;
						break;
					default:
						break;
				}			
				return res;
		    }
		}
		
		/**
		 * The offset across the direction of travel is doubled, so it weighs four times as much.
		 * Moving right with dx=30 and dy=10 gives 900+400=1300. Longs keep the squares from
		 * overflowing int.
		 */
		private long getWeightedSQDistance(Point actual, Point candidate, int direction) {
			long x = actual.x - candidate.x;
			long y = actual.y - candidate.y;
			if (direction == 0 || direction == 2) {
				y*=2;
			} else {
				x*=2;
			}
			long dist = x * x + y * y;
			return dist;			
		}

		private long getMainSQDistance(Point actual, Point candidate, int direction) {
			int actcoord, objcoord;
			if (direction == 0 || direction == 2) {
				actcoord = actual.y;
				objcoord = candidate.y;
			} else {
				actcoord = actual.x;
				objcoord = candidate.x;
			}
			long diff = actcoord - objcoord;
			return diff * diff;
		}
		
		/**
		 * @return true if objpoint is strictly after actual according to direction
		 */
		private boolean compareObjectPosition(Point objpoint, Point actual, int direction) {
			boolean btest = false;
			switch (direction) {
				case 0:
					btest = objpoint.x > actual.x;
					break;
				case 2:
					btest = objpoint.x < actual.x;
					break;
				case 1:
					btest = objpoint.y > actual.y;
					break;
				case 3:
					btest = objpoint.y < actual.y;
					break;
				default:
					break;
			}
			return btest;
		}
		
		/**
		 * The bounds are strict, so edges that only touch do not overlap. dy 0..100 against dy
		 * 100..200 is false.
		 */
		private boolean doObjectsOverlap(XMLDesignObjectG objet, XMLDesignObjectG actual, int direction) {
			if (direction == 0 || direction == 2) {
				if (objet.dy < actual.dy + actual.ty && objet.dy + objet.ty > actual.dy) {
					return true;
				}
			} else {
				if (objet.dx < actual.dx + actual.tx && objet.dx + objet.tx > actual.dx) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Picks, in order: the closest overlapping candidate ahead, else the closest candidate
		 * ahead of any kind, else the farthest overlapping candidate behind, which wraps the focus
		 * round. Directions are 0 right, 1 down, 2 left, 3 up.
		 */
		private XMLDesignObject getNearestSelectableObject(int pageNb, XMLDesignObjectG actual, int direction) {
			String _TAG = TAG + "/getNearestSelectableObject";
			if (TVLog.logLevel >= 2) {
				TVLog.i(_TAG, "Page: "+pageNb+" Direction: "+direction+" Actual: "+actual);
			}
			
			// Select the new object if there is no special rules
			long nearest = Long.MAX_VALUE;
			long other = Long.MAX_VALUE;
			long last = 0;
			XMLDesignObject nearest_object = null, other_object = null, last_object = null;
			XMLDesignPage page;
			if (design != null && pageNb < design.pages.size()) {
				if (pageNb >= 0) {
					page = design.pages.get(pageNb);
				} else {
					page = design.defaultPage;
				}
				if (page != null) {
					Point center_actual = getObjectWeightedCenter(actual, direction, false);
					// Let's find an object in the page					
					for (int i=0; i<page.objets.size(); i++) {
						XMLDesignObject obj = page.objets.get(i);
						
						// Object is selectable
						if (obj.view != null && obj.objg.visible &&
								(obj.typeObjet != 6 || 
										((XMLDesignText)obj.objg).selectable_when_empty || 
										!TVString.removeTagsFromCTXT(((XMLDesignText)obj.objg).finalText.getSourceText()).isEmpty()) &&
								!obj.objg.BBActiveKey.isEmpty()) {
							Point center_obj = getObjectWeightedCenter(obj.objg, direction, true);
							if (compareObjectPosition(center_obj, center_actual, direction)) {
								long dist = getWeightedSQDistance(center_obj, center_actual, direction);
								if (dist < nearest && doObjectsOverlap(obj.objg, actual, direction)) {
									//check if object is overlapping
									nearest_object = obj;
									nearest = dist;
								}
								// The fallback is only tracked until an overlapping candidate is
								// found. After that it is never returned, because nearest_object
								// wins.
								if (nearest == Long.MAX_VALUE && dist < other) {
									other_object = obj;
									other = dist;
								}
							} else {
								if (obj.objg != actual) {
									// Farthest overlapping object the other way, used to wrap around
									long dist = getWeightedSQDistance(center_obj, center_actual, direction);
									if (dist > last && doObjectsOverlap(obj.objg, actual, direction)) {
										last_object = obj;
										last = dist;
									}
								}
							}	
						}	
					}
				}
			}
			if (nearest_object == null) {
				if (other_object == null) {
					return last_object;
				}
				return other_object;
			} else {
				return nearest_object;
			}
		}
		
		/**
		 * Select the nearest selectable object from the actual one according to the direction
		 * @param pageNb The number of the active page in the design
		 * @param actual The object to start from
		 * @param direction The direction to search in
		 * @return true if something could be selected
		 */
		private boolean selectNearestSelectableObject(int pageNb, XMLDesignObjectG actual, int direction) {
			// Select the object and give it the focus
			XMLDesignObject nearest = getNearestSelectableObject(pageNb, actual, direction);
			// Focus is requested on the UI thread and this thread waits for it. True is returned
			// only when the selection actually changed.
			if (nearest != null) {
				final View nView = nearest.view;
				if (nView != null) {
					BlockingOnUIRunnable uiTask = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
						@Override
						public void onRunOnUIThread() {
							nView.requestFocus();
						}
					 });
					uiTask.startOnUiAndWait();
					if (design.lastSelectableObject != nearest) {
						design.setLastSelectableObject(nearest);
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * Get the nearest selectable object from actual object
		 * @param pageNb : the page number where to start the search
		 * @param object : if not null, the object to start the search from
		 * @return the nearest object from object in page pageNb
		 */
		private XMLDesignObject getNearestSelectableObject(int pageNb, XMLDesignObject object) {
			// Select the new object if there is no special rules
			double nearest = Integer.MAX_VALUE;
			XMLDesignObject nearest_object = null;
			// With no start object the distance is measured from (0,0), so the object closest to
			// the top-left corner wins. selectTopLeftSelectableObject relies on this.
			int oldX = 0, oldY = 0;
			XMLDesignPage page;
			if (design != null && pageNb < design.pages.size()) {
				if (pageNb >= 0) {
					page = design.pages.get(pageNb);
				} else {
					page = design.defaultPage;
				}
				if (page != null) {
					if (object != null) {
						oldX = object.objg.dx;
						oldY = object.objg.dy;
					}				
					for (int i=0; i<page.objets.size(); i++) {
						XMLDesignObject obj = page.objets.get(i);
						// If searched object exists on the page, do not search
						if (obj.objg.getParameter("FOCUS").equals("true")) {
							return null;
						}
						
						// Otherwise, if object is selectable
						if (obj.view != null && !obj.objg.BBActiveKey.isEmpty() && (obj.view).isFocusable()) {
							// Distances are measured between top-left corners, not centres.
							double dist = Math.sqrt((obj.objg.dx-oldX)*(obj.objg.dx-oldX)+(obj.objg.dy-oldY)*(obj.objg.dy-oldY));
							if (dist < nearest) {
								nearest = dist;
								nearest_object = obj;
							}
						}	
					}
				}
			}
			return nearest_object;
		}
		
		public boolean selectNearestSelectableObject(int pageNb, XMLDesign design) {
			// Begin by the last selected object
			XMLDesignObject objectToStartFrom = design.lastSelectableObject;
			XMLDesignObject object = getNearestSelectableObject(pageNb, objectToStartFrom);
						
			if (TVLog.logLevel >= 2) {
				TVLog.i(TAG, "selectNearestSelectableObject for " +
						(design.isMaster?"MASTER :":"CONTAINER :")+
						(object == null?"NONE":object.toString()+" ("+object.objg.id+") ("+object.objg.BBActiveKey+")")+
						" from "+
						(objectToStartFrom == null?"NONE":objectToStartFrom.toString()+" ("+objectToStartFrom.objg.id+") ("+objectToStartFrom.objg.BBActiveKey+")"));
			}
			
			if (object != null) {
				final View nView = object.view;
				if ( nView != null ) {
					BlockingOnUIRunnable uiTask = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
						@Override
						public void onRunOnUIThread() {
							nView.requestFocus();
						}
					 });
					uiTask.startOnUiAndWait();
					
					// Reselecting the same object still refocuses it but reports no change.
					if (object != objectToStartFrom) {
						design.setLastSelectableObject(object);
						return true;
					}
				} else {
					TVLog.w(TAG, "selectNearestSelectableObject: couldn't select object without a view");
				}
			}
			return false;
		}
		
	    public void resetSelection() {
	    	design.setLastSelectableObject(null);
	    }
	    
	    public boolean selectTopLeftSelectableObject(int pageNb, XMLDesign design) {
			resetSelection();
			return selectNearestSelectableObject(pageNb, design);
		}
		
	    // Manage key events in players
		private boolean manageKeyEvent(String keyname) {
			// Back key returns to the previous playlist
			if (keyname.equals("<") && playList != null && playList.getManager() != null) {
				playList.getManager().backToPreviousList();
				return true;
			} else {
				boolean ans = TVKeyManager.keyPressed(keyname, true);
				return ans;
			}
		}
		
		/**
		 * The old timer is cancelled before the playing check, so a stopped player or a delay of 0
		 * or less leaves no pending timer.
		 */
		public void setDefPageTimer(XMLDesign design, long delay) {
			// Clear previous timer if necessary
			if (design.pageTimer != null) {
				design.pageTimer.cancel();
			}
			
			// No timer if not playing
	    	if (!playing) {
	    		return;
	    	}
			
			// No timer without a positive delay
			if (delay > 0) {
				if (TVLog.logLevel >= 2) {
					TVLog.i(TAG, "Timer for "+name+": "+delay);
				}
				// Each timer gets its own named thread. The timestamp tells the names apart in
				// logs.
				design.pageTimer = new Timer(name + " DefPage Timer " + System.currentTimeMillis());
				design.pageTimer.schedule(new myDefPageTimerTask(design), delay);
			}
		}

		public long getRollingSpeed(XMLDesignText obj) {
			// Values outside 0 to 5 keep 7500 ms. Speed 4 is the slowest, and 5 takes the time in
			// ms from effetAppSpeedParam.
			long speedms = 7500L;
			switch (obj.effetAppSpeed) {
				case 0: speedms = 10000; break;
				case 1: speedms = 7500; break;
				case 2: speedms = 5000; break;
				case 3: speedms = 2500; break;
				case 4: speedms = 15000; break;
				case 5: speedms = (long) obj.effetAppSpeedParam; break;                            	
			}
			return speedms;
		}
		
		/**
		 * Without a virtual resolution, or when the design view does not match it, every object
		 * counts as on screen.
		 */
		public boolean isOnScreen(XMLDesignObject obj) {
			if (TVPrefs.virtualResX == 0 || TVPrefs.virtualResY == 0
				|| xmlDesign.viewWidth != TVPrefs.virtualResX || xmlDesign.viewHeight != TVPrefs.virtualResY) {
				return true;
			}
			
			if (screenRatio == null) {
				// Built with the default normal flag, so both ratios are 1 and design coordinates
				// are used unscaled.
				screenRatio = new ScreenRatio(null, xmlDesign.params.resx, xmlDesign.params.resy);
			}
			
			float refScreenCountx = xmlDesign.params.resx;
			float refScreenCounty = xmlDesign.params.resy;
			
			Point screenSize = TVUtils.getPhysicalDisplaySize();

			if (TVLog.logLevel >= 2) {
				TVLog.i("ELDesign/isOnScreen", "Virtual: "+(float)TVPrefs.virtualResX+"x"+(float)TVPrefs.virtualResY+
						" - Design: "+refScreenCountx+"x"+refScreenCounty+"("+screenRatio.x+","+screenRatio.y+")"+
						" - Physical: "+screenSize.x+"x"+screenSize.y);
			}
			
			XMLDesignObjectG objectG = obj.objg;
			// The virtual window is mapped into design units. With resx=1920, virtualResX=3840,
			// offsetX=1920 and a physical width of 1920, left is 960 and right is 1920.
			int screenLeft = (int)Math.floor(TVPrefs.offsetX * refScreenCountx /TVPrefs.virtualResX);
			int screenTop = (int)Math.floor(TVPrefs.offsetY * refScreenCounty /TVPrefs.virtualResY);
			int screenRight = (int)Math.ceil(refScreenCountx * screenSize.x/TVPrefs.virtualResX)+screenLeft;
			int screenBottom = (int)Math.ceil(refScreenCounty * screenSize.y/TVPrefs.virtualResY)+screenTop;
			int objectLeft = (int)(objectG.dx*screenRatio.x);
			int objectTop = (int)(objectG.dy*screenRatio.y);
			int objectRight = (int)((objectG.dx+objectG.tx)*screenRatio.x);
			int objectBottom = (int)((objectG.dy+objectG.ty)*screenRatio.y);
			// An object that only touches the window edge counts as off screen.
			boolean visible = !(objectLeft >= screenRight || objectTop >= screenBottom || objectRight <= screenLeft || objectBottom <= screenTop);
			if (TVLog.logLevel >= 2) {
				TVLog.i("ELDesign/isOnScreen", "Checking if "+TVUtils.getClassEnd(objectG.getClass().toString())+
						" ("+objectLeft+","+objectTop+","+objectRight+","+objectBottom+")"+
						" is inside ("+screenLeft+","+screenTop+","+screenRight+","+screenBottom+"): "+visible);
			}
			return visible;
		}		
	}
}
