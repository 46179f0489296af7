package com.ralleren.tvslide4droid;

import android.content.Context;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.TimerTask;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.kobjects.base64.Base64;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ELDesign extends ELBase {

	private static final String TAG = "ELDesign";

	public interface ContentUpdater { // On définit une "interface" de classe
		public void updateContent();
		public void redrawContent(); 
		public void resetContent();
	};


	static public class BookingHeader {
		String relayURL = "";
		String relayUser = "";
		String relayPassword = "";
	};



	public class XMLBDD {
		public String Core = "";
		public String decodedCore = "";
		public XMLDesignBDD xmlDesignBDD = new XMLDesignBDD();
	}

	/**
	 * SAX handler that builds an XMLDesign; mode picks which node receives each closing tag's
	 * text.
	 */
	private class DesignHandler extends DefaultHandler {

		private static final int M_DESIGN = 1;
		private static final int M_PARAMS = 2;
		private static final int M_PAGE = 3;
		private static final int M_OBJECT = 4;
		private static final int M_BDD = 5;

		private int				mode = 0;
		XMLDesign        hDesign = null;
		private String            content;
		XMLDesignPage    actualPage = null;
		XMLDesignObject actualObject = null;
		XMLBDD 			actualBDD = null;

		/**
		 * Null when no XMLDesign element was parsed.
		 */
		public XMLDesign getDesign() {
			if (TVLog.logLevel>=2) TVLog.i(TAG, "getDesign: " + hDesign.params.resx + ", " + hDesign.params.resy);
			return hDesign;
		}


		/**
		 * Core is Base64 of UTF-8 XML parsed by a handler chosen by typeObjet; a null handler
		 * object rejects the type. Returns false on any failure and the caller drops the object.
		 */
		private boolean decodeObjectCore(XMLDesignObject objg) {
			boolean result = true;
			try {
				objg.decodedCore = new String(Base64.decode(objg.Core), StandardCharsets.UTF_8);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				ObjectHandler hObj = new ObjectHandler(objg.typeObjet);
				if (hObj.getObject() != null) {
					sp.parse(new InputSource(new StringReader(objg.decodedCore)), hObj);
					objg.objg = hObj.getObject();
				} else {
					result = false;
				}
			} catch (Exception ex) {
				TVLog.w(TAG, "Failed to decode core: " + ex.toString());
				result = false;
			}
			return result;
		}

		/**
		 * BDDHandler always creates its object, so only a decoding or parsing exception returns
		 * false.
		 */
		private boolean decodeBDDCore(XMLBDD objg) {
			boolean result = true;
			try {
				objg.decodedCore = new String(Base64.decode(objg.Core),StandardCharsets.UTF_8);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				BDDHandler hObj = new BDDHandler();
				if (hObj.getObject() != null) {
					sp.parse(new InputSource(new StringReader(objg.decodedCore)), hObj);
					objg.xmlDesignBDD = hObj.getObject();
				} else {
					result = false;
				}
			} catch (Exception ex) {
				TVLog.w(TAG, "Failed to decode BDD core: " + ex.toString());
				result = false;
			}
			return result;
		}




		// Appelé en tout première
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			content = "";
		}

		// Appelé lorsqu'une balise ouvrante est ouverte
		@Override
		public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName,qName, attributes);
			/*XMLDesign*/
			if(localName.equals("XMLDesign")) {
				// A second XMLDesign element keeps filling the same design.
				if (hDesign==null) hDesign = new XMLDesign();
				mode = M_DESIGN;
			}
			// Elements before the first XMLDesign are ignored.
			if(hDesign==null) return;
			/*Parameters*/
			if (localName.equals("PARAMS")) {
				mode = M_PARAMS;
				return;
			}
			/*Page*/
			if (localName.equals("PAGE")) {
				actualPage = new XMLDesignPage();
				mode = M_PAGE;
				return;
			}
			/*Object*/
			if (localName.equals("OBJECT")) {
				// An OBJECT outside a PAGE leaves actualObject null; its decode then fails and
				// nothing is added.
				if (actualPage != null) {
					actualObject = new XMLDesignObject();
					mode = M_OBJECT;
				}
				return;
			}
			/*XMLBDD*/
			if (localName.equals("XMLBDD")) {
				actualBDD = new XMLBDD();
				mode = M_BDD;
			}
		}

		@Override
		public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName) throws SAXException {
			super.endElement(uri, localName, name);
			if (hDesign != null) {
				switch (mode) {
					case M_DESIGN: {
						// Runs before the mode change below, so a block's own closing tag is still
						// stored at the level of that block.
						setValue(hDesign, localName, content);
						break;
					}
					case M_PARAMS: {
						setValue(hDesign.params, localName, content);
						break;
					}
					case M_PAGE: {
						if (actualPage != null) setValue(actualPage, localName, content);
						break;
					}
					case M_OBJECT: {
						if (actualObject != null) setValue(actualObject, localName, content);
						break;
					}
					case M_BDD: {
						if (actualBDD != null) setValue(actualBDD, localName, content);
						break;
					}
				}

				if(localName.equals("XMLDesign")) {
					mode = 0;
				}
				else if (localName.equals("PARAMS")) {
					mode = M_DESIGN;
				}
				else if (localName.equals("PAGE")) {
					hDesign.pages.add(actualPage);
					actualPage = null;
					mode = M_DESIGN;
				}
				else if (localName.equals("OBJECT")) {
					if (decodeObjectCore(actualObject)) {
						actualPage.objets.add(actualObject);
					}
					actualObject = null;
					mode = M_DESIGN;
				}
				else if (localName.equals("XMLBDD")) {
					if (decodeBDDCore(actualBDD)) {
						hDesign.xmlBDD.add(actualBDD);
						// Only decoded entries are added, so number is the entry's index in the
						// list: the first gets 0.
						actualBDD.xmlDesignBDD.number = hDesign.xmlBDD.size()-1;
					}
					actualBDD = null;
					mode = M_DESIGN;
				}
			}
			// Cleared after every closing tag, so a parent element only receives text that follows
			// its last child.
			content = "";
		}

		@Override
		public void characters(char[] arg0, int arg1, int arg2) throws SAXException {
			super.characters(arg0, arg1, arg2);
			// Drops one leading newline per chunk; a chunk holding only that newline adds nothing.
			// Text is appended because SAX may split one element's text over several calls.
			if(arg0[arg1]=='\n'){arg1++;arg2--;if(arg2==0)return;}
			String lecture = new String(arg0, arg1, arg2);
			content = content + lecture;
		}
	};

	private class BDDHandler extends DefaultHandler {

		private String            content;
		private XMLDesignBDD    hBDD = null;
		BDDHandler() {
			hBDD = new XMLDesignBDD();
		}

		public XMLDesignBDD getObject() {
			return hBDD;
		}

		// Appelé en tout première
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			content = "";
		}

		// Appelé lorsqu'une balise ouvrante est ouverte
		@Override
		public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName,qName, attributes);
		}


		// Appelé lorsqu'une balise ouvrante est finie
		@Override
		public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName) throws SAXException {
			super.endElement(uri, localName, name);
			setValue(hBDD, localName, content);
			content = "";
		}

		// Appelé dans le corps d'une balise
		@Override
		public void characters(char[] arg0, int arg1, int arg2) throws SAXException {
			super.characters(arg0, arg1, arg2);
			if(arg0[arg1]=='\n'){arg1++;arg2--;if(arg2==0)return;}
			String lecture = new String(arg0, arg1, arg2);
			content = content + lecture;
		}
	};


	private static class DelayCounter {
		private static final String TAG = "ELDesign/DelayCounter";
		long delay;
		long lastUpdate = 0;
		final Object check = new Object();
		public DelayCounter(long delay) {
			this.setDelay(delay);
		}
		public void setDelay(long delay) {
			this.delay = delay;
			resetCounter();
		}
		public void resetCounter() {
			// Setting lastUpdate to minus delay makes the first checkCounter pass for any
			// non-negative clock value.
			lastUpdate = -delay;
		}
		public void initCounter() {
			synchronized (check) {
				lastUpdate = System.currentTimeMillis();
			}
		}
		/**
		 * Returns true at most once per delay milliseconds and restarts the window only when it
		 * does.
		 */
		public boolean checkCounter() {
			synchronized (check) {
				long currentTime = System.currentTimeMillis();
				if (TVLog.logLevel>=2) TVLog.i(TAG, "checkCounter: "+currentTime+" - "+lastUpdate+" - "+delay);
				if (currentTime-lastUpdate<delay) {
					return false;
				}
				else {
					lastUpdate = currentTime;
					return true;
				}
			}
		}
		/**
		 * Shifts the window so the next checkCounter passes once objectDuration has elapsed
		 * instead of delay: with delay 10000 and objectDuration 3000, lastUpdate is set 7000 ms
		 * ahead and the check passes 3000 ms from now.
		 */
		public void setNextUpdate(long objectDuration) {
			synchronized (check) {
				// on fixe la condition de durée alors que el timer n'a pas encore terminé
				lastUpdate = System.currentTimeMillis() - objectDuration + delay;
			}
		}
	}

	public class DesignPlayer {
		private String					TAG="DesignPlayer";
		private XMLDesign          design      = null;

		class myPageTimerTask extends TimerTask {
			public void run() {
				if (TVLog.logLevel>=2) TVLog.i(TAG, getDesignID() +" timer is calling playNextPage");
				playNextPage();
			}

		}

		class myExitTimerTask extends TimerTask {
			public void run() {
				if (TVLog.logLevel>=2) TVLog.i(TAG, "Design "+getDesignID()+" calling playlist pageEnd");
				playList.pageEndCallback();
			}

		}



		/**
		 * One-axis overlap test; the right edge is inclusive, so x0=0,w0=10 against x1=10
		 * collides, while x0=10 against x1=0,w1=10 does not.
		 */
		private boolean doesCollide(int x0,int w0,int x1,int w1) {
			if (x0<x1+w1) {
				if (x0+w0>=x1) {
					return true;
				}
			}
			return false;
		}


		class myDefPageTimerTask extends TimerTask {
			XMLDesign design;
			public myDefPageTimerTask(XMLDesign design) {
				super();
				this.design = design;
			}
			/**
			 * Marks the container source finished, only when there is one.
			 */
			public void run() { // On définit ce que le thread a faire ici
				if (TVLog.logLevel>=2) TVLog.i(TAG, "Design "+name+" "+ (design.isMaster ? "MASTER" : "CONTAINER")+" default page finished");
				if (design.containerSrc!=null) {
					design.containerSrc.finished = true;
				}
			}

		}


		/*Ordinary Design object*/
		public class DLayout extends TVLayout {

			private static final String TAG = "DLayout";

			public DLayout(Context context) {
				super(context);
			}

			@Override
			protected void onDetachedFromWindow () {
				if (TVLog.logLevel>=2) TVLog.i(TAG, "Detached from window.");
				super.onDetachedFromWindow();
			}

		}

	}


}
