/*
 * Polls an XML document at url every freq ms on a Timer thread, starting as soon as it is
 * constructed, and turns changes of its Count into commands. The first successful read only
 * records Count as the baseline. Each later read whose Count differs sends Command to the main
 * activity's current element. The new Count is kept only when that send returns true, so a refused
 * command is retried on the next poll. stop cancels the Timer for good.
 */
package com.ralleren.tvslide4droid;

import java.io.StringReader;
import java.util.Timer;
import java.util.TimerTask;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class TVHTTPDaemon
{
	/** Logger TAG */
	public static final String TAG = "TVHTTPDaemon";
	
	String url; // Should be a very short xml string returning just two values: a "Count" and a "Command"
	long freq; // Frequency in millis
	boolean daemonRunning = false;
	Timer timer = null;
	String prevCount = ""; // Previous counter
	
	/** Constructor */
	public TVHTTPDaemon(String inurl, long infreq)
	{
		url = inurl;
		freq = infreq;
		
		timer = new Timer("HTTP Input Daemon");
		
		// Gestion des évenements au démarrage, puis toutes les freq ms
		timer.schedule(new httpTimerTask(), 0, freq);
	}
	
	/**	Stop */
	public void stop()
	{
		if(null != timer)
			timer.cancel();
	}
	
	/** TimerTask */
	class httpTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Skips a tick while a previous run has not yet reset the flag.
			if(daemonRunning)
				return;
			daemonRunning = true;
			
			SAXBuilder builder = new SAXBuilder();
            builder.setXMLReaderFactory(XMLReaders.NONVALIDATING);
            // External entities and DTDs are never loaded
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Each external entity or DTD resolves to empty input instead of being
                    // fetched.
                    return new InputSource(new StringReader(""));
                }
            });
            try
            {
                Document document = builder.build(url);
                Element root = document.getRootElement();
                if(null != root)
                {
                	String nCount = root.getChildText("Count");
                	String nCommand = root.getChildText("Command");
                	
                	if((null != nCount) && (null != nCommand))
	                	{
                		TVLog.i(TAG, "HTTPDaemon: " + nCount + " - " + nCommand);
                		
	                	// For example, reads of Count 5, 5, 6: the first 5 only initialises, the
	                	// second does nothing, and 6 sends Command.
	                	if(prevCount.isEmpty())
	                		{
	                		prevCount = nCount; // Initialization
	                		}
	                	else
	                	{
		                	if(!nCount.equals(prevCount))
		                	{
		                		if(TVPrefs.mainActivity.sendKeyEventToActualElement(0, null, nCommand))
		                		{
		                			prevCount = nCount;
		                		}
		                	}
	                	}
	                	}
                }
            }
            catch (Exception e)
            {
            	// Any read or parse failure just skips this poll; the guard is still reset below.
            	TVLog.e(TAG, "Failed to read xml " + e.toString());
            }
            
            daemonRunning = false;
		}
	}
}
