package com.ralleren.tvslide4droid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Exposes design objects to scripts by numeric ID. Each call resolves the ID against the page
 * being played, and view changes are routed to the UI thread either blocking or posted.
 */
public class ELDesign extends ELBase {

	
	XMLDesign xmlDesign = null;
	
	final TVScriptEngine scriptEngine = new TVScriptEngine(this); 
	
	// Returns the object by ID or TV ID, in the page with the specified index
	private XMLDesignObject getObjectByID(final int pageIndex, final int objectID) {
		XMLDesignObject obj = null;
		if (pageIndex >= 0 && pageIndex < xmlDesign.pages.size()) {
			XMLDesignPage page = xmlDesign.pages.get(pageIndex);
			if (TVLog.logLevel >= 2)  TVLog.i("ELDesign/getObjectByID", "Searching " + objectID + " by SCRIPT ID");
			// Lookup order matters: a script ID wins over a TVTools unique ID, which wins over a
			// position in the page. A number that matches both resolves to the script ID.
			for (int i = 0; i < page.objets.size(); i ++) { if (page.objets.get(i).objg.id == objectID) { obj = page.objets.get(i); break; } }
			if (obj == null) { // if not found, search by TVTools ID
				if (TVLog.logLevel >= 2)  TVLog.i("ELDesign/getObjectByID", "Searching " + objectID + " by TVTools ID");
				for (int i = 0; i < page.objets.size(); i ++) { if (page.objets.get(i).objg.uniqueID == objectID) { obj = page.objets.get(i); break; } }
			}			
			// This is the last resort: the ID is treated as a zero-based index into the page's
			// objects. If it is out of range, or the page index is out of range, the result is
			// null.
			if (obj == null) { // still not found, use objectID as index.
				if (TVLog.logLevel >= 2)  TVLog.i("ELDesign/getObjectByID", "Searching " + objectID + " by number in page");
				if (objectID >= 0 && objectID < page.objets.size()) obj = page.objets.get(objectID);
			}
		}
		return obj;
	}
	
	// Returns the object by ID or TV ID, on the actually played page
	private XMLDesignObject getObjectByID(final int objectID) {
		// Always resolves against playedPage, so the same ID can reach a different object after a
		// page change.
		return getObjectByID(xmlDesign.playedPage, objectID);
	}
	
	// Takes a picture with the camera
	public void takeCameraPicture(final int objectID) {
		if (TVLog.logLevel >= 2)  TVLog.i("ELDesign/takeCameraPicture", "Starting");
		XMLDesignObject obj = getObjectByID(objectID);
		View v = obj.view;
		if (v instanceof CamTextureView) {
			if (TVLog.logLevel >= 2)  TVLog.i("ELDesign/takeCameraPicture", "Object is a camera, taking picture");
			((CamTextureView) v).takePicture(new CamTextureView.Callback() {
				@Override
				public void onImage(Bitmap bmp) {
					if (TVLog.logLevel >= 2)  TVLog.i("ELDesign/takeCameraPicture", "Picture taken, size (" + bmp.getWidth() + ", " + bmp.getHeight() + "), storing and calling callback");
					// The bitmap is kept in a shared field so displayCameraPicture can show it
					// later. Each new picture replaces the previous one.
					TVUtils.cameraBitmap = bmp;
					int pageNumber = xmlDesign.getCurrentPage();
					if (pageNumber >= 0 && pageNumber < xmlDesign.pages.size()) {
						XMLDesignPage currentCard = xmlDesign.pages.get(pageNumber);
						scriptEngine.execute(currentCard.BBParamD, "onCameraPicture");
					}
				}
			});
		}
	}

	// Put camera image in an image object
	public void displayCameraPicture(final int objectID) {
		if (TVLog.logLevel >= 2)  TVLog.i("ELDesign/displayCameraPicture", "Starting");
		XMLDesignObject obj = getObjectByID(objectID);
		final View v = obj.view;
		if (v instanceof ImageView) {
			final ImageView imgView = (ImageView) v;
			if (TVLog.logLevel >= 2) TVLog.i("ELDesign/displayCameraPicture", "Putting camera image into image object "+objectID);
			BlockingOnUIRunnableListener listener = new BlockingOnUIRunnableListener() {
				@Override
				public void onRunOnUIThread() {
					imgView.setImageBitmap(TVUtils.cameraBitmap);
				}
			};
			BlockingOnUIRunnable bOnUIRunnable = new BlockingOnUIRunnable(TVPrefs.mainActivity, listener);
			// Blocks the calling thread until the image has been set on the UI thread, so a script
			// continues only after the view shows the picture.
			bOnUIRunnable.startOnUiAndWait();
		}
	}
	
	public void setObjectVolume(final int objectID, final float v) {
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			TVLog.i("ELDesign/setObjectVolume", "Object volume: " + v);
			obj.objg.mediaVolume = v;
			if (obj.objg instanceof XMLDesignText) {
				XMLDesignText objg = (XMLDesignText) obj.objg;
				if (objg.cont_Design != null) {
					TVLog.i("ELDesign/setObjectVolume", "Setting construction page volumes too");
					// Only one level is covered: objects on the container's construction pages get
					// the volume, but nested containers inside them do not.
					for (int i = 0; i < objg.cont_Design.pages.size(); i ++) {
						XMLDesignPage page = objg.cont_Design.pages.get(i);
						for (int j = 0; j < page.objets.size(); j ++) {
							page.objets.get(j).objg.mediaVolume = v;
						}
					}
				}
			}
		}
	}

	// Change the image of an image object
	public void changeObjectImage(final int objectID, String file) {
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			if (obj.objg instanceof XMLDesignImage) {
				final XMLDesignImage objg = (XMLDesignImage) obj.objg;
				final Bitmap bmp = TVUtils.loadBitmap(file);
				// The stored names change only when the file actually loads. A failed load leaves
				// both the object and its view untouched.
				if (bmp != null) {
					// The name kept on the object is relative to localRoot, not the path passed
					// in.
					String fileClean = TVUtils.removeLocalRoot(file, localRoot);
					if (TVLog.logLevel >= 2) TVLog.i("ELDesign/changeObjectImage", objg.nomImage + " -> " + fileClean + " from " + file);
					objg.nomImage = fileClean;
					objg.finalName = fileClean;
					View v = obj.view;
					if (v instanceof ImageView) {
						final ImageView imgView = (ImageView) v;
						BlockingOnUIRunnableListener listener = new BlockingOnUIRunnableListener() {
							@Override
							public void onRunOnUIThread() {
								imgView.setImageBitmap(bmp);
							}
						};
						BlockingOnUIRunnable bOnUIRunnable = new BlockingOnUIRunnable(TVPrefs.mainActivity, listener);
						bOnUIRunnable.startOnUiAndWait();
					} else {
						if (TVLog.logLevel >= 2) TVLog.i("ELDesign/changeObjectImage", "View is not an image: " + v);
					}
				}
			}
		}
	}

	// Resets all the checkboxes contained in the object container
	public void clearContainerChecks(final int objectID) {
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			// Type 6 is a container and type 2 is an image. Only image children are reset, and
			// only one level deep.
			if (obj.typeObjet == 6) {
				XMLDesignText objg = (XMLDesignText) obj.objg;
				if (objg.cont_Design != null) {
					XMLDesign D = objg.cont_Design;
					// for all object pages
					for (int i = 0; i < D.pages.size(); i ++) {
						XMLDesignPage P = D.pages.get(i);
						// for each object page
						for (int j = 0; j < P.objets.size(); j ++) {
							XMLDesignObject childObj = P.objets.get(j);
							if (childObj.typeObjet == 2) { // it's an image object
								checkObject(childObj, false);
							}
						}
					}
				}
			}
		}
	}

	// Checks/unchecks all the checkboxes contained in the object container which have key == activeKey
	public void checkContainerElement(final int objectID, final int activeKey, boolean check) {
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			if (obj.typeObjet == 6) {
				XMLDesignText objg = (XMLDesignText) obj.objg;
				if (objg.cont_Design != null) {
					XMLDesign D = objg.cont_Design;
					// for all object pages
					for (int i = 0; i < D.pages.size(); i ++) {
						XMLDesignPage P = D.pages.get(i);
						// for each object page
						for (int j = 0; j < P.objets.size(); j ++) {
							XMLDesignObject childObj = P.objets.get(j);
							if (childObj.typeObjet == 2) { // it's an image object
								XMLDesignImage objg2 = (XMLDesignImage) childObj.objg;
								int key = -1;
								// A BBActiveKey that is not numeric stays -1. A call with
								// activeKey -1 therefore also hits every image whose key is
								// missing or unparsable.
								try { key = Integer.parseInt(objg2.BBActiveKey); } catch (Exception ex) {}
								if (key == activeKey)
									checkObject(childObj, check);
							}
						}
					}
				}
			}
		}
	}
	
	// Returns the contents of the image component laid on the object specified by objectID
	public Bitmap getImage(int objectID) {
		if (TVLog.logLevel >= 2) TVLog.i("ELDesign/getImage", "Starting");
		XMLDesignObject obj = getObjectByID(objectID);
		View v = obj.view;
		if (v instanceof ImageView) {
			ImageView iv = (ImageView) v;
			BitmapDrawable drawable = (BitmapDrawable) iv.getDrawable();
			if (drawable != null) {
				Bitmap bmp = drawable.getBitmap();
				if (bmp != null) {
					// A zero-sized bitmap is reported as null, the same as having no image.
					if (bmp.getWidth() > 0 && bmp.getHeight() > 0) {
						return bmp;	
					}
				}
			}
		}
		return null;
	}

	// Updates the content of objects
	public void updateObject(final int objectID) {
		final XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			if (obj.typeObjet == 6) { // it's a container
				XMLDesignText objg = (XMLDesignText)obj.objg; 
				if (objg.cont_Design == null || objg.cont_Design.bdd == null) {
					if (obj.contentUpdater != null) {
						new Thread(new Runnable() {
							public void run() {
								obj.contentUpdater.updateContent();									
							}
						}).start();
					}
					else if (TVLog.logLevel >= 2) TVLog.i("ELDesign/updateObject", "object is not a container or doesn't have a BDD and has no content updater");								
				} else { // rebuild all pages
					final XMLDesignText objgf = objg;
					new Thread(new Runnable() {
						public void run() {
							if (TVLog.logLevel >= 2) TVLog.i("ELDesign/updateObject", "Reloading container " + objectID);
							// The force flag is set only for this rebuild and then restored, so
							// the container's own setting survives.
							boolean oldRebuild = objgf.cont_forceRebuild;
							objgf.cont_forceRebuild = true;
							rebuildContainerPages(objgf, objgf.cont_Design.bdd, objgf.cont_h - 1);
							objgf.cont_forceRebuild = oldRebuild;
							// Restarts playback after the rebuild so the refreshed pages are
							// shown.
							objgf.cont_Design.player.playNextPage(-1, false);
						}
					}).start();	
				}
			}
			
			if (obj.contentUpdater != null) {
				new Thread(new Runnable() {
					public void run() {
						obj.contentUpdater.updateContent();									
					}
				}).start();
			}
		}
	}

	// Resets the contents of the object
	public void resetObject(final int objectID) {
		final XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null && obj.contentUpdater != null) {
			// Reset runs on a background thread, so this returns before the content is actually
			// cleared.
			new Thread(new Runnable() {
				public void run() {
					obj.contentUpdater.resetContent();									
				}
			}).start();
		}
	}
	
	// Sends an object to the printing queue
	public void printObject(final int objectID) {
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			View v = obj.view;
			if (v instanceof DesignPDFViewInteractive) {
				DesignPDFViewInteractive pdf = (DesignPDFViewInteractive) v;
				pdf.print();
			}
		}
	}

	// Sends an object to the USB port to be printed
	public void printObjectToUSB(final int objectID) {
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			View v = obj.view;
			Bitmap bmp = null;
			v.setDrawingCacheEnabled(true);
			try {
				bmp = v.getDrawingCache();
				if (bmp != null) {
					// The drawing cache is copied because destroyDrawingCache below releases the
					// cached bitmap.
					bmp = Bitmap.createBitmap(bmp);
				}			
			} catch (Exception ex2) { }
			v.setDrawingCacheEnabled(false);
			v.destroyDrawingCache();
			if (bmp != null) {
				
				// bounds holds left, top, right and bottom, with right and bottom exclusive. For
				// example, {10, 20, 110, 70} crops to 100 by 50.
				int[] bounds = findBitmapBoundaries(bmp);
				Bitmap graph2 = Bitmap.createBitmap(bmp, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
				bmp.recycle();
				Bitmap bmpPrint = Bitmap.createBitmap(bounds[2] - bounds[0], bounds[3] - bounds[1], Bitmap.Config.ARGB_8888);
				// Transparent pixels of the crop end up white on the printed bitmap instead of
				// staying transparent.
				bmpPrint.eraseColor(Color.WHITE);
				Canvas canvas = new Canvas(bmpPrint);
				canvas.drawBitmap(graph2, 0, 0, null);  // draw the cropped bitmap on a white background
				graph2.recycle(); 
				
				NPIPrinters.printBitmap(TVPrefs.mainActivity, bmpPrint);
			}
		}
	}
	
	// Sets the image of the object starting from another, bitmapped object
	public void transferImage(final int objectIDsrc, final int objectIDdst) {
		XMLDesignObject objsrc = getObjectByID(objectIDsrc);
		XMLDesignObject objdst = getObjectByID(objectIDdst);
		if (objsrc != null && objdst != null) {
			if (objdst.typeObjet == 2) { // objdst is an image
				View vsrc = objsrc.view;
				View vdst = objdst.view;
				if (vsrc != null && vdst instanceof ImageView) {
					Bitmap bmp = null;
					vsrc.setDrawingCacheEnabled(true);
					try {
						bmp = vsrc.getDrawingCache();
						if (bmp != null) {
							// The copy has to be taken before the cache is disabled and destroyed,
							// or the destination would hold a released bitmap.
							bmp = Bitmap.createBitmap(bmp);
						}			
					} catch (Exception ex2) { }
					vsrc.setDrawingCacheEnabled(false);
					vsrc.destroyDrawingCache();
					if (bmp != null) {
						((ImageView)vdst).setImageBitmap(bmp);
					}
				}
			}
		}
	}

	public void printContainerObject(final int objectID, final int pageContainerID) {
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null && obj.typeObjet == 6) {
			XMLDesignText objg = (XMLDesignText) obj.objg;
			if (objg.cont_Design != null) {
				// The child is searched only in page 0 of the container's design, using the same
				// three-step ID lookup.
				XMLDesignObject childObj = getObjectByID(objg.cont_Design, 0, pageContainerID);
				if (childObj != null) {
					View v = childObj.view;
					if (v instanceof DesignPDFViewInteractive) {
						DesignPDFViewInteractive pdf = (DesignPDFViewInteractive) v;
						pdf.print();
					}
				}
			}
		} else {
			// Warns only when the object is missing or is not a container. A container without a
			// design, a missing child or a non-PDF child is skipped silently.
			TVLog.w("ELDesign/printContainerObject", "Container not found");
		}
	}
	
	// Shows the checked or unchecked image of a checkbox image object
	public void checkObject(final XMLDesignObject childObj, boolean check) {
		if (childObj.typeObjet == 2) {
			XMLDesignImage objg2 = (XMLDesignImage) childObj.objg;
			objg2.checked = check;
			final ImageView oView = (ImageView) childObj.view;
			if (oView != null) {
				if (objg2.getParameter("CHECKBOX").equals("true")) {
					int P = objg2.getIntParameter("BUILD_PAGE", 0);
					// BUILDPAGE is consulted whenever BUILD_PAGE is 0, including when BUILD_PAGE
					// is explicitly set to 0.
					if (P == 0) 
						P = objg2.getIntParameter("BUILDPAGE", 0);
					if (P >= 0) {
						int O = -1;
						if (objg2.checked) 
							O = objg2.getIntParameter("CHECKED", -1);
						else 
							O = objg2.getIntParameter("UNCHECKED", -1);
						// CHECKED and UNCHECKED give an object index on build page P of the main
						// design. A value of -1 or a missing value leaves the image unchanged,
						// although the checked flag was already updated.
						if (O >= 0) {
							String file = xmlDesign.getObjectFileName(P, O);
							if (!file.isEmpty()) {
								final Bitmap bmp = TVUtils.loadBitmap(file);
								if (bmp != null) {
									// Posted rather than run directly, so the call can come from a
									// script thread. The image changes after this method returns.
									oView.post(new Runnable() {
										public void run() {
											oView.setImageBitmap(bmp);
										}
									});
								}
							}
						}
					}
				}			
			}
		}
	}
	
	// Gives the focus to the container element whose BDD field matches the selector
	public void selectContainerElement(final int objectID, String selector) {
		if (TVLog.logLevel >= 2) TVLog.i("ELDesign/selectContainerElement", selector + " on " + objectID);
		int testPage = xmlDesign.playedPage;
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null && obj.typeObjet == 6) {
			XMLDesignText objg = (XMLDesignText) obj.objg;
			if (objg.cont_Design != null && objg.cont_Design.bdd != null) {
				// The selector must be "field=value". "name=Bob" is accepted, while "name=" and
				// "a=b=c" both fail the length check, so a value cannot contain "=".
				String[] sels = selector.split("=");
				if (sels.length == 2) { // selector is only composed of 2 values separated by an equal sign
					if (TVLog.logLevel >= 2) TVLog.i("ELDesign/selectContainerElement", "Selector: " + sels[0] +" = "+sels[1]);					
					// for all object pages
					for (int i = 0; i < objg.cont_Design.pages.size(); i ++) {
						XMLDesignPage P = objg.cont_Design.pages.get(i);
						// for each object page
						for (int j = 0; j < P.objets.size(); j ++) {
							XMLDesignObject childObj = P.objets.get(j);
							final View view = childObj.view;
							if (view != null) {
								XMLDesignObjectG objg2 = childObj.objg;
								if (!objg2.BBActiveKey.isEmpty()) {
									if (TVLog.logLevel >= 2) TVLog.i("ELDesign/selectContainerElement", "Found active key: "+objg2.BBActiveKey);
									int activeKeyIndex = -1;
									try {
										// BBActiveKey is used as the record index into the
										// container's database, and the named field of that record
										// is compared with the value.
										activeKeyIndex = Integer.parseInt(objg2.BBActiveKey);
									} catch (Exception ex) {
										TVLog.w("ELDesign/selectContainerElement", "Error converting string \""+objg2.BBActiveKey+"\": " + ex.toString());
									}
									if (activeKeyIndex >= 0) {
										if (TVLog.logLevel >= 2) TVLog.i("ELDesign/selectContainerElement", "Index is " + activeKeyIndex);
										String fieldContent = objg.cont_Design.bdd.getValue(activeKeyIndex, sels[0]);
										if (fieldContent != null) {
											if (TVLog.logLevel >= 2) TVLog.i("ELDesign/selectContainerElement", sels[1] + " <=> " + fieldContent);
											if (fieldContent.equals(sels[1])) {
												if (TVLog.logLevel >= 2) {
													TVLog.i("ELDesign/selectContainerElement", "Sending focus request for object " + j + " record " + activeKeyIndex);
												}
												// Every matching child is marked and asked for
												// focus, not just the first one.
												objg.cont_Design.setLastSelectableObject(childObj);
												final View view2 = view;
												view2.post(new Runnable() {
													public void run() {
														view2.requestFocus();														
													}
												});
											}
										}
										else
											TVLog.w("ELDesign/selectContainerElement", "Can't get BDD field " + sels[0] + " at index " + activeKeyIndex);
												
									} else TVLog.w("ELDesign/selectContainerElement", "The index is negative");
								}
							}
						}
					}					
					
				} else TVLog.w("ELDesign/selectContainerElement", "Invalid selector");
			} else TVLog.w("ELDesign/selectContainerElement", "Object is not a container");
		} else TVLog.w("ELDesign/selectContainerElement", "Object is not a text");
	}

	private XMLDesign getContainer(int objectID) {
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null && obj.typeObjet == 6) {
			XMLDesignText objg = (XMLDesignText) obj.objg;
			// Only containers backed by a database count. Other containers fall through to the
			// playlist branch of playContainerPage and to the non-container paths below.
			if (objg.cont_Design != null && objg.cont_Design.bdd != null) {
				return objg.cont_Design;
			}
		}
		return null;
	}

	public void playContainerPage(int objectID, final int pageNum) {
		final XMLDesign cont = getContainer(objectID);
		if (cont != null) {
			if (pageNum < cont.pages.size()) {
				if (cont.player != null) {
					if (TVLog.logLevel >= 2)
						TVLog.i("ELDesign/playContainerPage", "Playing container " + objectID + " page " + pageNum + " - Current : " + cont.playedPage);
					// Playback starts on a background thread, so this returns before the page
					// changes.
					new Thread(new Runnable() {
						public void run() {
							cont.player.playNextPage(pageNum);
						}
					}).start();
				} else TVLog.w("ELDesign/playContainerPage", "No player for this design");
			} else TVLog.w("ELDesign/playContainerPage", "Failed");
		} else {
			// If the object is not a database container, a playlist view is played instead. Any
			// other object is ignored.
			XMLDesignObject obj = getObjectByID(objectID);
			if (obj != null) {
				View view = obj.view;
			    if (view instanceof DesignPlayListView) {
			    	if (TVLog.logLevel >= 2) {
						TVLog.i("ELDesign/playContainerPage", "Playlist View");
					}
					DesignPlayListView dpv = (DesignPlayListView)view;
					dpv.playElement(pageNum);
		    		return;
				}
			}
		}
	}
	
	/** Returns the total number of pages */
	public int getObjectPages(int objectID) { 
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			// View : PDF
			View view = obj.view;
		    // Checked in order: a PDF view, then a playlist, then a container with more than one
		    // page, then the first PDF on a single-page container.
		    if (view instanceof DesignPDFView) {
		    	if (TVLog.logLevel >= 2) {
					TVLog.i("ELDesign/playNextContainerPage", "PDF View");
				}
				DesignPDFView dpdf = (DesignPDFView)view;
		    	return dpdf.getNumPages();
			} else if(view instanceof DesignPlayListView){
				DesignPlayListView dplv = (DesignPlayListView)view;
				return dplv.getSize();
			} else {         
				// Container
				XMLDesign D = getContainer(objectID);
		        if (D != null) {
		        	if (D.pages.size() > 1) {
		        		return D.pages.size();
		        	} else {
		        		if (TVLog.logLevel >= 2) {
							TVLog.i("ELDesign/playNextContainerPage", "Container with one page");
						}
						// find PDF in pages, take first found
		        		XMLDesignPage P = D.pages.get(0);
		        		for (int i = 0; i < P.objets.size(); i ++) {
		        			XMLDesignObject O = P.objets.get(i);
		        			view = O.view;
			    	        if (view instanceof DesignPDFView) {
			    	        	if (TVLog.logLevel >= 2) {
									TVLog.i("ELDesign/playNextContainerPage", "PDF in Container");
								}
								DesignPDFView dpdf = (DesignPDFView)view;
						    	return dpdf.getNumPages();
			    			}		        			
		        		}
		        	}
		        }
			}
		} else if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/playNextContainerPage", "Object " + objectID + " not found");
		}
		// Returns 1 when nothing applies, including an unknown ID, so callers always get a page
		// count of at least one.
		return 1;
	}

	/** Returns the actual played page */
	public int getActualObjectPage(int objectID){
		XMLDesignObject obj = getObjectByID(objectID);
		if (obj != null) {
			// View : PDF
			View view = obj.view;
		    if (view instanceof DesignPDFView) {
		    	if (TVLog.logLevel >= 2) {
					TVLog.i("ELDesign/playNextContainerPage", "PDF View");
				}
				DesignPDFView dpdf = (DesignPDFView)view;
		    	return dpdf.getActualPage();
			} else if(view instanceof DesignPlayListView){
				DesignPlayListView dplv = (DesignPlayListView)view;
				return dplv.getActualElement();
			}else {         
				// Container
				XMLDesign D = getContainer(objectID);
		        if (D != null) {
		        	// Mirrors the order used in getObjectPages so the page number and page count
		        	// come from the same source.
		        	if (D.pages.size() > 1) { 
		        		return D.getCurrentPage();
		        	} else {
		        		if (TVLog.logLevel >= 2) {
							TVLog.i("ELDesign/playNextContainerPage", "Container with one page");
						}
						// find PDF in pages, take first found
		        		XMLDesignPage P = D.pages.get(0);
		        		for (int i = 0; i < P.objets.size(); i ++) {
		        			XMLDesignObject O = P.objets.get(i);
		        			view = O.view;
			    	        if (view instanceof DesignPDFView) {
			    	        	if (TVLog.logLevel >= 2) {
									TVLog.i("ELDesign/playNextContainerPage", "PDF in Container");
								}
								DesignPDFView dpdf = (DesignPDFView)view;
						    	return dpdf.getActualPage();
			    			}		        			
		        		}
		        	}
		        }
			}
		} else if (TVLog.logLevel >= 2) {
			TVLog.i("ELDesign/playNextContainerPage", "Object " + objectID + " not found");
		}
		// Falls back to 1, matching the default page count of getObjectPages.
		return 1;	
	}
}
