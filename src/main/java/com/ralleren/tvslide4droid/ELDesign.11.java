package com.ralleren.tvslide4droid;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;

public class ELDesign extends ELBase {
	XMLDesign xmlDesign = null;
	private boolean mediaIsReady = false;
	final TVScriptEngine scriptEngine = new TVScriptEngine(this);
	TVStringParserParams parserParams = new TVStringParserParams();
	public boolean bookingPlayNext = true;

	public static class XMLDesignContDef {
	}

	public void playNextContainerPage(int idObjet) {
		XMLDesignObject o = getObjectByID(idObjet);
		if (o != null) {
			if (o.view instanceof DesignPDFView) {
				if (TVLog.logLevel >= 2)
					TVLog.i("ELDesign/playNextContainerPage", "PDF View");
				((DesignPDFView)o.view).showNextPage();
			} else if (o.view instanceof DesignPlayListView) {
				if (TVLog.logLevel >= 2)
					TVLog.i("ELDesign/playNextContainerPage", "Playlist View");
				((DesignPlayListView)o.view).playNextElement();
			} else {
				XMLDesign xmlCont = getContainer(idObjet);
				if (xmlCont != null) {
					int pagesCount = xmlCont.pages.size();
					if (pagesCount > 1) {
						int page = xmlCont.playedPage + 1;
						if (page >= pagesCount)
							page = 0;
						if (TVLog.logLevel >= 2)
							TVLog.i("ELDesign/playNextContainerPage", "Container");
						playContainerPage(idObjet, page);
					} else if (pagesCount == 1) {
						if (TVLog.logLevel >= 2)
							TVLog.i("ELDesign/playNextContainerPage", "Container with one page");
						/* If there is only one page, test if there is a PDF on it */
						XMLDesignPage page = xmlCont.pages.get(0);
						for (int j = 0; j < page.objets.size(); j++) {
							XMLDesignObject container_obj = page.objets.get(j);
							if (container_obj.view instanceof DesignPDFView) {
								if (TVLog.logLevel >= 2)
									TVLog.i("ELDesign/playNextContainerPage", "PDF in Container");
								((DesignPDFView)container_obj.view).showNextPage();
							}
						}
					}
				}
			}
		} else if (TVLog.logLevel >= 2)
			TVLog.i("ELDesign/playNextContainerPage", "Object " + idObjet + " not found");
	}

	public void playPreviousContainerPage(int idObjet) {
		XMLDesignObject o = getObjectByID(idObjet);
		if (o != null) {
			if (o.view instanceof DesignPDFView) {
				if (TVLog.logLevel >= 2)
					TVLog.i("ELDesign/playPreviousContainerPage", "PDF View");
				((DesignPDFView)o.view).showPreviousPage();
			} else if (o.view instanceof DesignPlayListView) {
				if (TVLog.logLevel >= 2)
					TVLog.i("ELDesign/playPreviousContainerPage", "Playlist View");
				((DesignPlayListView)o.view).playPreviousElement();
			} else {
				XMLDesign xmlCont = getContainer(idObjet);
				if (xmlCont != null) {
					int pagesCount = xmlCont.pages.size();
					if (pagesCount > 1) {
						int page = xmlCont.playedPage - 1;
						if (page < 0)
							page = pagesCount - 1;
						if (TVLog.logLevel >= 2)
							TVLog.i("ELDesign/playPreviousContainerPage", "Container with several pages");
						playContainerPage(idObjet, page);
					} else if (pagesCount == 1) {
						if (TVLog.logLevel >= 2)
							TVLog.i("ELDesign/playPreviousContainerPage", "Container with one page");
						/* If there is only one page, test if there is a PDF on it */
						XMLDesignPage page = xmlCont.pages.get(0);
						for (int j = 0; j < page.objets.size(); j++) {
							XMLDesignObject container_obj = page.objets.get(j);
							if (container_obj.view instanceof DesignPDFView) {
								if (TVLog.logLevel >= 2)
									TVLog.i("ELDesign/playPreviousContainerPage", "PDF in Container");
								((DesignPDFView)container_obj.view).showPreviousPage();
							}
						}
					}
				}
			}
		} else if (TVLog.logLevel >= 2)
			TVLog.i("ELDesign/playPreviousContainerPage", "Object " + idObjet + " not found");
	}

	public int getBookingRoomRecordset() {
		TVScriptEngine.RoomBookingInfo rb = scriptEngine.getRbInfo();
		if (rb != null) {
			return rb.roomRecordSet;
		}
		return -1;
	}

	public void updateRecordsets(int recordSetIndex) {
		if (TVLog.logLevel >= 2)
			TVLog.i("ELDesign/updateRecordsets", "Recordset number " + recordSetIndex);
		if (xmlDesign != null) {
			if (recordSetIndex >= 0 && recordSetIndex < xmlDesign.xmlBDD.size()) {
				XMLDesignBDD bdd = xmlDesign.xmlBDD.get(recordSetIndex).xmlDesignBDD;
				if (bdd != null) {
					String filename = TVStringParser.staticParseString(bdd.DonneesMDBFilename, 0, 0, 0, parserParams);
					if (filename != null) {
						int lastslash = filename.lastIndexOf("/");
						if (lastslash >= 0) {
							filename = filename.substring(lastslash);
							if (TVLog.logLevel >= 2)
								TVLog.i("ELDesign/updateRecordsets", "Filename: " + filename);
							boolean found = false;
							for (int i = 0; i < xmlDesign.xmlBDD.size(); i++) {
								bdd = xmlDesign.xmlBDD.get(i).xmlDesignBDD;
								String path = TVStringParser.staticParseString(bdd.DonneesMDBFilename, 0, 0, 0, parserParams);
								if (path != null && path.endsWith(filename)) {
									if (TVLog.logLevel >= 2)
										TVLog.i("ELDesign/updateRecordsets", "Updating recordset " + i);
									found = true;
									bdd.update(i, true);
								}
							}
							if (found && bookingPlayNext) {
								DesignPlayer player = xmlDesign.player;
								new Thread(new Runnable() {
									@Override
									public void run() {
										player.playNextPage(0, false);
									}
								}).start();
							}
						} else
							TVLog.w("ELDesign/updateRecordsets", "Couldn't find filename for: " + filename);
					} else
						TVLog.w("ELDesign/updateRecordsets", "xmlURL is null");
				} else
					TVLog.w("ELDesign/updateRecordsets", "bdd is null");
			} else
				TVLog.w("ELDesign/updateRecordsets", "Recorset number out of range: " + recordSetIndex + "/" + xmlDesign.xmlBDD.size());
		} else
			TVLog.w("ELDesign/updateRecordsets", "xmlDesign is null");
	}

	public void receiveKeyAction(int keyCode, KeyEvent event, String action, String parameters) {
		if (action != null) {
			if (TVLog.logLevel >= 2)
				TVLog.i("ELDesign/receiveKeyAction", "Received key action: " + action);
			String onKeyEventPage = getMainPageScript();
			String onKeyEvent = "onKeyEvent(\"" + action + "\",\"" + parameters + "\")";
			if (TVLog.logLevel >= 2)
				TVLog.i("ELDesign/receiveKeyAction", onKeyEvent);
			scriptEngine.execute(onKeyEventPage, onKeyEvent);
		}

		final TVGalleryView gallery = (TVGalleryView)TVUtils.getView(this.elementView, "TVGalleryView");
		if (gallery != null) {
			if (TVLog.logLevel >= 2)
				TVLog.i("ELDesign/receiveKeyAction", "Found gallery view");
			gallery.myKeyEvent(keyCode, event);
		}

		final TVEpgView epg = (TVEpgView)TVUtils.getView(this.elementView, "TVEpgView");
		if (epg != null) {
			if (TVLog.logLevel >= 2)
				TVLog.i("ELDesign/receiveKeyAction", "Found EPG view");
			TVPrefs.mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					epg.myKeyEvent(keyCode, event);
				}
			});
		}
	}

	public void setKeyboardCase(XMLDesign design, boolean uppercase) {

		if (design != null) {


			XMLDesignPage currentPage = null;

			int playedPage = design.playedPage;
			if ((playedPage < 0) && (design.defaultPage != null)) {


				currentPage = design.defaultPage;


			} else if ((playedPage >= 0) && (playedPage < design.pages.size())) {


				currentPage = design.pages.get(playedPage);


			}

			if (currentPage != null) {



				for (int j = 0; j < currentPage.objets.size(); j++) {



					final XMLDesignObject o = currentPage.objets.get(j);



					// Text objects only
					if (o.typeObjet == 6) {



						final XMLDesignText objg = (XMLDesignText) o.objg;
						String keyboardCase = objg.getParameter("KEYBOARD_CASE");
						if (keyboardCase.equals("true")) {



							objg.fontCase = uppercase ? 2 : 1;
							if ((objg.finalText != null) && (o.view instanceof TextView)) {



								if (uppercase)
									objg.finalText.toUpperCase();
								else
									objg.finalText.toLowerCase();
								final TextView view = (TextView)o.view;
								view.post(new Runnable() {



									@Override
									public void run() {
										view.setText(objg.finalText.getSpannableString());
									}
								});
							}
						}



						if ((objg.cont_Design != null) && (objg.getParameter("KEYBOARD").equals("true"))) {
							setKeyboardCase(objg.cont_Design, uppercase);
							return;
						}
					}
				}
			}
		}
	}

	public void setKeyboardCase(boolean uppercase) {

		setKeyboardCase(xmlDesign, uppercase);

	}

	View getObjectView(int objectID) {
    	XMLDesignObject o = getObjectByID(objectID);
    	if (o != null)
    		return o.view;
		return null;
	}

    public void onNFCId(final String nfc_id) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				scriptEngine.callAllDesignPageScripts("onNFCId(\"" + quoteScriptString(nfc_id) + "\")");
			}
		}).start();
    }

	private static String quoteScriptString(String value) {
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\'' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void onNFCMessage(final String[] records) {
		new Thread(new Runnable() {
			@Override
			public void run() {
					for (int i = 0; i <records.length; i++) {
						scriptEngine.callAllDesignPageScripts("onNFCMessage(" + i + "," + records[i] + ")");
					}
			}
		}).start();
    }

	public void reloadBooking(final String configID) {
		reloadBooking(configID, true);
	}

	public void reloadBooking(final String configID, final boolean force) {
		String[] configIDs = configID.split(",");
		if (TVLog.logLevel >= 2)
			TVLog.i("ELDesign", "reloadBooking for " + configIDs.length + " configIDs");
		for (int i = 0; i < configIDs.length; i++) {
			if (configIDs[i].equals(scriptEngine.getRbConfigID())) {
				if (TVLog.logLevel >= 2)
					TVLog.i("ELDesign", "reloadBooking configID is found, reloading design page");
				final DesignPlayer player = xmlDesign.player;
				new Thread(new Runnable() {
					@Override
					public void run() {
						player.playNextPage(-1, force);
					}
				}).start();
				return;
			}
		}
		if (TVLog.logLevel >= 2)
			TVLog.i("ELDesign", "reloadBooking ignored, no valid configID found");
	}

	@Override
	public String getStatus() {
		return xmlDesign.getStatus(0);
	}

	@Override
	public String getInfo() {
		String rbInfo = "";
		String designIndexInfo = "";
		if (xmlDesign != null) {

			if (xmlDesign.pages.size() > 0) {

				XMLDesignPage page = xmlDesign.pages.get(0);

				String i = scriptEngine.executeImmediate(page.BBParamD, "getMonitoringInfo()");
				if (!i.isEmpty())
					rbInfo = i + " - ";

			}

			int playedPage = xmlDesign.playedPage;


			designIndexInfo = "(";


			designIndexInfo += (playedPage + 1);


			if ((playedPage >= 0) && (playedPage < xmlDesign.pages.size()))


				designIndexInfo += " - " + xmlDesign.pages.get(playedPage).nomPage;


			designIndexInfo += ")";


		}
		return rbInfo + super.getInfo() + " " + designIndexInfo;
	}

	public boolean setPlayedPage(int playedPage) {
		boolean validated = false;
		if (playedPage >= 0 && playedPage < xmlDesign.pages.size()) {
			for (int i = 0; i < xmlDesign.pages.size(); i++) {
				if (i == playedPage)
					xmlDesign.pages.get(i).visible = 0;
				else
					xmlDesign.pages.get(i).visible = 1;
			}
			validated = true;
		}
		return validated;
	}

	public void setInactivityTimer(long timer) {
		if (xmlDesign != null) {
			if (TVLog.logLevel >= 2)
				TVLog.i("ELDesign", "Inactivity timer: " + timer);
			xmlDesign.inactivityTimer = timer;
		}
	}
	public void setEventTimer(long timer) {
		if (xmlDesign != null) {
			if (TVLog.logLevel >= 2)
				TVLog.i("ELDesign", "Event timer: " + timer);
			xmlDesign.eventTimer = timer;
			xmlDesign.timerIterations = 0;
			xmlDesign.lastEventTimerEvent = System.currentTimeMillis();
		}
	}

	@Override
	public void startMedia() {
		super.startMedia();
		mediaIsReady = true;
	}

	public void stop() {
		if (playList != null) {
			disableInteractivity();
			Runnable runnable = new Runnable() {
				public void run() {
					playList.pageEndCallback();
				}
			};
			Thread t = new Thread(runnable);
			t.start();
		} else
			TVLog.e("ELDesign", "stop: PlayList is null...");
	}

	@Override
	public void stopView() {
		super.stopView();
		if (TVLog.logLevel >= 2)
			TVLog.i("ELDesign", "stopView for " + name);
		if (xmlDesign != null) {
			xmlDesign.firstPageReady = false;
			if (xmlDesign.player != null)
				xmlDesign.player.stop();
		}
	}

	@Override
	public void removeView() {
		if (TVLog.logLevel >= 2)
			TVLog.i("ELDesign", "removeView for " + name);
		if ((xmlDesign != null) && (xmlDesign.player != null)) {
			xmlDesign.player.free();
		}
		super.removeView();
	}

	public void changeContainerElementImage(int objectID, int elementIndex, String imageFile) {

	}

	/***********************************
	 * Implements JNI native calls     *
	 ***********************************/
	public static native int[] findBitmapBoundaries(Bitmap bitmap);
	private static native int[] outlineBitmap(Bitmap bitmap, int start, int end);

	static class SoundEntry {
		String filePath;
		long duration;
	}

	public class XMLDesignText extends XMLDesignObjectG {
		public String formattedType = null;
        public int formattedSubType = -1;
        public int textLen = 0;
		public String RTF = "";
		public String HTML = "";
		public String CTXT = "";
		public int textAlignment = 0;
		public int textSpacing = 0;
		public float lineSpacing = 0;
		public int Ombrage;
		public int top;
		public int textFirstLineMargin;
		public int textLeftMargin;
		public int textRightMargin;
		public int textTabSpacing;
		public int textTabType;
		public int textStrokeColor;
		public int textFillColor;
		public String textFontFace = "";
		public int textFontSize = 0;

		public int modeTableau = 0;

		public int arabe;
		
		public int cont_h;
		public int cont_w;
		public int cont_mode;
		public boolean cont_forceRebuild;
		public int cont_numRecordSet;
		public int cont_p2;
		public int cont_p3;
		public int cont_typePassage;
		public int cont_ajusterLongueur;
		public int cont_defaultPage;
		public int cont_incTime;
		public int cont_builtPageNum;
		public String cont_DonneesCFiltre = "";
		public String cont_DonneesCFiltre1 = "";
		public String cont_definitionFile = "";
		public XMLDesignContDef cont_def;
        
        public String textNbreLigne = "";
        
        public int tO_type;
        public int tO_templateNum;
        public String tO_title = "";
        public String tO_vars0 = "";
        public String tO_vars1 = "";
        public String tO_vars2 = "";
        public String tO_vars3 = "";
        public String tO_vars4 = "";
        public String tO_vars5 = "";
        public String tO_vars6 = "";
        public String tO_vars7 = "";
        public String tO_vars8 = "";
        public String tO_vars9 = "";
        public int tO_var0;
        public int tO_var1;
        public int tO_var2;
        public int tO_var3;
        public int tO_var4;
        public int tO_var5;
        public int tO_var6;
        public int tO_var7;
        public int tO_var8;
        public int tO_var9;
        
        public int transparent;
        public int myTemps;
        public int	OmbrageDx;
        public int	OmbrageDy;
        public int	OmbrageRayon;
        public int	OmbrageAngle;
        public int	OmbrageFlou;
        public int	OmbrageIntensite;
        public int	OmbrageR;
        public int	OmbrageG;
        public int	OmbrageB;
        public int Extrusion;
        public int ETaille;
        public int EDx;
        public int EDy;
        public int ExtrusionR;
        public int ExtrusionG;
        public int ExtrusionB;

        String Texture = "";
        String TextureT = "";
        String Cadre = "";
        public int TextureMode;
        public int TextureTMode;
        public int CadreMode;
        public int AntiAR;
        public int AntiAG;
        public int AntiAB;
        public int C1Degrade;
        public int C2Degrade;
        public int ModeDegrade;
                
        public int ratio;
        public String image = "";

        public String decodedRTF = null;
        public String decodedHTML = null;
		int fontCase = 0;
        public String decodedText = null;
        public String cleanText = null;
		/* final text is the text we display */
		public TVString originalFinalText = null;
        public TVString finalText = null;
        boolean editable = false;
        boolean selectable_when_empty = true;
        public String editVariable = "";
        public String editedText = "";
        
        public XMLDesign cont_Design = null;
        public int cont_layoutPage = 0;

        public boolean colorChanged = false;

        public XMLDesignImage topBorder = null;
        public XMLDesignImage leftBorder = null;
        public XMLDesignImage rightBorder = null;
        public XMLDesignImage bottomBorder = null;
        public int borderColor;
        public int backgroundColor;
        public int textColor;

        public XMLDesignText() {
		}
		
		public boolean isFileProtected(String filePath) {
			if (cont_h > 0)
				return filePath.equalsIgnoreCase(cont_definitionFile.replace("\\", "/"));
			return false;
		}

		@Override
		public String getDetails() {
			return super.getDetails();
		}
    }
	
	public class XMLDesignVideo extends XMLDesignObjectG {
		public String nomVideo = "";
		public String params = "";
		public int pointEntree = 0;
		public int pointSortie = 0;
		public int modeVolume = 0;
		public int Volume = 0;
		public int modeAffichage = 0;
		public int DShow = 0;
		public int delaiVideo = 0;
		public int sourceLength = 0;
		public int relancerSon = 0;
		public int modeRatio = 0;
		public int TailleOrigineX = 0;
		public int TailleOrigineY = 0;
		public int cropDX = 0;
		public int cropDY = 0;
		public int cropTX = 0;
		public int cropTY = 0;
		public String incrustation = "";
        
        public XMLDesignVideo() {
        }

		@Override
		public boolean isFileProtected(String filePath) {
			return filePath.equalsIgnoreCase(nomVideo);
		}

		@Override
		public String getDetails() {
			return super.getDetails();
		}
	}
	
	public class XMLDesignSon extends XMLDesignObjectG {
		public String nomSon = "";
		public int pointEntree = 0;
		public int pointSortie = 0;
		public int sonMode = 0;
		public int Volume = 0;
		public int fonduIn = 0;
		public int fonduOut = 0;
		public int fonduInDuree = 0;
		public int fonduOutDuree = 0;
		public int modeArret = 0;
		public int continueR = 0;
		public int doitBoucle = 0;
		public int doitAlea = 0;
		public int doitCross = 0;
		public String Sequence = "";

		MediaPlayer player = null;
        public ArrayList<SoundEntry> entries = new ArrayList<SoundEntry>();

        public XMLDesignSon() {
        }

		@Override
		public boolean isFileProtected(String filePath) {
			for (int i = 0; i < entries.size(); i++) {
				if (entries.get(i).filePath.equalsIgnoreCase(filePath))
					return true;
			}
			return false;
		}
		
		@Override
		public String getDetails() {
			return super.getDetails();
		}
	}

	public class XMLDesignPieChart extends XMLDesignObjectG {
        public ArrayList<Integer> colors;
        public float[] values;

        public XMLDesignPieChart() {
        }

		@Override
		public String getDetails() {
			return super.getDetails();
		}
	}

	public class XMLDesignRectangle extends XMLDesignObjectG {
		public int color;

		public XMLDesignRectangle() {
		}

		@Override
		public String getDetails() {
			return super.getDetails();
		}
	}
	
	public static class XMLDesignParam {
        public String Version = "";
        public int nbrePage = 0;
        public int dateDebut = 0;
        public int dateFin = 0;
        public int heurejDebut = 0;
        public int heurejFin = 0;
        public int Duree = 0;
        public String Alias = "";
        public int condJ = 0;
        public String condJP = "";
        public String dateDebutS = "";
        public String dateFinS = "";
        public int resx = 0;
        public int resy = 0;
        public String polices = "";
        public String fonts[] = {};
        public int numBDD = 0;
        public String myName = "";
	}
}
