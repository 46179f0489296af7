package com.ralleren.tvslide4droid;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;
import java.util.Scanner;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.xml.sax.InputSource;

/**
 * Turns playlist lines into elements and collects the databases the playlist declares, for designs
 * parsed later.
 */
public class TVPlayListManager  {
    /**
     * In milliseconds, so 30 seconds.
     */
    private static long DEFAULT_DURATION = 30000;
    /**
     * Static, so the flag outlives this call and every instance. A multi-zone line (command 20 or
     * 4) sets it, and every later ZF line (command 5) reads it until another multi-zone line
     * resets it.
     */
    private static boolean isMZB = false;
    /**
     * Names are appended to localRoot by plain concatenation, so it must end with a path
     * separator.
     */
    private String localRoot = null;
    public DatabaseList<Database> databases = new DatabaseList<Database>();
    /**
     * Consulted only when TVPrefs.localMode is not 1.
     */
    private TVCache cache;

    // TVTCloud databases manager
    public static class Database {
    	String name;
    	String design;
    	public Database(String name, String design) {
    		// Backslashes become forward slashes. Every ".emi" in the design name becomes ".xml",
    		// not only a trailing one.
    		this.name = name.replaceAll("\\\\", "/");
    		this.design = design.replace(".emi", ".xml");
    	}
    };
    
    // Parses one playlist line into an element or a command, returns null when nothing is built
    protected ELBase processLine( String line) {
    	TVLog.i("TVPlayListManager/processLine",line);
    	String line2 = "";
    	ELBase base = null;
    	if( line.equals(""))
    		return null;
    	
        // At this point it may be either an element (picture, video or design)
        // or a command. We need to distinguish between both, first we check
        // if it is a command (template command or special command)
        if( line.startsWith("TVTComP")) {
        	// Is it a user action ?, find the command index
        	int cmdIndex = -1;
        	try {
        		// The command index is the character right after the seven-letter "TVTComP"
        		// prefix. A line that ends at the prefix throws here, and the index stays -1.
        		cmdIndex = TVUtils.getIntFromString(line.substring(7 , 8), -1);
        	} catch( Exception e) { }
		
        	// Try to get the database device name
        	int index = line.indexOf("¤TVTDatabase,");
        	// pathStart is the marker length, so the path is everything after the comma:
        	// "¤TVTDatabase," is 13 characters and "¤TVTMasterDatabase," is 19.
        	int pathStart = 13;
        	if( index < 0) {
        		index = line.indexOf("¤TVTMasterDatabase,");
        		pathStart = 19;
        	}
        	
        	if( index >= 0) {
        		String dbPath = line.substring(index + pathStart).replaceAll("\\\\", "/");
        		// A "masterdb.xml" path, in any case, yields the master database. Any other path
        		// yields a database element carrying the command index.
        		if( dbPath.toLowerCase().contains("masterdb.xml")) {
        			TVLog.i("TVPlayListManager/processLine","MasterDB in a command: " + dbPath);
        			return new ELMasterDB( localRoot , dbPath, true);
        		} else {
        			TVLog.i("TVPlayListManager/processLine","DataBase in a command: " + dbPath);
	        		ELDataBase db = new ELDataBase( localRoot, dbPath);
	        		db.cmdIndex = cmdIndex;
	        		return db;
        		}
        	}
        }
        
        // A line is read as a comma-separated element only when it is no command and has no ¤
        // separator. Everything else goes to the ¤-separated command parser below.
        if( getCommandNumber(line) == -1 && line.indexOf("¤") == -1) {
        	// No command, may be a file or something wrong
            Scanner sc = new Scanner(line); 
            try {
	            sc.useDelimiter(","); 
	            if (sc.hasNext()) {       
	            	// Element name
	            	String field1 = sc.next();
	            	// Signature
	            	String fieldSignature = null;
	            	if (sc.hasNext())            
	            		fieldSignature = sc.next();
	            	// Duration
	            	long duration = Long.MAX_VALUE;
	            	if (sc.hasNext())
	            		try {
	            			// Non-digits are stripped before parsing, so "45s" gives 45 and "-5"
	            			// gives 5. A field with no digits fails and is logged, and duration
	            			// keeps Long.MAX_VALUE.
	            			duration=Long.parseLong(sc.next().replaceAll("[^\\d]", ""));
	            		} catch( Exception e) {
	            			TVLog.e("TVPlayListManager/processLine", "Error in duration number for element " + field1 + ": " + e.toString());
	            		}

		            TVLog.i("TVPlayListManager/processLine", "Line => Element " + field1 + " duration " + duration);
		            	
		            // A line starting with a comma has an empty name and yields nothing.
		            if (field1.equals("")) 
		            	return null;
		            
	            	// Does this point to an xml file ?
		            if( TVUtils.isXmlFile(field1)) {
	            	    // Yes, use the remote root, the cache.getLocalFileName returns the local name
	                    // relative to the local root in the cache, it is add to the localRoot to get the 
	                    // complete local path
	            		String url = TVUtils.fixRemoteRoot(field1, TVPrefs.remoteRoot);
	                    String fileNameRelLocalRoot = TVUtils.fixAndroidFilename(field1);
		        		// In local mode 1 the playlist name maps directly under localRoot. Other
		        		// modes ask the cache for the local file of the remote URL and strip
		        		// localRoot, so that it can be prefixed again below.
		        		if( TVPrefs.localMode != 1)
		        			// For old TVTCloud we use the cache to get the local name
		        			fileNameRelLocalRoot = TVUtils.removeLocalRoot(cache.getLocalFileName(url, false), localRoot);
		            	File file = new File(localRoot + fileNameRelLocalRoot);
	    	            SAXBuilder builder = new SAXBuilder();
	    	    	    builder.setXMLReaderFactory(XMLReaders.NONVALIDATING);
	    	    	    // External entities resolve to nothing
	    	    	    builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
	                    boolean exist = file.exists();
	        			
	                    // A file that is not present locally yields no element.
	                    if (!exist) return null;
            	
                        try {
                    		// Get the XML resource
                    		TVLog.i("TVPlayListManager/processLine", "Reading xml file: " + file);
                    		InputStream in = new FileInputStream(file);
                    		try {
                    			// Lines are sanitized one by one and joined without line breaks.
                    			// The document is then parsed from this in-memory string, not from
                    			// the file.
                    			Scanner strings = new Scanner(in, "UTF-8");
                    			while (strings.hasNextLine()) 
                    				line2=line2+TVXMLReader.sanitizeStringForXML(strings.nextLine());
                    			strings.close();
                    		} finally {
                    			in.close();
                    		}
				
                			// Get the root of the xml design
                			Element nodeRoot = builder.build(new InputSource(new StringReader(line2))).getRootElement();
                			TVLog.i("TVPlayListManager/processLine","XML Root Node: "+nodeRoot.getName());
	                		    	
                			// Awesomium params: type 1 is a stream or YouTube video. Type 0 is a
                			// QCM (var1 3), a weather widget (var1 5) or a web page.
                			if( nodeRoot.getName().equals("TVTAwesomiumParams")) {
                				String type = nodeRoot.getChildText("type");
                				if( type != null) {
                					String var1 = nodeRoot.getChildText("var1");
                					if( type.equals("1"))  { // video stream or youtube video
                						String sUrl = StringHelper.unescapeHTML(nodeRoot.getChildText("command1"));

	            						// Get duration from the command
	            						try {
	            							// command4 holds seconds, so "20" gives 20000 ms. A
	            							// missing or non-numeric value keeps the playlist
	            							// duration.
	            							duration = Long.parseLong(nodeRoot.getChildText("command4")) * 1000;
	            						} catch( Throwable t) {
	            						}
	            						// With no duration from either source, the stream falls
	            						// back to DEFAULT_DURATION (30000 ms).
	            						long streamDuration = duration == Long.MAX_VALUE ? DEFAULT_DURATION : duration;

	            						// URLs not on youtube.com or youtu.be become plain video
	            						// streams; the test ignores case.
	            						if( !sUrl.toLowerCase().contains("youtube.com") && !sUrl.toLowerCase().contains("youtu.be")) {
	            							TVLog.i("TVPlayListManager/processLine", "Adding video stream: " + sUrl);
	            							return new ELVideoStream(localRoot, sUrl, streamDuration, fieldSignature, field1);
	            						}

	                					// This looks like a youtube stream
	            		        		String youTubeId = null;
	            		        		int nameStart, nameEnd;
	            		        		// A "v=" query gives the ID up to the next "&":
	            		        		// ".../watch?v=abc123&t=5" gives "abc123". Otherwise the
	            		        		// last path segment is used, so ".../abc123" gives
	            		        		// "abc123".
	            		        		nameStart = sUrl.indexOf("v=");
	            		        		if (nameStart > 0) {
	            		        			nameStart += 2;
	            		        			nameEnd = sUrl.indexOf("&", nameStart);
	            		        			if (nameEnd < 0)
	            		        				nameEnd = sUrl.length();
	            		        			// An empty value such as "v=&" leaves the ID null, and
	            		        			// the line yields nothing.
	            		        			if (nameEnd > nameStart) {
	            		        				youTubeId = sUrl.substring(nameStart, nameEnd);
	            		        			}
	            		        		}
	            		        		else
	            		        		{
	            		        			nameStart = sUrl.lastIndexOf("/");
	            		        			if (nameStart > 0) {
	            		        				nameStart++;
	            		        				youTubeId = sUrl.substring(nameStart);
	            		        			}
	            		        		}

	            		        		if (youTubeId != null) {
	            		        			TVLog.i("TVPlayListManager/processLine", "Adding youtube video: " + youTubeId);
	            		        			ELIFrameYouTubePlayer page = new ELIFrameYouTubePlayer( localRoot, sUrl, youTubeId, streamDuration, 1, field1);
	            		        			return page;
	            		        		} else {
	            		        			TVLog.i("TVPlayListManager/processLine", "Failed to get youtube videoID from " + sUrl);
	            		        			return null;
	            		        		}
                				    } else if( type.equals("0") && var1.equals("3")) { // QCM
                						TVLog.i("TVPlayListManager/processLine", "QCM");

                				    	// Store the design name
                						Element surveyElement = nodeRoot.getChild("survey");
                				    	if( surveyElement != null) {
                				    		String dsResName = surveyElement.getChildText("designName");
                				    		if( dsResName != null && !dsResName.isEmpty()) {
	                				    		// The last four characters are replaced, so
	                				    		// "survey.emi" becomes "survey.xml". A name shorter
	                				    		// than four characters throws and ends in the outer
	                				    		// catch.
	                				    		dsResName = dsResName.substring(0, dsResName.length() - 4) + ".xml";
	                				    		ELDesign design = new ELDesign(localRoot , dsResName, 0, null);
	                				    		base = design;
	                				    		design.setPageManager(fileNameRelLocalRoot);
	                				    		return base;
                				    		} else 
                				    			TVLog.e("TVPlayListManager/processLine", "Anormal QCM config file, design name not found");
                				    	} else 
                				    		TVLog.e("TVPlayListManager/processLine", "Anormal QCM config file, survey not found");
                				    } else if( type.equals("0") && var1.equals("5")) { // Weather widget
                						TVLog.i("TVPlayListManager/processLine", "Weather Widget");
                				    	// Get the design, it is in the command1
                				    	String fileName = nodeRoot.getChildText("command1");
                				    	if( fileName != null && !fileName.isEmpty()) {
                				    		fileName = fileName.substring(0, fileName.length() - 4) + ".xml";
                				    		ELDesign weatherDesign = new ELDesign(localRoot , fileName, 0, null);
                				    		// base is set before the variables are filled, so if
                				    		// filling throws, the outer catch leads to the final
                				    		// return with this design.
                				    		base = weatherDesign;
	            							// Reads command2 to command9 into
	            							// widgetVariables[0..7], so the array needs at least 8
	            							// slots. The first three go through
	            							// transformWeatherURL and the rest are stored as read.
	            							for( int i = 0; i < 8; i++) {
	            								String subValue = nodeRoot.getChildText("command" + (i + 2));
		            							if( i > 2)
		            								weatherDesign.parserParams.widgetVariables[i] = subValue;
		            							else
		            								weatherDesign.parserParams.widgetVariables[i] = TVUtils.transformWeatherURL(subValue);
			            						TVLog.i("TVPlayListManager/processLine", "Widget Var " + i + "=" + weatherDesign.parserParams.widgetVariables[i]);
	            							}
	            							return base;
                				    	} else
                				    		TVLog.w("TVPlayListManager/processLine", "Bad design in weather widget");
                				    } else if( type.equals("0")) { // This is a web page 
                				        String sUrl = nodeRoot.getChildText("command1");
                				        if( sUrl != null) {
    	            						TVLog.i("TVPlayListManager/processLine", "Adding URL:" + sUrl);
    		            					long pageDuration = 0;
    		            					// Get duration from the command
    		            					try {
    		            						// command4 is in seconds; a missing or invalid value
    		            						// leaves 0.
    		            						pageDuration = 1000 * Long.parseLong(nodeRoot.getChildText("command4"));
    		            					} catch( Exception e) {	}
    		            					// 86400000L ms is 24 hours.
    		            					ELWebPage page = new ELWebPage( localRoot, sUrl, 0, 86400000L, false, 4, pageDuration, 0);
    										try {
    											// Placement is all or nothing. If any of var6, var7,
    											// var1, var2 or var5 is missing or not a number, the
    											// page keeps its default placement.
    											int x = Integer.parseInt(nodeRoot.getChildText("var6"));
    											int y = Integer.parseInt(nodeRoot.getChildText("var7"));
    											// var1 is the page width here. Lines with var1 "3"
    											// or "5" were already taken as QCM or weather widget
    											// above, so a web page with those widths never
    											// reaches this branch.
    											int width = Integer.parseInt(nodeRoot.getChildText("var1"));
    											int height = Integer.parseInt(nodeRoot.getChildText("var2"));
    											float zoom = Float.parseFloat(nodeRoot.getChildText("var5"));
    			            					page.setPositionParameters(width, height, x, y, zoom);
    										} catch( Exception e) {}
    			            				return page;
                				        } else
                				        	TVLog.e("TVPlayListManager/processLine", "Bad awesomium web page format: url is null");
                					}
                				}
                				// Any other type, or a sub-case that failed, yields nothing.
                				return null;
                			}
                			if( nodeRoot.getName().equals("TVTMULTISTREAMCONFIG")) {
                				// Multistream, video or audio
	            		        TVLog.i("TVPlayListManager/processLine", "Adding multi stream element " + field1);
	            		        ELMultiStream stream = new ELMultiStream(localRoot, null, field1, 0 , 1);
	            		        base = stream;
		            		    stream.setDisplayNameOverlay(false);
		            		        	
		            		    Element childRoot = nodeRoot.getChild("CHANNELS"); 
		            		    if( childRoot != null)
		            		        for( int i=0;;i++) {
		            		        	Element nodeChannel = childRoot.getChild("CHANNEL" + i); 
		            		        	if( nodeChannel != null) {
		            		        		try {
		            		        			int indexName = Integer.parseInt(nodeChannel.getChildText("NUMBER"));
		            		        			String channelName = nodeChannel.getChildText("NAME");
		            		        			String channelURI = nodeChannel.getChildText("URI");
		            		        			String channelLogo = nodeChannel.getChildText("LOGO");
		            		        			TVLog.i("TVPlayListManager/processLine", "Adding Channel " + indexName + ": " + channelName + " - URI: " + channelURI + " - LOGO: " + channelLogo);
		            		        			stream.addChannel( indexName, channelName, channelURI, channelLogo, null, null);
		            		        		} catch( Throwable t) {		
		            		        		}
		            		        	}
		            		        	if( nodeChannel == null)
		            		        		break;
		            		        }
	            				
	            				return base;
                			}

                			// Any other root element yields nothing.
                			if( !nodeRoot.getName().equals("TVTANDROIDAPPS"))
                				return null;

                			// Android applications launcher
                			TVLog.i("TVPlayListManager/processLine", "Adding App Launcher element " + field1);
                			ELAppLauncher appLauncher = new ELAppLauncher(localRoot, field1);
                			base = appLauncher;
                			List<Element> categories = nodeRoot.getChildren("CATEGORY");
                			for( int i = 0; i < categories.size(); i++) {
                				Element category = categories.get(i);
                				// Each category is added before its apps, so the launcher receives
                				// them in document order. An app rejected with
                				// IllegalArgumentException is logged and skipped.
                				appLauncher.addElement(category.getAttributeValue("name"), 1);
                				List<Element> apps = category.getChildren("APP");
                				for( int j = 0; j < apps.size(); j++) {
                					try {
                						appLauncher.addElement(apps.get(j).getText(), 0);
                					} catch( IllegalArgumentException e) {
                						TVLog.e("TVPlayListManager/processLine", e.toString());
                					}
                				}
                			}
                			return base;
	            		} catch (IOException e) {
	                        // The parse fails before base is set, so these cases fall through and
	                        // the method returns null.
	                        TVLog.e("TVPlayListManager/processLine", e.getMessage());
	            		} catch (JDOMException e) {
	                        TVLog.e("TVPlayListManager/processLine", e.getMessage());
	            		} 
	            	} else if( field1.endsWith("_ppt.zip")) {
	            		TVLog.i("TVPlayListManager/processLine", "Adding powerpoint web element: " + field1 + " MD5:" + fieldSignature);
	            		// The archive is shown through its myPPt/myPPt.html page.
	            		base = new ELWebPage(localRoot, field1, "myPPt/myPPt.html", 0, 0L, false, 0L);
	            	} else if( !TVUtils.checkFileExtention(field1, ".emi")) {
	            		if( !TVUtils.isVideoFile(field1) && !TVUtils.isAudioFile(field1)) {
	            			// A missing, zero or exactly 30000 duration becomes DEFAULT_DURATION.
	            			// Only images get this; video and audio keep Long.MAX_VALUE when no
	            			// duration was given.
	            			if( duration == Long.MAX_VALUE || duration == 0 || duration == 30000)
	            				duration = DEFAULT_DURATION;
	            			TVLog.i("TVPlayListManager/processLine", "Adding image element: " + field1 + " MD5:" + fieldSignature + " duration:" + duration);
	            			base = new ELImage(localRoot, field1, duration, fieldSignature);
	            		} else {
	            			TVLog.i("TVPlayListManager/processLine", "Adding video element: " + field1 + " MD5:" + fieldSignature);
	            			base = new ELVideo(localRoot, field1, duration, fieldSignature);
	            		}
	            	} else {
	            		// Design, the xml file has the name of the emi file
	            		String designName = field1.substring(0, field1.length() - 4) + ".xml";
	            		TVLog.i("TVPlayListManager/processLine", "Adding design element: " + designName + " MD5:" + fieldSignature);
	            		ELDesign design = new ELDesign(localRoot, designName, 0, fieldSignature);
	            		base = design;
	            		// The lookup only sees databases registered by earlier database lines
	            		// (command 17), so those lines must come before the design line that uses
	            		// them.
	            		design.setInjectedDatabaseRoot(databases.getDatabaseFromDesign(designName));
	            	}
	            } else {
	            	TVLog.e("TVPlayListManager/processLine", "Syntax error in playlist");
	            }
            } catch( Exception e) {
            	TVLog.w("TVPlayListManager/processLine", "ProcessLine " + line + " error: " + e.toString());
            } finally {
            	sc.close();
            }
        } else {
        	// This is a command, parse it and add it to the playlist
        	// It may be a real command or the beginning or end of a group (zone or zf)
            Scanner sc = new Scanner(line); 
            try {
	            // Command fields are separated by ¤, and the first is the command name.
	            sc.useDelimiter("¤"); 
	            TVLog.i("TVPlayListManager/processLine","Parsing " + line);
	            if (sc.hasNext()) {       
	            	String st = sc.next();
	            	int commandN = getCommandNumber(st);
	            	TVLog.i("TVPlayListManager/processLine","Command entry: " + line + " for command " + st);
	            	
	            	String name1 = null;
	            	String name2 = null;
	            	int x = 0;
	            	int y = 0;
	            	long duration = Long.MAX_VALUE;
	            	switch( commandN) {
		            	case -1:
		            		// This is an element, not a command
		            		TVLog.e("TVPlayListManager/processLine","Syntax error in playlist");
		            		break;
			            // Fields are URL, x and period in ms; a missing or bad period falls back
			            // to 60000 ms. If x fails to parse, the period is not read either.
			            case 0: // web page
			                if (sc.hasNext()) {
			                	name1 = sc.next();
			                	if (sc.hasNext()) {
			                		try {
			                			x = Integer.parseInt(sc.next());
			                			if (sc.hasNext()) 
			                				duration=Long.parseLong(sc.next());
			                		} catch( Throwable t) {
			                		}
			                	}
			                	long period = duration == Long.MAX_VALUE ? 60000L : duration;
			                	// webEngine 1 selects the Gecko page, which does not take x.
			                	if( TVPrefs.webEngine != 1)
			                		return new ELWebPage(localRoot, name1, x, period, false, 0, 0L);
			                	return new ELGeckoPage(localRoot, name1, period, name1);
			                }
			                break;
			            case 1: // overlay, logo
			                if ( sc.hasNext()) {
			                	// The first field is parsed outside the inner try, so a bad value
			                	// reaches the outer catch and the line yields nothing. Fields come
			                	// as y, x, name2, name1, with x defaulting to 1 and name2 to "".
			                	y = Integer.parseInt(sc.next());
			                	try {
			                		x = sc.hasNext() ? Integer.parseInt(sc.next()) : 1;
			                		name2 = sc.hasNext() ? sc.next() : "";
			                		name1 = sc.hasNext() ? sc.next() : null;
			                	} catch( Exception e) {
			                		// Malformed optional field, no element
			                		break;
			                	}
			                	return new ELOvLogo(localRoot, name1, y, x, "", name2);
			                }
			                break;
			            case 2: // overlay, date and hour
			                if (sc.hasNext()) {
			                	// Fields are x, then y (default 1), then the label (default "").
			                	x = Integer.parseInt(sc.next());
			                	try {
			                		y = sc.hasNext() ? Integer.parseInt(sc.next()) : 1;
			                	} catch( Exception e) {
			                		// Malformed optional field, no element
			                		break;
			                	}
			                	name1 = "";
			                	if( sc.hasNext())
			                		try {
			                			name1 = sc.next();
			                		} catch( Throwable t) {
			                		}
			                	return new ELOvClock( x, y, name1);
			                }
			                break;
			            case 3: // overlay, scrolling text
			                if ( sc.hasNext()) {
			                	int scrollSpeed=Integer.parseInt(sc.next());
			                	int fontSize;
			                	int color = 255, color2 = 255, color3= 255; //dummy values, will be reconstructed
			                	try {
			                		// Font size is required; a missing or bad value breaks out
			                		// with no element.
			                		fontSize = Integer.parseInt(sc.next());
			                		name1 = sc.hasNext() ? sc.next() : "";
			                		if( sc.hasNext()) {
			                			Scanner sc2 = new Scanner("");
			                			// The fourth field is consumed here so that the following
			                			// field lands in name2.
			                			sc.next();
			                			sc2.useDelimiter(","); 
			                			if (sc2.hasNext()) { 
			                				color = Integer.parseInt(sc2.next());
			                				if( sc2.hasNext()) {
			                					color2 = Integer.parseInt(sc2.next());
			                					if (sc2.hasNext())
			                						color3 = Integer.parseInt(sc2.next());
			                					else
			                						color3 = 255;
			                				}  else {
			                					color2 = 255;
			                					color3 = 255;
			                				}
			                			} else {
			                				color2 = 255;
			                				color3 = 255;
			                			}
			                			sc2.close();
			                		}
			                		name2 = sc.hasNext() ? sc.next() : "";
			                	} catch( Exception e) {
			                		// Malformed optional field, no element
			                		break;
			                	}
			                	return new ELOvScrollText(name2, scrollSpeed, fontSize, color, color2, color3, name1);
			                }
			                break;
			            case 20:
			            case 4: // M Zone
			                if (sc.hasNext()) {
			                	x = Integer.parseInt(sc.next());
			                	if (sc.hasNext()) {
			                		y = Integer.parseInt(sc.next());
						            if (sc.hasNext()) { 
						            	// The zone is built only when x, y and the duration are
						            	// all present, and only then is isMZB updated.
						            	int zoneDuration = Integer.parseInt(sc.next());
						            	// Set the MZB Flag                			
						            	isMZB = (commandN == 20) ? true : false;
						            	return new ELMultiZone( y, zoneDuration, x, isMZB);
						            }		
			                	}	                	
			                }
			                break;
			            case 5: //ZF
			                if (sc.hasNext()) { 
			                	int mode = Integer.parseInt(sc.next());
			                	if (sc.hasNext()) { 
			                		int startIndex = Integer.parseInt(sc.next());
			                		if (sc.hasNext()) { 
			                			int endIndex = Integer.parseInt(sc.next());
			                			if (sc.hasNext()) { 
			                				int nbPerZone = Integer.parseInt(sc.next());
						        			if (sc.hasNext()) { 
						        				int transition = Integer.parseInt(sc.next());
							        			// Inverse flag polarity if mzb
							        			if(isMZB )
							        			{
							        				// Inside a multi-zone block modes 0 and 1 swap; any
							        				// other mode passes unchanged.
							        				if(mode==1)
							        					mode=0;
							        				else if(mode==0)
							        					mode=1;
							        			}
						        				if (mode==0)
						        					return new ELMZPlayList(localRoot,startIndex,endIndex,nbPerZone, transition, mode);
						        				else
						        					return new ELMZPlayList(localRoot,startIndex,endIndex,nbPerZone, transition, mode);							        				
						        			}
			                			}
			                		}
			                	}
			                }
			                break;                    
			            case 6: // MZF
			                return new ELMZF();
			            case 7: //End MZone
			                return new ELMZEnd();
			            case 18: // MasterDB
			                if (sc.hasNext()) {
			                	String dbName = sc.next().replaceAll("\\\\", "/");
			                	return new ELMasterDB( localRoot, dbName, true);
			                } else {
			                	TVLog.w("TVPlayListManager/processLine", "Missing master database path");
			                }
			                break;
			            case 11:
			            case 12:
			            case 13:
			            case 14:
			                // These commands pass their name and first value through as a
			                // parameter; without a value nothing is built.
			                if (sc.hasNext())            
			                	return new ELCmdParam(st, sc.next());
			                break;
			            case 10:
			            case 15:
			            case 16:
			                if (sc.hasNext())            
			                	return new ELCmdParam(st, sc.next());
			            	break;
                        case 8: // TVT Command
	            		    if (sc.hasNext()) {            
	       		                 String cmdFileName=sc.next();

	       		              	 String path = localRoot + cmdFileName;
	       		                 if( TVPrefs.localMode != 1)
	       		                 	path = TVUtils.removeLocalRoot(cache.getLocalFileName(TVPrefs.remoteRoot + cmdFileName, false), localRoot); 
		                 	     // A null path keeps the name from the playlist.
		                 	     if( path != null)
	                 	        	cmdFileName = path;
	            		         File file = new File(localRoot+cmdFileName);
	            		        
	            		         SAXBuilder builder = new SAXBuilder();
	            		         // External entities resolve to nothing
	            		         builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
	            		         boolean exist = file.exists();
	            		        
	            		         if (exist) {
	            		        	 try {
	            		        		 InputStream in = new FileInputStream(file);
	            		        		 Document doc = builder.build(new InputStreamReader(in, "UTF8"));
	            		        		 in.close();  
	            		        		 Element nodeRoot = doc.getRootElement();
	            		      		     // Only a COMMAND root yields an element. Any other root,
	            		      		     // an unknown TYPE (negative number) or a parse error
	            		      		     // gives null.
	            		      		     if (nodeRoot != null && nodeRoot.getName().equals("COMMAND")) {
	            		      		    	 // Display the type
	            		      		    	String commandType =  nodeRoot.getAttributeValue("TYPE");
	            		      		    	TVLog.i("TVPlayListManager/processLine","Type of command: " + commandType);
	                      		      		int TVTCommandNumber = getTVTComNumber(commandType);
	  
	                      		      		if( TVTCommandNumber < 0)
	                      		      			return null;
	                      		      		
	                      		      		ELCommand cmd = new ELCommand(localRoot, commandType, cmdFileName);
	                      		      		base = cmd;
		       		                        // Let's get the parameters
		       		                        switch( TVTCommandNumber) {
		       		                        	case 8: // Serial command, get the parameters
			                                        String serialParams[] = {"PORT","BAUD_RATE", "DATA_BITS", "PARITY", "STOP_BITS"};   

			                                        // Get the serial configuration
		                                        	Element paramArray = nodeRoot.getChild("SERIAL_CONFIG"); 
		       		                                // DELAY and DATAS are read only inside this block,
		       		                                // so a command without SERIAL_CONFIG gets no delay
		       		                                // or data either.
		       		                                if( paramArray != null) {
		       		                                	for( int i=0; i < 5; i++) {
			                                        		Element param = paramArray.getChild(serialParams[i]);
			                                        		if( param != null) {
			                                        			cmd.addParameter(new ELCmdParam(serialParams[i], param.getText()));
			                                        		}
		       		                                	} 

		       		                                	// Get the serial delay
		       		                                	Element delayArray = nodeRoot.getChild("PARAMS"); 
		       		                                	if( delayArray != null) {
	                                        				Element param = delayArray.getChild("DELAY");
	                                        				if( param != null) 
		       		                                			cmd.addParameter(new ELCmdParam("DELAY", param.getText()));
		       		                                	}
			                                        
		       		                                	// Get the serial datas
		       		                                	Element dataArray = nodeRoot.getChild("DATAS");
		       		                                	if( dataArray != null) {
		       		                                		Element param;
		       		                                		// Data items D0, D1 and so on are read until the
		       		                                		// first missing index.
		       		                                		for( int i=0; (param = dataArray.getChild("D" + i)) != null; i++) 
			                                        			cmd.addParameter(new ELCmdParam("D" + i, param.getText()));
		       		                                	}
		       		                                }
		       		                                break;
		       		                        	case 6: // UDP Command
		       		                        		Element paramArray2 = nodeRoot.getChild("PARAMS"); 
		       		                        		if( paramArray2 != null) {
		       		                        			Element param = paramArray2.getChild("PORT");
		       		                        			if( param != null) {
		       		                        				try {
		       		                        					// Only a numeric port is kept, and it is stored
		       		                        					// normalized, so "0080" is stored as "80". A
		       		                        					// non-numeric port is dropped without a log.
		       		                        					int UDPPort = Integer.parseInt(param.getText());
		       		                        					TVLog.i("TVPlayListManager/processLine","UDP Port: " + UDPPort);     		
		       		                        					cmd.addParameter(new ELCmdParam("PORT",Integer.toString(UDPPort)));
		       		                        				} catch( Throwable t) {                    			
		       		                        				}
		       		                        			}	
		       		                        			
		       		                        			param = paramArray2.getChild("INPUTMODE");
		       		                        			if( param != null) {
		       		                        				try {
		       		                        					cmd.addParameter(new ELCmdParam("INPUTMODE",param.getText()));
		       		                        				} catch( Throwable t) {
		       		                        				}
		       		                        			}
		       		                        		} 
		       		                        		break;
		       		                        		
		       		                        	case 25:
		       		                        	case 12: 
		       		                        		cmd.isController = true;
		       		                        		// Controllers also take the input mode
		       		                        	case 2:
		       		                        	case 13:
			                                   		Element paramArray3 = nodeRoot.getChild("PARAMS"); 
		       		                        		if( paramArray3 != null) {
		       		                        			Element param = paramArray3.getChild("INPUTMODE");
		       		                        			if( param != null) 
		       		                        				try {
		       		                        					cmd.addParameter(new ELCmdParam("INPUTMODE",param.getText()));
		       		                        				} catch( Throwable t) {
		       		                        				}
		       		                        		} 		       		                        		
		       		                        		break;
		       		                        }
	            		      		     }
	            		        	 }   
	            			        catch (IOException iox) {
	            			        	TVLog.e("TVPlayListManager/processLine", "Command: " + iox.getMessage());		        	
	       			        		} catch (JDOMException e) {
	       			        			TVLog.e("TVPlayListManager/processLine", "Command: " + e.getMessage());		        	
	       			        		} 	
	            		         }
	               			}
	            		    break;
    		            case 9: // command, end
    		                return new ELCmdEnd();
    		            case 19: // Master DB End
    		            	return new ELMasterDBEnd();
			            case 17: // Database
			                if (sc.hasNext()) {            
				            	// If the file name is options.xml it's a special file
				            	String name = sc.next();
				            	// The options database is kept globally in TVPrefs.options and
				            	// also returned as the element. Its path is rebuilt under the
				            	// TVTCloud databases folder.
				            	if( name.toLowerCase().endsWith("options.xml")) { 
				            		TVLog.i("TVPlayListManager/processLine", "Found options database");
				            		TVPrefs.options = new ELOptions( localRoot, "TVTCloud:medias/misc/databases/" + name.replaceAll("\\\\", "/"));
				            		return TVPrefs.options;
				            	} else {	
				            		// Other databases expect a name, a number and a design, and
				            		// the number is skipped. They only register in databases and
				            		// produce no element.
				            		if( sc.hasNext()) 
				            			sc.next(); // In AC DB, get the DB number
				            		else {
				            			TVLog.e("TVPlayListManager/processLine", "Missing number in TVTDatabase command");
				            			break;
				            		}
				            		if( sc.hasNext()) {
				            		    String design = sc.next();
				            		    TVLog.i("TVPlayListManager/processLine", "Command database " + name + " design " + design);
				            		    addDatabase( new Database( name, design));
				                	} else {
				                		TVLog.e("TVPlayListManager/processLine", "Missing design in TVTDatabase command");
				                	}
				            	}
			                } else {
			                	TVLog.e("TVPlayListManager/processLine", "Missing name in TVTDatabase command");
			                }
			                break;		 
			            default:
			                break;
                    }                    	
                }
            } catch( Exception ex) {
            	TVLog.w("TVPlayListManager/processLine", ex.toString());
            }
            finally {
            	sc.close();            
            }
        }

        // base holds an element only from branches that do not return directly: PowerPoint, image,
        // video and design lines and the TVT command file. Otherwise it is null.
        return base;
    }

}
