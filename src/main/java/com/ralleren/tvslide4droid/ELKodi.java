/*
 * Feeds an IPTV channel list from an XML config to an external player app and launches it.
 * downloadFiles fetches the config, then each channel's logo, into the iptv/ folder. init parses
 * the Channels and Radios sections into channels and writes them as an M3U playlist. It then
 * points the player's IPTV add-on settings at that playlist and at the logo folder.
 * isFileProtected keeps the playlist and the listed logos; it matches logos only after init has
 * filled channels. createView starts the app and then returns the base view.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ELKodi extends ELBase
{

	
	static final String TAG="ELKodi";
	
	static final String KODICHANNELS = "kodichannels.m3u";

	/**
	 * Relative to the element's root; the constructor creates this folder under parent_dir.
	 */
	static final String IPTVROOT="iptv/";

	/**
	 * These values also equal the loop index in init, where pass 0 reads Channels and pass 1 reads
	 * Radios.
	 */
	static final int TYPE_TV=0;
	static final int TYPE_RADIO=1;
	
	//Helper class
	public class TVChannel
	{
		public int type;
		public int number;
		public String name;
		public String uri;
		/**
		 * Path relative to the element root, such as iptv/ plus a file name, or empty when the
		 * channel has no logo.
		 */
		public String logoFile="";
		
		TVChannel(int newType,int newNumber,String newName,String newUri)
		{
			type=newType;
			number=newNumber;
			name=newName;
			uri=newUri;
		}
	}
	
	/**
	 * Filled by init through addChannel; each call to init appends to the list.
	 */
	public ArrayList<TVChannel> channels = new ArrayList<TVChannel>();
	
	ELKodi(String parent_dir,String em3uFile,long duration)
	{
		super(parent_dir,em3uFile,true);
		setCheckContent(true);
		this.duration=duration;
		TVUtils.createMissingDirsToFile(parent_dir+IPTVROOT+KODICHANNELS);
	}
	
	/*
	 * Download the config file first, then the channel logos.
	 */
	@Override
	public int downloadFiles(String downloadRoot,boolean currentSection)
	{
		// The base result is not used; this method returns 1 only when the config cannot be
		// opened.
		super.downloadFiles(downloadRoot,currentSection);
		TVXMLReader xml=null;
		boolean error=false;
		try
		{
			// While the current section is being updated, the new config still has its .tmp name,
			// so that copy is read.
			xml=new TVXMLReader(localRoot+fileName+(currentSection ? ".tmp":""),true);
		}
		catch (Exception e)
		{
			TVLog.e(TAG,"Error opening IPTV config file: "+e.toString());
			error=true;
		}
		
		if (xml!=null)
		{
			int channelNumber=0;
			xml.setUnitName("TVTIPTVChannel");
			// selectUnit is tried with 0, 1, 2 and so on until it fails; channelNumber has already
			// been incremented when logged, so the first unit is reported as number 1.
			while (xml.selectUnit(channelNumber++))
			{
				try
				{
					String logoUrl =xml.getString("logo");
					// Logos are skipped entirely when localMode is 1.
					if (logoUrl!=null&&!logoUrl.isEmpty()&&(TVPrefs.localMode!=1))
					{
						String logoFileName=TVPrefs.localRoot+IPTVROOT+TVUtils.getFileName(TVUtils.fixAndroidFilename(logoUrl,true));
						if (TVUtils.downloadFile(logoFileName+".tmp",logoUrl,null,false)!=0)
						{
							if (!TVUtils.fileExists(logoFileName+".tmp")&&!TVUtils.fileExists(logoFileName))
							{
								// The warning appears only when the download failed and neither
								// the temporary nor the earlier copy exists.
								TVLog.w(TAG,"Can't get logo for channel number "+channelNumber+" and no local copy");
							}
						}
					}
				}
				catch (Exception e)
				{
					// Any exception ends the logo loop for the remaining units.
					break;
				}
			}
		}
		
		return error?1:0;
	}


    public void addChannel(int type,int number, String channelName, String channelUrl, String logoUrl) {
    	// A null name or URL counts as empty, and such channels are dropped without a log.
    	channelName = channelName ==null? "":channelName;
    	if (channelName.isEmpty())
    		return; // Broken channel
    	channelUrl = channelUrl==null? "":channelUrl;
		if (channelUrl.isEmpty())
			return; // Broken channel

		TVChannel channel = new TVChannel(type, number, channelName, channelUrl);

		if (logoUrl != null && !logoUrl.isEmpty()) {
			String t = "";
			try {
				t = IPTVROOT + TVUtils.getFileName(TVUtils.fixAndroidFilename(logoUrl, true));
			} catch (Throwable e) {
			}
			// If building the file name throws, logoFile stays empty and the channel has no logo.
			channel.logoFile = t;
		}

		TVLog.i(TAG, "Adding channel type " + (channel.type == TYPE_TV ? "TV" : "RADIO") + " name: " + channel.name + "  - Stream: " + channel.uri + " - Logo: " + channel.logoFile);

		channels.add(channel);
	}
    
    private Document openXml(String uriFile) throws Exception
    {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        File fXmlFile = new File(uriFile);
        FileInputStream fi = new FileInputStream(fXmlFile);
        fi.close();
        Document doc = dBuilder.parse(fXmlFile);
        
        return doc;
    }
    
    private void writeXml(Document doc, String uniFile) throws Exception
    {
    	Transformer transformer = TransformerFactory.newInstance().newTransformer();
    	DOMSource src = new DOMSource(doc);
    	StreamResult xmlstream = new StreamResult(new File(uniFile));
    	transformer.transform(src, xmlstream);
    }

    private String getKodiDirectory()
    {
    	// Data folder of the player app under external storage; the add-on settings are read and
    	// written inside it.
    	return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/org.xbmc.kodi/files/.kodi";
    }
  
    private void modifTVUrls()
    	throws Exception
    {
    	String fileStr = getKodiDirectory() + "/userdata/addon_data/pvr.iptvsimple/settings.xml";
    	
    	Document doc = null;
    	doc = openXml(fileStr);
    	if (doc == null)
    	{
    		Log.e(TAG, "document NULL");
    		throw new IOException();
    	}
    	
    	Element rootPvr = doc.getDocumentElement();
    	if (rootPvr == null)
    	{
    		Log.e(TAG, "rootPvr NULL");
    		throw new IOException();
    	}
    	NodeList list = rootPvr.getElementsByTagName("setting");
    	if (list.getLength() > 0)
    	{
    		// Each known setting id is rewritten: the EPG path is cleared, the path types become
    		// 0, the logo path points to the local iptv folder and the m3u path to the generated
    		// playlist. Other ids are left unchanged.
    		for (int i = 0; i < list.getLength(); i++)
    		{
    			Element str = (Element)list.item(i);
    			
    			String id = str.getAttribute("id");
    			if (id.equals("epgPath"))
    			{
    				str.setAttribute("value", "");
    			}
    			else if (id.equals("epgPathType"))
    			{
    				str.setAttribute("value", "0");
    			}
    			else if (id.equals("logoPath"))
    			{
    				str.setAttribute("value", localRoot + IPTVROOT);
    			}
    			else if (id.equals("logoPathType"))
    			{
    				str.setAttribute("value", "0");
    			}
    			else if (id.equals("m3uPath"))
    			{
    				str.setAttribute("value", localRoot + IPTVROOT + KODICHANNELS);
    			}
    			else if (id.equals("m3uPathType"))
    			{
    				str.setAttribute("value", "0");
    			}
    		}
    	}
    	
    	// The edited document overwrites the same settings file.
    	writeXml(doc, fileStr);
    	
		Log.i(TAG, "Done!");       
    }
	
    /*
     * Parse the channel config file and add channels to list
     */
    @Override
	public boolean init(TVPlayList baseList)
    {
    	// When the base init fails, this returns true without reading any channels.
    	if (!super.init(baseList))
    		return true;
    	
    	TVXMLReader xml=null;
		try
		{
			xml=new TVXMLReader(localRoot+fileName,true);
		}
		catch (Exception e)
		{
			TVLog.e(TAG,"Error opening IPTV config file: "+e.toString());
		}
		
		if (xml!=null)
	        for (int i=0;i<=1;i++)
	        {
	        	if (i==0)
		            xml.setRootElement("Channels");
	        	else if (i==1)
		            xml.setRootElement("Radios");
	        		
	            xml.setUnitName("TVTIPTVChannel");
	            int channelNumber=0;
	            while (xml.selectUnit(channelNumber++))
	            {
	                try
	                {
	                    // A missing or non-numeric number throws and ends reading for that section
	                    // only.
	                    int number=Integer.parseInt(xml.getString("number"));
	                    String name=xml.getString("name");
	                    String uri=xml.getString("uri");
	                    String logo=xml.getString("logo");
	                    addChannel(i,number,name,uri,logo);
	                }
	                catch (Exception e)
	                {
	                    break;
	                }
	            }
	        }
		
		String kodiM3U = "#EXTM3U\n";
		int i = 0;
		for (i = 0; i < channels.size(); i ++)
		{
			TVChannel item = channels.get(i);
			// For example, channel 3 "News" with logo iptv/news.png gives #EXTINF:0 tvg-id=""
			// tvg-logo="news.png" group-name="TVTools" ,3. News followed by its URI on the next
			// line. Only the bare file name is used, because logoPath supplies the folder.
			kodiM3U += "#EXTINF:0 tvg-id=\"" + "" + "\" tvg-logo=\"" + TVUtils.getFileName(item.logoFile) + "\" group-name=\"TVTools\" ,"
				+ item.number + ". " + item.name + "\n";
			kodiM3U += item.uri + "\n";
		}
		try
		{
			File file = new File(localRoot + IPTVROOT + KODICHANNELS);
			// Deleting first makes the append-mode writer produce a fresh file instead of adding
			// to the old one.
			file.delete();
			
			FileWriter out = new FileWriter(localRoot + IPTVROOT + KODICHANNELS, true);
			
			try
			{
				out.write(kodiM3U);
			    out.flush();
			}
			catch (Exception e)
			{
				TVLog.e(TAG,"Failed to write kodi channels file: "+e.toString());
			}
			finally
			{
				out.close();
			}
	   }
	   catch (Exception e)
	   {
    		TVLog.e(TAG,"Failed to open kodi channels file: "+e.toString());
	   }
	   
	   	// Playlist and settings failures are each logged on their own, and init still returns
	   	// true.
	   	try
		{
	   		// Set the redirection
	   		modifTVUrls();
		}
		catch (Exception e)
		{
    		TVLog.e(TAG,"Failed to write KODI config: "+e.toString());
		}

		return true;
	}
    
    
	@Override
	public boolean isFileProtected(String filename)
    {
		TVLog.i(TAG,"Checking if "+filename+" is protected by "+getName());
		
		if (super.isFileProtected(filename))
		{
			return true;
		}


    	// This is an exact, case-sensitive match against the relative names stored in logoFile.
    	if (filename.equals(IPTVROOT+KODICHANNELS))
    		return true;

    	for (int i=0;i<channels.size();i++)
    	{
    		TVChannel channel=channels.get(i);
    		if (channel.logoFile.equals(filename))
    			return true;
    	}

		return false;
    }

	@Override
	public View createView(Context context)
	{
		// Launch the Kodi app.
		TVUtils.startApplication("org.xbmc.kodi");
		
	    // Return the standard view.
		return super.createView(context);
	}
}
