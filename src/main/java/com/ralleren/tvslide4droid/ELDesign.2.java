package com.ralleren.tvslide4droid;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class ELDesign extends ELBase
{
	// Design loaded in memory
	XMLDesign xmlDesign = null;
	// Script engine
	   final TVScriptEngine scriptEngine = new TVScriptEngine(this);
	// Delay counter: if set, next time to try to reload content
	   private DelayCounter nextReload = null;

	   // Transformation parameters for string parser
	   TVStringParserParams parserParams = new TVStringParserParams();
	   public XMLDesignBDD getBDDByName (final String n)
	{
	// Gives null when no BDD has this name.
	final int i = this.getBDDIndexByName (n);
	if (i >= 0)
	{
	  return this.xmlDesign.xmlBDD.get (i).xmlDesignBDD;
	}
	return null;
	}
   public class XMLDesignVideo extends XMLDesignObjectG
	   {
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
	       @Override
	       public boolean isFileProtected (final String fileName)
	       {
	         // The name is compared as stored, ignoring case.
	         return (fileName.equalsIgnoreCase(this.nomVideo));
	       }
	       @Override
	       public String getDetails()
	       {
	         return super.getDetails();
	       }
	   } 
   public class XMLDesignBackground extends XMLDesignObjectG
   {
       public String nomImage = "";
       @Override
       public boolean isFileProtected (final String fileName)
       {
         // Backslashes in the stored name become "/" before the case-insensitive comparison, so
         // fileName is expected with "/" separators.
         return (fileName.equalsIgnoreCase(this.nomImage.replace ("\\", "/")));
       }
       @Override
       public String getDetails()
       {
         return super.getDetails();
       }
   } 
   public class XMLBDD
   {
   	public String Core = "";
   	public String decodedCore = "";
       public XMLDesignBDD xmlDesignBDD = new XMLDesignBDD();
   }
   // Sound entry before download / processing
   static class SoundEntry
   {
   	/**
   	 * Duration comes from the digits after the last "-" of a sequence entry.
   	 */
   	long		duration;
   	String	filePath;
   }

   /*
    * Returns true if the relative name resolves to a location inside the root folder
    */
   private static boolean isInsideFolder (String root, String name)
   {
   	try
   	{
   		// Canonical paths resolve "." and ".." before the prefix test. A null or empty root means
   		// the current directory. An IOException from resolving either path makes the entry count
   		// as outside.
   		final File base = new File ((root == null || root.isEmpty()) ? "." : root).getCanonicalFile();
   		final File target = new File (base, name).getCanonicalFile();
   		String basePath = base.getPath();
   		// The trailing separator stops a sibling folder from matching by prefix. With root
   		// "/data/root", the target "/data/root2/x" must not pass.
   		if (!basePath.endsWith (File.separator))
   			basePath += File.separator;
   		return target.getPath().startsWith (basePath);
   	}
   	catch (IOException e)
   	{
   		return false;
   	}
   }
   
   /*
	 * Extract design media files, either from the zip archive or from the server
	 * Returns the number of errors
	 */
	int extractFiles (String remoteRoot, String fileName)
				{
					if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Extracting files from " + fileName);

						// Error counter
						int myErrorCount = 0;
						
						// Media are taken from the archive when the design is a zip, otherwise
						// from the server. The return value is the total error count. It stays 0
						// only if every entry and download succeeded, and a design that fails to
						// load returns 0 after logging.
						if (loadDesign (fileName) == true)
						{
							if (this.fileName.endsWith (".zip"))
							{
								TVUtils.setInfoService ("Extracting files for design " + fileName);
								
								try
								{
									final ZipFile ziped = new ZipFile (fileName);
									
									List <FileHeader> fileHeaders = ziped.getFileHeaders();
									for (int i = 0; i < fileHeaders.size(); i++)
									{
										final FileHeader zFile = fileHeaders.get(i);
										final String fileFullName = zFile.getFileName();		// Path and Name of file inside the ZIP
										final String unifiedFileName = fileFullName.replace ("\\", "/");
										// Entries are checked with the ".tmp" suffix because that
										// is the name actually written. Any entry whose canonical
										// path leaves localRoot, for example through "..", is
										// skipped and counted as an error rather than extracted.
										if (!isInsideFolder (localRoot, unifiedFileName + ".tmp"))
										{
											TVLog.e("ELDesign/extractFiles", "Skipping entry " + fileFullName + " from " + fileName + ": path outside of " + localRoot);
											myErrorCount++;
											continue;
										}
										final String xtrFileName = localRoot + unifiedFileName;		// File name 
										
										File xtrFile = new File (xtrFileName);
										if (!xtrFile.exists())
										{
											// When no final file exists yet, the CRC is checked
											// against a ".tmp" left by an earlier run, so an
											// already extracted but unrenamed file is not
											// extracted again.
											xtrFile = new File (localRoot + unifiedFileName + ".tmp");
										}
										TVUtils.setInfoService ("Extracting design " + fileName + " checking CRC32 of " + fileFullName);
					
										// Compare CRC32 with the existing file
										long crc32 = zFile.getCrc32();
										boolean identical = TVUtils.isCrc32Equal(xtrFile, crc32);
										
										if (!identical)
										{
											final String tmpFileName = unifiedFileName + ".tmp";
											TVUtils.setInfoService ("Extracting design " + fileName + " file " + fileFullName);
											if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Extracting media file " + fileFullName + " into " + localRoot + tmpFileName);
											// Whichever file failed the CRC check, final or
											// ".tmp", is removed before the entry is written again
											// as ".tmp".
											if (xtrFile.exists())
											   xtrFile.delete();
											try
											{
											   // A failure on one entry is counted and the loop
											   // goes on with the next entry.
											   ziped.extractFile (fileFullName, localRoot, null, tmpFileName);
											}
											catch (Throwable t2)
											{
											   TVLog.e("ELDesign/extractFiles", "Failed to extract " + tmpFileName + " from " + fileName + ": " + t2.toString());
											   myErrorCount++;
											}
										}
									}
								}
								catch (Throwable t)
								{
								   // Opening or reading the archive failed. The info service is
								   // cleared here because this path returns before the common
								   // exit.
								   TVLog.e("ELDesign/extractFiles", fileName + ": " + t.toString());
								   myErrorCount++;
								   TVUtils.clearInfoService();
								   return myErrorCount;
								}
							}
							else
							{
								TVUtils.setInfoService ("Downloading media files for design " + fileName);
							   if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Extracting files from server for design " + fileName);

							   int aPageCounter = 0;

							    while (aPageCounter < this.xmlDesign.pages.size())
							    {
							        final XMLDesignPage aPage = this.xmlDesign.pages.get (aPageCounter);
							        final long now = MyCalendar.getInstance().getTime().getTime() / 1000;
							       if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Page time comparison - page = " + aPage.dateFin + " - now = " + now);
							        // dateFin is in seconds since the epoch, as is now. Zero means
							        // no end date, and only pages that have not yet ended get
							        // their media downloaded.
							        if ((aPage.dateFin == 0) || (aPage.dateFin > now))
							        {
							        	if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Page " + aPageCounter + " loading");

							            int aObjectCounter = 0;

							            while (aObjectCounter < aPage.objets.size())
							            {
							                final XMLDesignObject aObject = aPage.objets.get (aObjectCounter);
							                String myFileName = null;
							                String dbg = "Object " + aObjectCounter + ": layer " + aObject.objg.layer + " - ";

							                switch (aObject.typeObjet)
							                {
							                    case 1:
							                        {
							                            dbg += "Background => ";
							                            
							                            final XMLDesignBackground aBackground = (XMLDesignBackground)aObject.objg;
							                            // The ID is read before the field copy and written
							                            // back after it, so the new image keeps the
							                            // background's ID whatever the copy sets.
							                            final int objUniqueID = aBackground.uniqueID;
							                            // A background becomes a full-screen image at layer
							                            // 0 sized to the design resolution. It then falls
							                            // through to the image case so its file is
							                            // downloaded the same way.
							                            aObject.typeObjet = 2; // Image
							                            XMLDesignImage anewitem = new XMLDesignImage();
							                            ClassFieldsTools.copy (aBackground, anewitem);
							                            aObject.objg = anewitem;
							                            aObject.objg.uniqueID = objUniqueID;
							                            aObject.objg.dx = 0;
							                            aObject.objg.dy = 0;
							                            aObject.objg.tx = this.xmlDesign.params.resx;
							                            aObject.objg.ty = this.xmlDesign.params.resy;
							                            aObject.objg.layer = 0;
							                        }
							                    // No break

							                    case 2:
							                        {
							                            // Reached directly and by fall-through from case 1.
							                            // The language-specific file is tried first. Only
							                            // when there is none, or its download returns
							                            // non-zero, is nomImage transformed and used.
							                            dbg += "Image: ";
							                            final XMLDesignImage aImage = (XMLDesignImage)aObject.objg;
							                            // Language specific file downloaded => nothing else to download
							                            if (aImage.langFName == null || downloadDesignFile(remoteRoot, aImage.langFName) != 0)
							                            {
							                                // Use parser parameters for file name transformation
							                                myFileName = TVUtils.transformFileName(aImage.nomImage, parserParams);
							                                
							                                // Simplified handling for multiple images
							                                if (myFileName.contains(","))
							                                {
							                                	// We have a comma-separated list of image files
							                                	aImage.multipleFiles = myFileName.split(",");
							                               		// Every listed file is downloaded here and adds its
							                               		// own errors. myFileName is then cleared so the
							                               		// common download after the switch is skipped.
							                               		dbg += "(MULTIPLE) " + myFileName;
							                                	for (int i = 0; i < aImage.multipleFiles.length; i++)
							                                	{
							                                		if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Downloading " + aImage.multipleFiles[i]);
							                                		myErrorCount += downloadDesignFile(remoteRoot, aImage.multipleFiles[i]);
							                                		aImage.multipleFiles[i] = TVUtils.fixAndroidFilename(aImage.multipleFiles[i]);
							                                	}
							                                	myFileName = null;
							                                }
							                            }
							                        }
							                    break;

							                    case 6:
							                        {
							                            dbg += "Text: ";
							                            final XMLDesignText aText = (XMLDesignText)aObject.objg;
							                            // Only text objects with a positive cont_h and a
							                            // definition file download anything. The file goes
							                            // to a ".tmp" name unless sameFileSize reports 1 for
							                            // the local copy. Only a download result of 2 counts
							                            // as an error.
							                            if (aText.cont_h > 0)
							                            {
							                            	if (!aText.cont_definitionFile.isEmpty())
							                            	{
							                            		String localFile = TVUtils.fixAndroidFilename(aText.cont_definitionFile, true);
						                            			String remoteFile = TVUtils.fixRemoteRoot(aText.cont_definitionFile, remoteRoot, isContentPublished());
						    			                		// Do not download if already extracted
						    			                		if (TVUtils.sameFileSize(localRoot+localFile, null) != 1)
						    			                		{
						    			                			// Download readable text file
						    			                			int result = TVUtils.downloadFile(localRoot + localFile + ".tmp", remoteFile, null, false);
						    			                			if (result == 2)
						    			                			{
						    			                				myErrorCount++;
						    			                			}
						    			                		}
							                            	}
							                            }
							                        }
							                    break;

							                    case 3:
							                        {
							                            dbg += "Anim: ";
							                            final XMLDesignAnim aAnim = (XMLDesignAnim)aObject.objg;
							                            
								                            switch (aAnim.transparent)
								                            {
								                            	case 10: // PDF File
									                            	{
									                            		// Special case: PDF file
									                            		dbg += "(PDF) ";
									                            		// Handle parameters: use ¤ as separator
									                            		final String 	mySeparator = "¤";
									                            		// PDF names carry parameters after "¤". For
									                            		// "doc.pdf¤p2", animParams becomes "p2" and nomAnim
									                            		// becomes "doc.pdf". A name without "¤" is used as
									                            		// is.
									                            		int 		mySepIndex = aAnim.nomAnim.indexOf (mySeparator);
									                            		if (mySepIndex >= 0)
									                            		{
									                            			if( mySepIndex < aAnim.nomAnim.length() )
									                            				aAnim.animParams = aAnim.nomAnim.substring (mySepIndex+1);
									                            			
									                            			// Get Anim name without the separator
									                            			aAnim.nomAnim = aAnim.nomAnim.substring (0, mySepIndex);
									                            		}
									                            		myFileName = aAnim.nomAnim;
									                            	}
								                            	break;
								                            	
								                            	case 1: // Numbered sequences
							                                {
							                                	// Find the numbered files of the sequence
							                            		TVUtils.AnimFileInfo afi = TVUtils.getAnimFileInfo (aAnim.nomAnim);
							                            		
							                            		if (afi != null)
							                            		{
							                            			// Files are fetched upward from afi.first until the
							                            			// first download that fails. animFileInfo is set
							                            			// only if at least one file arrived, so a sequence
							                            			// with no downloadable file leaves it null.
							                            			int animFileNumber = afi.first;
							                            			while (animFileNumber >= 0)
								                            		{
																			String animFileName = TVUtils.getAnimFileName (afi.coreName, afi.extension, afi.digits, animFileNumber);
															   			if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Anim file " + animFileName);
										                                    if (downloadDesignFile (remoteRoot, animFileName, true) == 0)
										                                    {
										                                    	if (aAnim.animFileInfo == null)
										                                    		aAnim.animFileInfo = afi;
										                                    	animFileNumber++;
										                                    }
										                                    else
										                                    	animFileNumber = -1; // no more files - stop process
								                            		}
								                            		
							                            			if (aAnim.animFileInfo != null)
									                            		{
									                            			if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Anim Local Core " + aAnim.animFileInfo.coreName + 
									                            					" digits " + aAnim.animFileInfo.digits + " extension " + aAnim.animFileInfo.extension + " from " + aAnim.animFileInfo.first);
									                            		}
							                            		}
							                            		else
							                            		{
							                            			// When the name has no numbered pattern, it is
							                            			// downloaded as a single file.
							                            			myFileName = aAnim.nomAnim;
							                            		}
								                            	}
								                            break;
								                            
								                            // Other anim kinds download nothing, since
								                            // myFileName stays null.
								                            default:
								                            break;
								                            }
								
							                        }
							                    break;

							                    case 4:
							                        {
							                            dbg += "Video: ";
							                            final XMLDesignVideo aVideo = (XMLDesignVideo)aObject.objg;
							                            int j = aVideo.nomVideo.lastIndexOf("¤"); // tag
							                            // The name is split at the last "¤" only when at
							                            // least two characters follow it. For "p¤ab", params
							                            // is "p" and nomVideo is "ab". For "p¤a", nothing is
							                            // split.
							                            if (j >= 0 && j < (aVideo.nomVideo.length()-2))
							                            {
								                            aVideo.params = aVideo.nomVideo.substring(0, j);
								                            aVideo.nomVideo = aVideo.nomVideo.substring(j + 1);
							                            }
							                            // Names starting with "camera:", in any case, are
							                            // not files and are never downloaded.
							                            if (!aVideo.nomVideo.toLowerCase().startsWith("camera:"))
							                            {
							                            	myFileName = aVideo.nomVideo;
							                            }
							                        }
							                    break;

							                    case 5:
							                        {
							                            dbg += "Audio: ";
							                            final Scanner sc = new Scanner(((XMLDesignSon)aObject.objg).Sequence);
							                
							                            sc.useDelimiter (",");
							                
							                            while (sc.hasNext())
							                            {
							                                try
							                                {
								                            	String soundString = sc.next();
								                            	// Translate \ into / + remove path if needed
							                            		soundString = TVUtils.fixServerLocalFilename (soundString);
								                            	// Each comma-separated entry is "path-duration",
								                            	// split at the last "-". Entries without "-" are
								                            	// skipped. Non-digits are stripped from the
								                            	// duration, so "clip-12s" gives duration 12.
								                            	int separatorPos = soundString.lastIndexOf("-");
							                                    if (separatorPos >= 0)
							                                    {
							                                    	SoundEntry soundEntry = new SoundEntry ();
						                                    		soundEntry.filePath = TVUtils.fixAndroidFilename (soundString.substring(0, separatorPos));
						                                    		// A duration with no digits throws here. The catch
						                                    		// below then stops the whole sequence, so later
						                                    		// entries are neither recorded nor downloaded.
						                                    		soundEntry.duration = Long.parseLong (soundString.substring(separatorPos+1).replaceAll("[^\\d]", ""));
									                            	if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Sound entry: " + soundEntry.filePath + " duration " + soundEntry.duration);
									                            	((XMLDesignSon)aObject.objg).entries.add(soundEntry);
									                            	
						                            				String sourceFile = TVUtils.fixRemoteRoot(soundString.substring(0, separatorPos).replaceAll("\\\\","/"), remoteRoot, isContentPublished());
								                                    final String destFile = soundEntry.filePath;
								
								                                    // Decide if file has to be downloaded or if it already exists - cancel file extraction / download if so
								                		                if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", sourceFile + " => " + localRoot + destFile);
								                		                // The download is skipped when sameFileSize reports
								                		                // 1 for the local file. Otherwise the file is
								                		                // written to a ".tmp" name, and only a result of 2
								                		                // counts as an error.
								                		                if (TVUtils.sameFileSize(localRoot+destFile, null) != 1)
								                		                	if (TVUtils.downloadFile(localRoot+destFile + ".tmp", sourceFile, null, false) == 2)
								                		                		myErrorCount++;
							                                    }
						                                }
							                                catch (final Throwable aException)
							                                {
							                                	// Stop processing the sequence on error
							                                	break;
							                                }
							                            }
							                        }
							                    break;

							                    default:
							                		break;
							                }
							                
							                if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", dbg + myFileName);
							
							                // Empty or null name => skip download
							                if ((myFileName == null) || (myFileName.isEmpty()))
							                {
								               if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "invalid filename, empty or null, skipping download");
							                }
							                else
							                	myErrorCount += downloadDesignFile(remoteRoot, myFileName);
							                aObjectCounter++;
							            } // Loop over all page items
							        } else {
							        	if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "Page " + aPageCounter + " ignored because end date is in the past");
							        }

							        aPageCounter++;
							    } // Loop over all pages
						}
						   if(TVLog.logLevel >= 2)TVLog.i("ELDesign/extractFiles", "File extraction from server finished.");
				}
				else
			   {
			   	TVLog.e("ELDesign/extractFiles", "Failed to extract design files: failed to load design " + this.getName());
			   }
				TVUtils.clearInfoService();
				return myErrorCount;
			}
	 /*
    * Update specified BDD
    */
   public void updateBDD (int recordset)
   {
   	// Indexes outside the BDD list, or a null BDD, are only logged and nothing is updated.
   	if ((recordset >= 0) && (recordset < this.xmlDesign.xmlBDD.size()))
   	{
   		XMLDesignBDD bdd = this.xmlDesign.xmlBDD.get(recordset).xmlDesignBDD;
   		if (bdd != null)
				   bdd.update(recordset);
   		else
				   TVLog.w("ELDesign/updateBDD", "BDD is null");
   	}
   	else
			   TVLog.w("ELDesign/updateBDD", "Recordset out of range");
   }
   
    /*
     * Get Local BDD instance by name
     */
    public int getBDDIndexByName (final String n)
    {
        // Returns the first BDD whose name equals n, or -1. Callers such as getBDDByName treat -1
        // as not found.
        for (int i = 0; i < this.xmlDesign.xmlBDD.size(); i++) 
        {
        	 if (this.xmlDesign.xmlBDD.get(i).xmlDesignBDD.name.equals(n))
        		 return i;
        }
        return -1;
    }
    /*
     * Modify local BDD remote URL - use injectedName in XMLDesignBDD
     */
    public void changeBDDUrl (final int bdd, final String newURL)
    {
        // The new URL is stored as injectedName. An out-of-range index is logged and changes
        // nothing.
        if ((bdd >= 0) && (bdd < this.xmlDesign.xmlBDD.size()))
        {
        	XMLBDD xmlBDD = this.xmlDesign.xmlBDD.get(bdd);
        	if(TVLog.logLevel >= 2)TVLog.i("ELDesign", "BDD " + bdd + " injected name " + newURL);
        	xmlBDD.xmlDesignBDD.injectedName = newURL;
        }
        else
        {
        	if(TVLog.logLevel >= 2)TVLog.i("ELDesign", "BDD index " + bdd + " is out of bounds");
        }
    }
    /*
     * Get room reservation info from script engine
     */
    public TVScriptEngine.RoomBookingInfo getScriptRBInfo ()
    {
    	return scriptEngine.getRbInfo();
    }
    /*
     * Provide script engine with room reservation info
     */
    public void setScriptRBInfo (TVScriptEngine.RoomBookingInfo info)
    {
    	scriptEngine.setRbInfo(info);
    }
   /*
    * Get Room booking info for specified room
    * --> FIND RECORDSET
    * --> SEARCH ROOM NAMED searchName
    * reservationMode is not used here
    */
	   public TVScriptEngine.RoomBookingInfo getRBRoomInfo (int reservationMode,
   		int recordsetRooms, int recordsetEvents, String searchName, int roomID)
   {
   	// The events recordset is refreshed before the rooms are searched. An invalid or null events
   	// recordset is only logged, and the room search still runs.
   	if(TVLog.logLevel >= 2)TVLog.i("ELDesign", "getRBRoomInfo in recordsets " + recordsetRooms + " and " + recordsetEvents + " name " + searchName);
   	// If EVENTS are defined, make sure that they are up to date
		   if ((recordsetEvents >= 0) && (recordsetEvents < this.xmlDesign.xmlBDD.size()))
		   {
		   	XMLDesignBDD bdd = this.xmlDesign.xmlBDD.get(recordsetEvents).xmlDesignBDD;
		   	if (bdd != null)
				   bdd.update(recordsetEvents);
		   	else
				   TVLog.w("ELDesign", "Event BDD is null");
		   }
		   else
			   TVLog.w("ELDesign", "Events recordset out of range");
   	if ((recordsetRooms >= 0) && (recordsetRooms < this.xmlDesign.xmlBDD.size()))
   	{
   		XMLDesignBDD bdd = this.xmlDesign.xmlBDD.get(recordsetRooms).xmlDesignBDD;
   		if (bdd != null)
   		{
				   bdd.update(recordsetRooms);
				   // Browse records, and read every value
				   final int records = bdd.getSize();
				   int i = 0;
				   for (i = 0; i < records; i++)
				   {
					   // Read "name" property and compare it with searched value
					   final String roomName = bdd.getValue(i, "name");
					   if(TVLog.logLevel >= 2)TVLog.i("ELDesign", bdd.name + " record " + i + " comparing " + roomName + " and " + searchName);
					   // The first record whose "name" equals searchName and has non-empty "id"
					   // and "configId" wins. A matching record missing either is logged and the
					   // search continues.
					   if (searchName.equals(roomName))
					   {
						   // Found the one we're looking for
						   // Read other fields
						   if(TVLog.logLevel >= 2)TVLog.i("ELDesign", "Found room " + roomName + " in recordset");
						   final String name = bdd.getValue(i, "id");
						   final String idExch = bdd.getValue(i, "configId");
						   final String nearRooms = bdd.getValue(i, "nearRooms");
						   final String bElt = bdd.getValue(i, "idBElt");
						if (name != null && idExch != null && !name.isEmpty() && !idExch.isEmpty())
						{
							   final TVScriptEngine.RoomBookingInfo result = new TVScriptEngine.RoomBookingInfo(name, idExch, recordsetRooms, recordsetEvents, nearRooms, bElt);
							// ID
							result.roomID = (roomID >= 10000 ? Integer.toString(roomID) : name);
							// Relay
							result.setRelayInfo (bdd.bookingHeader.relayURL, bdd.bookingHeader.relayUser, bdd.bookingHeader.relayPassword);
							return result;
						}
						else
							TVLog.w("ELDesign", "Error reading room info: >" + name + "< - >" + idExch + "<");
					   }
				   }
   		   }
   		   else
   				   TVLog.w("ELDesign", "Room BDD is null");
   		}
   		else
				  TVLog.w("ELDesign", "Rooms recordset out of range");
   	// No match
   	return null;
   }
   /*
    * Find near rooms which are free
    */
	   public String[] findRBNearbyFreeRooms (int recordsetRooms, String[] nearRooms, String beginning, String duration)
	   {
		   // No free room => return empty array
		   String[] dummy = new String[0];
		   ArrayList<String> arr = new ArrayList<String>();
		   int i = 0;
		   for (i = 0; i < nearRooms.length; i++)
		   {
			   if (isRBRoomFree (recordsetRooms, nearRooms[i], beginning, duration))
			   {
				arr.add(nearRooms[i]);
			   }
		   }
		   if (!arr.isEmpty())
		   {
			String[] result = new String[arr.size()];
			for (i = 0; i < arr.size(); i++)
			{
				result[i] = arr.get(i);
			}
			return result;
		   }
		   else 
			   return dummy;
	   }
	   /*
	    * Select the EVENT where room_name==configName && idEvent==IDEvent
	    * return recordset index or -1
	    */
		public int selectEventFromID (XMLDesignBDD bdd, String IDEvent)
		{
			new MyDate();
			// The configured room is userVariables[0]. The first event of that room with a
			// matching idEvent is returned.
			String configName = TVPrefs.userVariables[0];
			int records = bdd.getSize();
			int i = 0;
			for (i = 0; i < records; i++)
			{
				// Read name
				final String room_name = bdd.getValue(i, "room_name");
				final String eventIDText = bdd.getValue(i, "idEvent");
				if ( ( configName.equals(room_name)) && ( IDEvent.equals(eventIDText) ) )
					{
						return i;
					}				
			}
			return -1;
		}
		/*
	    * Select the EVENT where room_name==configName && start_time==Date
	    * return recordset index or -1
	    */
		public int selectEventFromStartTime (XMLDesignBDD bdd, Date startTime)
		{
			// Dates are compared with equals, so only an exact start time matches, within the
			// configured room.
			String configName = TVPrefs.userVariables[0];
			int records = bdd.getSize();
			int i = 0;
			for (i = 0; i < records; i++)
			{
				// Read name
				final String room_name = bdd.getValue(i, "room_name");
				Date eventDate = bdd.getDateValue(i, "start_time");
			   if( ( configName.equals(room_name)) && ( startTime.equals( eventDate)) )
					{
						return i;
					}				
			}
			return -1;
		}
	/*
	 * Create new event in recordsets
	 * if eventID is null, create a new event, else modify the existing one
	 */
	public void createOrModifyRBEvent (int dummyRecordset, TVScriptEngine.RoomBookingEventInfo evtInfo)
	{
		// Any pending reload is pushed back by at least 60 s, so the locally added or changed
		// event is not immediately overwritten by a reload.
		nextReload = new DelayCounter(60*1000);
		nextReload.initCounter();		// Force minimum 60s before reload!
		// Create a unique key
		String fakeId = "TEMPORARY" + TVUtils.getUniqueString();

		// For each recordset manage concerned room
		int i = 0;
		// Recordsets 0, 1 and 2 are always processed, whatever dummyRecordset holds.
		while (i >= 0 && i < 3)
		{
			XMLDesignBDD bdd = xmlDesign.xmlBDD.get(i).xmlDesignBDD;
			if (bdd != null)
			{
				if(TVLog.logLevel >= 2)TVLog.i("ELDesign", "createOrModifyRBEvent for " + i);
				if (evtInfo.eventID == null)
				{
					if(TVLog.logLevel >= 2)TVLog.i("ELDesign", "Adding new event to recordset " + i + " with " + bdd.bddData.nombre + " records :" + evtInfo.toString());
					// The values and confiFields must keep the same length (18) and order, since
					// value n is stored in field n.
					final Object[] f = {
						evtInfo.id, evtInfo.name, evtInfo.description, 
						evtInfo.room_name, evtInfo.start, evtInfo.end, 
						fakeId, evtInfo.author, evtInfo.participants, 
						evtInfo.attachment1, evtInfo.attachment2, evtInfo.attachment3, evtInfo.colorID,
						evtInfo.categories, evtInfo.location, "", "", ""
					};
					final String[] confiFields = {
							"id", "name", "description", 
							"room_name", "start_time", "end_time",
							"idEvent", "author", "participants", 
							"attachment1", "attachment2", "attachment3", "colorID",
							"categories", "location", "alterName", "startTime", "endTime"
						};
					bdd.addRecord (f, confiFields);
					if(TVLog.logLevel >= 2)TVLog.i("ELDesign", "Recordset " + i + " now has " + bdd.bddData.nombre + " records");
				}
				else
				{
					// Modifying an event only changes start_time and end_time. An event missing
					// from one recordset is logged, and the others are still updated.
					int selectedRecord = selectEventFromID (bdd, evtInfo.eventID);
					if (selectedRecord >= 0)
					{
						if(TVLog.logLevel >= 2)TVLog.i("ELDesign", "Modifying old event in recordset " + i);
						// Event found, update its start time and end time
						bdd.setValue (selectedRecord, "start_time", evtInfo.start);
						bdd.setValue (selectedRecord, "end_time", evtInfo.end);
					}
					else
					{
						TVLog.w("ELDesign", "Unable to find old event in recordset" + i);
					}

				}
				// Start time counter
				bdd.delayCounter.initCounter();
			}
			// Increment recordset
			i += 1;
		}
		/*
		 * Play next page
		 */
		// Force operation in another thread
		new Thread (new Runnable() {
			   @Override
			   public void run() {
			       playNextPage();
			   }
			}).start();
	}
}
