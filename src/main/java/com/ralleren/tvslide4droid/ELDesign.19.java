package com.ralleren.tvslide4droid;

import android.content.Context;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ELDesign extends ELBase {
	
	private static final String TAG = "ELDesign";
	
	ELDesign.XMLDesign xmlDesign = null;
	
	final TVScriptEngine scriptEngine = new TVScriptEngine(this);
	
	public class XMLBDD {
		public String Core = "";
		public String decodedCore = "";
		public XMLDesignBDD xmlDesignBDD = new XMLDesignBDD();
	}
	
	public class DesignPlayer {
		
		private String TAG = "DesignPlayer";
		private XMLDesign design = null;
		private TVContainerView containerView = null;
		private TVDesignView designView = null;
		private boolean playing = false;
		private boolean eventLoopRunning = false;
		private String designID = null;
		private boolean oldInteractivity = true;
		
		class myPageTimerTask extends TimerTask {
			@Override
			public void run() {
				// Runs on the Timer's thread. The synchronized playNextPage serialises it with
				// other callers.
				if (TVLog.logLevel >= 2) TVLog.i(TAG, getDesignID()+" timer is calling playNextPage");
				playNextPage();
				
			}
			
		}
		
		/**
		 * Tells the playlist that the page has ended.
		 */
		class myExitTimerTask extends TimerTask {
			@Override
			public void run() {
				if (TVLog.logLevel >=2 ) TVLog.i(TAG, "Design "+getDesignID()+" calling playlist pageEnd");
				playList.pageEndCallback();
			}
			
		}
		
		
		public void stop() {
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "stopping "+ELDesign.this.name+" "+(design.isMaster?"MASTER":"CONTAINER"));
			
			// Clearing playing first makes startEventLoop and both timers refuse new work.
			playing = false;
			
			stopEventLoop();
			
			// Reset only after stopEventLoop, which still needs lastPlayedPage to find the objects
			// to free. With -1, the next sequential play starts at page 0.
			design.lastPlayedPage = -1;
			
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "stopped "+ELDesign.this.name+" "+(!design.isMaster?"CONTAINER":"MASTER"));
		}
		
		
		/**
		 * Stops playback, then releases all page and object views.
		 * 
		 */
		public void free() {
			
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "freeing "+ELDesign.this.name+" "+(design.isMaster?"MASTER":"CONTAINER"));
			
			// Stop first so no loop thread is still using the views released below.
			stop();
			
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "Releasing views design "+ELDesign.this.name+" "+(design.isMaster?"MASTER":"CONTAINER"));
			
			for (int i=0; i<design.pages.size(); i++) {
				//remove page views and its children
				design.pages.get(i).view = null;
				for (int j=0; j<design.pages.get(i).objets.size(); j++) {
					XMLDesignObject obj = design.pages.get(i).objets.get(j);
					freeObject(designView, obj, false);
					obj.view = null;
				}
			}
			
			designView = null;
			
			if (TVLog.logLevel>=2) TVLog.i(TAG, "freed "+ELDesign.this.name+" "+(!design.isMaster ? "CONTAINER": "MASTER"));
			
		}
		
		
		
		
		/*
		 * Runs eventLoop directly on the calling thread.
		 */
		private void buildPage(int numPage, Context pContext, TVDesignView dView) {
		    // Runs on the caller's thread, with true as the last argument.
		    eventLoop(containerView, design, numPage, pContext, dView, true);
		}
		
		private void startEventLoop(final int numPage, final Context pContext, final TVDesignView dView) {
		    
			if (!playing) {
				return;
			}
			
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "Starting event loop "+name+" "+(design.isMaster?"MASTER":"CONTAINER"));
			
			// onPageStart runs only for a valid index. A container also notifies the current page
			// of the enclosing design with its source id and page number.
			if (numPage >= 0  && numPage < design.pages.size()) {
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "Calling onPageStart for design page "+numPage);
				scriptEngine.executeImmediate(design.pages.get(numPage).BBParamD, "onPageStart("+numPage+")");
				if (!design.isMaster && design.containerSrc != null) {
					if (TVLog.logLevel >= 2) TVLog.i(TAG, "onContainerPageStart for "+containerView.getContentDescription());
					int containerNumPage = xmlDesign.getCurrentPage();
					if (containerNumPage >= 0) {
						XMLDesignPage containerPage = xmlDesign.pages.get(containerNumPage);
						if (containerPage != null) {
							scriptEngine.executeImmediate(containerPage.BBParamD, "onContainerPageStart("+design.containerSrc.id+","+numPage+")");
						}
					}
				}
			}
			
			// The master parses its dynamic containers before the loop thread starts.
			if (design.isMaster) {
				parseDynamicContainers(numPage);
			}
			
			Runnable r = new Runnable() {
			    public void run() {
			        eventLoop(containerView, design, numPage, pContext, dView, false);
			    }
			};
			
			// Clear the flag before starting the thread so the wait below cannot see a leftover
			// true from the previous page.
			design.firstPageReady = false;
			design.eventLoopThread = new Thread(r);
			
			design.eventLoopThread.setName("Design "+name+" "+(!design.isMaster ? "CONTAINER": "MASTER")+" eventLoop "+TVUtils.getUniqueString());
			design.eventLoopThread.start();

			// Block until the new loop thread reports its first page ready, checking every 10 ms.
			// If the thread dies before that, stop waiting so the caller cannot hang forever.
			while (!design.firstPageReady) {
				if (design.eventLoopThread.isAlive()) {
					try {
						Thread.sleep(10);
					} catch (Throwable t) {
						
					}
				} else {
					break;
				}
			}
			
			if (TVLog.logLevel >= 2) TVLog.i(TAG, name+" event loop started");
		}
		
		private void stopEventLoop() {
			if (TVLog.logLevel >= 2) TVLog.i("ELDesign/stopEventLoop", "Stopping event loop "+ELDesign.this.name+" "+(design.isMaster?"MASTER":"CONTAINER"));
			if (design.pageTimer != null) {
				design.pageTimer.cancel();
			}
			
			if (design.exitTimer != null) {
				design.exitTimer.cancel();
			}
			
			if (design.eventLoopThread != null) {
				eventLoopRunning=false;
				long startTime = System.currentTimeMillis();
				// Interrupt the loop thread again every millisecond until it terminates. After
				// 10000 ms, give up with a warning and carry on with cleanup.
				while (design.eventLoopThread.getState() != Thread.State.TERMINATED) {
					design.eventLoopThread.interrupt();
					if (System.currentTimeMillis() - startTime > 10000) {
						TVLog.w("ELDesign/stopEventLoop", "Stuck for over 10s waiting for eventLoop to stop, breaking !");
						break;
					}
					try {
						Thread.sleep(1);
					} catch (Exception e) {

					}
				}
				if (TVLog.logLevel >= 2) TVLog.i("ELDesign/stopEventLoop",ELDesign.this.name+" "+(!design.isMaster?"CONTAINER":"MASTER")+" event loop stopped");
			}
			
			if (TVLog.logLevel >= 2) TVLog.i("ELDesign/stopEventLoop", "Event loop is stopped");
			
			// Runs only after the loop thread is gone. The master's onPageEnded script runs on the
			// UI thread and this thread waits for it. Then the last page's objects are freed. Any
			// exception is logged and not rethrown.
			if (design.lastPlayedPage >= 0 && design.lastPlayedPage < design.pages.size()) {
				try {
					final XMLDesignPage page = design.pages.get(design.lastPlayedPage);
					
					if (design.isMaster) {
						new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
							@Override
							public void onRunOnUIThread() {
								scriptEngine.execute(page.BBParamD, "onPageEnded");
							}
						}).startOnUiAndWait();
					}
					
					//remove page views and its children
					for (int j=0; j<page.objets.size(); j++) {
						XMLDesignObject obj = page.objets.get(j);
						freeObject(designView, obj, true);
					}
				} catch(Exception e) {
					TVLog.w("ELDesign/stopEventLoop", "Free objects: "+e.toString());
				}
				
			}
			if (TVLog.logLevel >= 2) TVLog.i("ELDesign/stopEventLoop", "All done");
		}
		
		/**
		 * Any existing page timer is always cancelled. A fresh Timer is created for each schedule
		 * because a cancelled java.util.Timer cannot be reused.
		 */
		public void setPageTimer(long duration) {
			if (design.pageTimer != null) {
				design.pageTimer.cancel();
			}
			if (playing && duration > 0) {
				if (TVLog.logLevel >= 2) TVLog.i(TAG, "Timer for "+this.getDesignID()+": "+duration);
				design.pageTimer = new Timer(this.getDesignID()+ " Page Timer "+System.currentTimeMillis());
				try {
					design.pageTimer.schedule(new myPageTimerTask(), duration);
				} catch (Exception e) {
					//possible cancelling exception
				}
			}
		}
		
		/**
		 * Unlike the page timer, an existing exit timer is cancelled only while playing.
		 */
		public void setExitTimer(long duration) {
			if (playing) {
				if(design.exitTimer != null) {
					design.exitTimer.cancel();
				}
				if (duration > 0) {
					if (TVLog.logLevel >= 2) TVLog.i(TAG, "Exit Timer for "+name+": "+duration);
					design.exitTimer = new Timer(name + " Exit Timer "+System.currentTimeMillis());
					design.exitTimer.schedule(new myExitTimerTask(), duration);
				}
			}
		}
		
		private String getDesignID() {
			// The id is built once, from the first non-null design, and cached after that.
			if (designID == null && design != null) {
				if (design.containerSrc != null) {
					designID = "CONTAINER of "+name+" - "+design.containerSrc.cleanText;
				} else {
					designID = "MASTER: "+name;
				}
			}
			return designID;
		}
		
		private String getDesignName() {
			if (design != null) {
				String designName = TVUtils.getFileName(getFileName());
				if (design.containerSrc != null) {
					return "(C"+design.containerSrc.cont_numRecordSet+")"+designName+"/"+design.containerSrc.cleanText;
				} else {
					return "(M)"+designName;
				}
			}
			return "";
		}
		
		private void resetPage() {
			design.currentPage = 0;
			design.lastPlayedPage = -1;
		}
		
		public void disableInteractivity() {
			if (designView != null) {
				// Each call saves the current state before changing it. restoreInteractivity
				// therefore returns to the state before the most recent disable or enable. Two
				// disables in a row save false.
				oldInteractivity = designView.interactive;
				designView.setInteractive(false);
			}
		}
		
		public void enableInteractivity() {
			if (designView != null) {
				oldInteractivity = designView.interactive;
				designView.setInteractive(true);
			}
		}
		
		public void restoreInteractivity() {
			if (designView != null) {
				designView.setInteractive(oldInteractivity);
			}
		}
		
		public void setAllowMultiple(boolean allowMultiple) {
			if (designView != null) {
				designView.setAllowMultiple(allowMultiple);
			}
		}
		
		private void playNextPage() {
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "playNextPage for "+getDesignID());
			playNextPage(-1);
		}
		
		private void playNextPage(int numPage) {
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "playNextPage "+"("+numPage+") for "+getDesignID());
			playNextPage(numPage, false);
		}
		
		private void playNextPage(int numPage, boolean haveNewData) {
			if (TVLog.logLevel >= 2) TVLog.i(TAG, "playNextPage "+"("+numPage+", "+haveNewData+") for "+getDesignID());
			playNextPage(numPage, haveNewData, false);
		}
		
		/**
		 * Plays the given page, or the next (or previous) playable page when numPage is negative.
		 * 
		 */
		private synchronized void playNextPage(int _numPage, boolean haveNewData, boolean previous) {
		
			if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "playNextPage "+"("+_numPage+", "+haveNewData+", "+previous+") for "+getDesignID());
			
			// The timer is cancelled before the playing check, so a stopped player never keeps a
			// pending page change.
			if (design.pageTimer != null) {
				design.pageTimer.cancel();
			}
			
			if (!playing) {
				if (TVLog.logLevel >=2) TVLog.i("ELDesign/playNextPage", "Not playing, stopping");
				return;
			}
			
			if (design != null) {
				disableInteractivity();
				if (haveNewData) {
					if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "Updating BDD for "+getDesignID());
					//mise a jour du compteur de delay
					ArrayList<XMLBDD> bdt = xmlDesign.xmlBDD;
					for(int i = 0;i<bdt.size();i++)
						xmlDesign.xmlBDD.get(i).xmlDesignBDD.delayCounter.resetCounter();
				}
				
				stopEventLoop();
				
				// With no pages: mark the container finished, clear its view on the UI thread,
				// drop the script progress dialog and restore input.
				if (design.pages.size() == 0) {
					if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "Design "+getDesignID()+" has no pages");
					if (design.containerSrc != null && !design.containerSrc.finished) {
						design.containerSrc.finished = true;
					}
					if (!design.isMaster) {
						if (containerView != null) {
							containerView.post(new Runnable() {
								@Override
								public void run() {
									containerView.removeAllViews();
								}
							});
						}
					}
					TVUtils.removeProgressDialog("SCRIPT");
					enableInteractivity();
					return;
				}
				
				if (design.pageManager == null) {
					if (_numPage < 0) {
						// Without a page manager, a negative request means "next". It is taken
						// from the last page's 1-based tempsDepasse, so a value of 3 selects index
						// 2. A value of 0 gives -1, which falls through to sequential order.
						if (design.lastPlayedPage >= 0 && design.lastPlayedPage < design.pages.size()) {
							//tempsDepasse holds a 1-based page number
							_numPage = design.pages.get(design.lastPlayedPage).tempsDepasse - 1;
						}
					}
				}
				
				// An index past the last page returns without playing anything. The previous loop
				// has already been stopped above.
				if (_numPage >= 0) {
					if (_numPage < design.pages.size()) { // if out of bound we just leave
					    
						if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "Playing specific page "+_numPage+ " of "+getDesignID());
						
						// Keep track of history:
                        design.parentPage = design.currentPage;
                        design.previousPage = design.currentPage;
						
						// update pages' indices
						design.currentPage = _numPage;
						design.playedPage = design.currentPage;
						
						final TVDesignView view = new TVDesignView(TVUtils.getMainContext(), false, false, (design.isMaster?"MASTER":"CONTAINER")+" design page "+_numPage+" (default)");
						startEventLoop(_numPage, TVUtils.getMainContext(), view);
						
						//timer to launch the next page
						setPageDuration(design, _numPage);
						// myTempsf is in seconds, so 5 becomes 5000 ms. A value of 0 schedules no
						// timer, so the page stays. For a container it also marks the source
						// finished.
						setPageTimer(design.pages.get(_numPage).myTempsf*1000);
						if (design.containerSrc != null && design.pages.get(_numPage).myTempsf == 0) {
							design.containerSrc.finished = true;
						}
						design.lastPlayedPage = design.currentPage;
					}
					return;
				} else {
		
					design.previousPage = -1;
					design.parentPage = -1;
					if (design.pageManager == null) {
						if (previous) {
							// Previous and next are counted from lastPlayedPage and wrap around.
							// After a stop, lastPlayedPage is -1, so next gives page 0 and
							// previous gives -2, which wraps to the last page.
							design.currentPage = design.lastPlayedPage - 1;
							//display last page if current < first
							if (design.currentPage < 0) {
								design.currentPage = design.pages.size() - 1;
							}
						} else {
							design.currentPage = design.lastPlayedPage + 1;
							//display first page if current > last
							if (design.currentPage >= design.pages.size()) {
								design.currentPage = 0;
							}
						}
					}
					
					boolean pageStartedOk = false;
					
					// Try pages in order until one starts. Each wrap past either end sets looped,
					// and that is handled at the top of the next pass.
					while (!pageStartedOk) {
					    
						if (design.looped) {
							design.looped = false;
							// A master that has looped hands control back to the playlist and
							// stops here. The callback runs on its own thread, so this method
							// returns without waiting for it.
							if (design.isMaster) {
								if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "Design "+getDesignID()+" has looped and is master");
								if (playList != null) {
									Runnable r = new Runnable() {
									    public void run() {
									        playList.pageEndCallback();
									    }
									};
									new Thread(r).start();
								} else {
									if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "but playList is null...");
								}
								return;
							} else {
								if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "Design "+getDesignID()+" has looped and is container");
								// A container that has looped marks its source finished. If the
								// hosting page has zero length, it stops here. Otherwise it
								// refreshes its record set and rebuilds its pages before
								// continuing.
								if (!design.containerSrc.finished) {
									design.containerSrc.finished = true;
									if (design.pageSrc != null) {
										if (design.pageSrc.myTempsf == 0) {
											if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "The page has a length of zero, not looping the container");
											return;
										} else {
											if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "The page has a length of "+design.pageSrc.myTempsf+", looping the container");
										}
									}
								}
								if (design.bdd != null && design.containerSrc != null) {
									design.bdd.update(design.containerSrc.cont_numRecordSet);
									rebuildContainerPages(design.containerSrc, design.bdd, design.containerSrc.cont_h - 1);
								}
							}
						}
					
						if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", getDesignID()+": checking page "+design.currentPage+" of "+design.pages.size());
						
						// A page is eligible when bit 0 of visible is clear. Non-master designs of
						// designType 1 are always eligible.
						if ((design.currentPage < design.pages.size() && (design.pages.get(design.currentPage).visible & 1) == 0) || ((xmlDesign.designType == 1) && !design.isMaster)) {
							final XMLDesignPage p = design.pages.get(design.currentPage);
							
							String jsRet = scriptEngine.executeImmediate(p.BBParamD, "shouldPlayPage()");
							// The page plays only if shouldPlayPage() does not return "false" and
							// checkCondJ accepts its date and hour window.
							if (!jsRet.equals("false") && checkCondJ(p.condJ, p.dateDebut, p.dateFin, p.heurejDebut, p.heurejFin)) {
								
								if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", getDesignID()+" displaying page: "+design.currentPage);
								
								design.playedPage = design.currentPage;
								
								if (design.pageManager != null) {
									//if playing a page manager, load all variables for this new page
									design.pageManager.setAllVars();
								}
								
								final TVDesignView view = new TVDesignView(TVUtils.getMainContext(), false, false, (design.isMaster?"MASTER":"CONTAINER")+" design page "+design.currentPage);
								if (design.containerSrc != null) {
									String param = design.containerSrc.getParameter("SCROLLABLE");
									// These parameters are matched to "true" ignoring case.
									if (param.toLowerCase().equals("true")) {
										view.setScrollable(true);
									}
									param = design.containerSrc.getParameter("AUTOSCROLL");
									if (param.toLowerCase().equals("true")) {
										view.setAutoScroll(true);
									}
									param = design.containerSrc.getParameter("SCALABLE");
									if (param.toLowerCase().equals("true")) {
										view.setScalable(true);
									}
								}
								startEventLoop(design.currentPage, TVUtils.getMainContext(), view);
								
								//timer to launch the next page
								
								if (design.pageManager != null && design.pageManager.getPageTimeOut() >= 0) {
									setExitTimer(design.pageManager.getPageTimeOut());
								} else {
									setPageDuration(design, design.currentPage);
									setPageTimer((long)(p.myTempsf) * 1000);
								}
								
								design.lastPlayedPage = design.currentPage;
								
								TVUtils.collectGarbage();
								
								pageStartedOk = true;
							} else {
								if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", getDesignID()+" skipping page "+design.currentPage+" because of conditions");
							}
						} else {
							if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", getDesignID()+" skipping invisible page "+design.currentPage);
						}
						
						if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "page started, incrementing and leaving");
								
						if (design.pageManager == null) {
							if (!previous) {
								design.currentPage++;
								if (design.currentPage >= design.pages.size()) {
									design.currentPage = 0;
									design.looped = true;
								}
							} else {
								design.currentPage--;
								if (design.currentPage < 0) {
									design.currentPage = design.pages.size() - 1;
									design.looped = true;
								}
							}
						} else {
							// With a page manager, both the next index and the looped flag come
							// from the manager.
							design.currentPage = design.pageManager.getNextPage();
							design.looped = design.pageManager.hasLooped();
						}
					}
					if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "playNextPage for "+name+" "+(design.isMaster?"MASTER":"CONTAINER")+" ending, next page: "+design.currentPage);			
				}
			} else {
				TVLog.e("ELDesign/playNextPage", "playNextPage: Design is null!");
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					
				}
				if (playList != null) {
					Runnable r = new Runnable() {
					    public void run() {
					        playList.pageEndCallback();
					    }
					};
					new Thread(r).start();
				} else {
					TVLog.e("ELDesign/playNextPage", "playNextElement: PlayList is also null...");
				}
			}
			if (TVLog.logLevel >= 2) TVLog.i("ELDesign/playNextPage", "playNextPage for "+getDesignID()+" ended.");
		}
		
	}
}
