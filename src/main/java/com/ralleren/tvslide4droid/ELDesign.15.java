package com.ralleren.tvslide4droid;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELDesign extends ELBase {
	XMLDesign xmlDesign = null;
	final TVScriptEngine scriptEngine = new TVScriptEngine(this);
	private final TVScriptEngine callbackScriptEngine = new TVScriptEngine(this, true);
	private final Object nextReloadSync = new Object();
	private DelayCounter nextReload = null;
	public int cacheUpdateDelay = -1;
	TVStringParserParams parserParams = new TVStringParserParams();

		public static class XMLDesignBDDItem {
			int duration = 0; 
			int nbFields = 0;
			public XMLDesignBDDField fields[] = new XMLDesignBDDField[1000];
		}

		public class XMLDesignBDD {
			int firstIndex;

			public int DonneesFL = 0;
			public int DonneesOrg = 0;
			public String DonneesExcelFilename = "";
			public String DonneesExcelSheet = "";
			public String DonneesExcelStartCell = "";
			public String DonneesMDBFilename = "";
			public String DonneesConnectionString = "";
			public String DonneesRSSName = "";
			public int DonneesFirst = 0;
			public String typeDonneesEntree = "";
			public String name = "";
			public String tempFile = "";
			public int datasCollectorMode = 0;
			public int datasCollectorDelai = 0;
			public String fieldNames = "";

			XMLDesignBDDData dE = new XMLDesignBDDData();
			boolean hasChanged = false;
			String actualContent = null;
			boolean masterDBHasChanged = true;
			boolean disableContentCheck = false;
			int number = -1;
			boolean unpacked = false;
			TVCache fileCache = null;
			boolean cacheError = false;
			DelayCounter delayCounter = new DelayCounter(TVPrefs.cacheUpdateDelay * 1000L);
			String unitName = "";
			String subUnitName = null;
			int lastIndex = 0;
			int realSize = 0;
			boolean isDirList = false;
			String subDir = "";
            boolean isTvtDb = false;
			boolean isBookingDB = false;
			int timeZoneMinutesOffset = TVUtils.getTimeZoneOffsetMinutes();
			int timeZoneMinutesDiff = 0;
			String timeZoneName = null;
            int typeBDD = 0;
            ArrayList<Integer> fieldOrder = null;
            String customSorting = null;
            String customFiltering = null;
			BookingHeader bookingHeader = new BookingHeader();
			final Object updating = new Object();
		
		public boolean update(int number,String data,boolean forceUpdate,boolean justFilterAndSort) {
			
			String tag = "ELDesign/XMLDesignBDD/update "+this.name+" ("+number+")";
			
			synchronized(updating) {
				ArrayList<Integer> oldOrder = dE.order;
				long tt = System.currentTimeMillis();
				if(TVLog.logLevel >= 2)TVLog.i( tag, "----- BDD UPDATE called fileUrl = "+data+", force = "+forceUpdate+", justFilterAndSort = "+justFilterAndSort+" -----");
				synchronized(nextReloadSync) {
					if(nextReload != null) {
						if(!nextReload.checkCounter()) {
							justFilterAndSort = true;
							if(TVLog.logLevel >= 2)TVLog.i( tag,"nextReload timer up, justFilterAndSort = "+justFilterAndSort);
						} else {
							if(TVLog.logLevel >= 2)TVLog.i( tag,"nextReload expired");
							nextReload = null;
						}
					} else 
						if(TVLog.logLevel >= 2)TVLog.i( tag,"nextReload is null");						
				}
				
				if(!unpacked)
				{
					if(number<0) {
						if(TVLog.logLevel >= 2)TVLog.i( tag,"Negative recordset, cancelling");
						return false;
					}
					justFilterAndSort = false;
				}

				unpack();
				
				if(!justFilterAndSort) {
					if(!forceUpdate) {
						if(!delayCounter.checkCounter()) {
							justFilterAndSort = true;
							if(TVLog.logLevel >= 2)TVLog.i( tag,"DelayCounter not up, just filtering and sorting");
						} else {
							if(TVLog.logLevel >= 2)TVLog.i( tag,"DelayCounter up, refreshing data");							
						}

					} else {
						if(TVLog.logLevel >= 2)TVLog.i( tag,"Forced refresh");
						delayCounter.initCounter();
					}
				} else
					if(TVLog.logLevel >= 2)TVLog.i( tag,"Forced filtering and sorting without refreshing data");

				final TVStringParserParams.CustomBDDFilters customFilters = parserParams.bddFilters.get(this.number);


				if(unpacked) {


					if(!justFilterAndSort) {
						switch(DonneesFL) {
						case 4:
						case 6:
						case 9: {
							dE.xmlV2 = DonneesExcelStartCell.equals("XMLV2");
							dE.expandMultipleTags = !DonneesConnectionString.isEmpty();
							if(DonneesExcelStartCell.startsWith("ENCODING="))
								dE.forcedEncoding = DonneesExcelStartCell.substring(9);
							String dirName = DonneesMDBFilename;
							if(dirName.startsWith("TVTools:"))
								dirName = dirName.substring(8);
							String content = null;
							if(data == null) {
								switch(DonneesFL) {
								case 9: {
									if(TVLog.logLevel >= 2)TVLog.i( tag,"Recordset type DIRECTORY");
									TVToolsResponse response = null;
									for(int attempt=0;attempt<5;attempt++) {
										response = TVPrefs.mainActivity.sendServiceCommand("genericMethod", "32", "1", "0", dirName.replaceAll("/", "\\\\"), "");
										if(response != null && response.result != null)
											break;
										try {
											Thread.sleep(100L);
										} catch(Exception e) {}
									}
									if(response != null && response.result != null) {
										if(TVLog.logLevel >= 2)TVLog.i( tag,"Directory content: "+response.result);
										content = response.result;
									}
								} break;
								case 6: {
									if(TVLog.logLevel >= 2)TVLog.i( tag,"Recordset type XML "+(dE.xmlV2 ? "V2" : "V1")+(dE.expandMultipleTags ? " - Multi: "+this.DonneesConnectionString : ""));
									if(TVLog.logLevel >= 2)TVLog.i( tag,"Still alive !");
									data = getXMLDBUrl();
									if(TVLog.logLevel >= 2)TVLog.i( tag,"Still alive !");
								} break;
								case 4: {
									if(TVLog.logLevel >= 2)TVLog.i( tag,"Recordset type RSS");
									data = TVStringParser.staticParseString(DonneesRSSName, 0, 0, 0, parserParams);
									int ind = data.indexOf("\"");
									if(ind >= 0 && ind < data.length()-1) {
										int indEnd = data.indexOf("\"",ind+1);
										if(indEnd-ind > 1)
											data = data.substring(ind+1,indEnd);
									}
								} break;
								}
							}
							if(DonneesFL != 9 && data == null || DonneesFL == 9 && content == null) {
								TVLog.e( tag,"Unable to update recordset, no data source");
								return false;
							}
							if(TVLog.logLevel >= 2)TVLog.i( tag,"Recordset name: "+data+(content != null ? " with content from webservice" : " with no external content"));
			          if(TVLog.logLevel >= 2) TVLog.i( tag,"Recordset data source: "+data);
			          
						if(fileCache == null) {
							long cacheTTL,cacheUpdateDelay;
							cacheTTL = TVPrefs.cacheTTL;
							cacheUpdateDelay = TVPrefs.cacheUpdateDelay * 1000L;
							int mode = this.datasCollectorMode & 0xf;
							// datasCollectorDelai holds the expiration in its high 16 bits and the update delay in its low 16 bits
							int intDelay = this.datasCollectorDelai / 0x10000;
							int fracDelay = this.datasCollectorDelai % 0x10000;
							if(masterDB.tvtID >= 0) {
								if(TVLog.logLevel >= 2)TVLog.i( tag,"In a MasterDB, cache mode forced to only cache");
								mode = 3;
							}
							switch(mode) {
							case 1: {
								cacheUpdateDelay = 0;
								cacheTTL = 0;
							} break;
							case 2: {
								cacheTTL = intDelay;
								cacheUpdateDelay = fracDelay*1000L;
							} break;
							case 3: {
								cacheUpdateDelay = -1;
								cacheTTL = 0;
							} break;
							}				
							if(TVLog.logLevel >= 2) TVLog.i( tag,"Design "+ TVUtils.getFileName(xmlDesign.fileName)+" cache mode: "+mode+" updateDelay "+cacheUpdateDelay+" expiration "+cacheTTL);
			
							if(TVLog.logLevel >= 2)TVLog.i( tag,"DBID: "+playListID+" for "+ELDesign.this.getName());
							if(TVPrefs.unifiedCache)
								fileCache = TVPrefs.mainActivity.baseListManager.getCache();							
							else
								fileCache = xmlDesign.bdd.fileCache;
						}
						
						
						if("EMPTY".equals(data)||"#EMPTY".equals(data)) {
							hasChanged = false;
							return true;
						}
							String url;							
							if(DonneesFL != 9) {
								if(TVLog.logLevel >= 2)TVLog.i( tag,"Trying to download data for "+toString());
								data = TVUtils.fixRemoteRoot(data,TVPrefs.remoteRoot,isContentPublished());						
								String url2 = null;
								if(data.contains(";") && name.startsWith("#GFA_TOKEN")) {
									String s[] = data.split(";");
									data = s[0];
									url2 = s[1];
								}
								String userName = null, password=null;
								String credentials[] = DonneesRSSName.split("¤");
								if(credentials.length == 3) {
									if(TVLog.logLevel >= 2) TVLog.i( tag,"Login: \""+credentials[1]+"\" - Pass: \"****\"");
									userName = credentials[1]; password = credentials[2];
								}
								boolean checkInCache = !disableContentCheck && (masterDB.tvtID < 0 || masterDBHasChanged);
								if(TVLog.logLevel >= 2) TVLog.i( tag,"File from cache: "+data+" - "+checkInCache);
								url = fileCache.getLocalFileName(data,checkInCache,userName,password);
								if(url != null && url2 != null && name.startsWith("#GFA_TOKEN")) {
									if(TVLog.logLevel >= 2) TVLog.i( tag,"Database is a GFA TOKEN at "+url2);
									TVXMLReader reader;
									try {
										reader = new TVXMLReader(url,true,this.dE.forcedEncoding);
									} catch(Exception e) {
										reader = null;
									}
									if(reader != null) {
										reader.selectRoot();
										String tokenResult = TVUtils.downloadTextFile(url2, false, false,null,null,reader.getString("token"));
										if(TVLog.logLevel >= 2) TVLog.i( tag,"Result: "+tokenResult);
										url = fileCache.getLocalVirtualFileName("gfa.json", tokenResult != null ? tokenResult.getBytes() : new byte[0]);
									} else
										TVLog.w( tag,"Failed to open token .XML file");
								}
									if(url != null) {
										this.cacheError = false;
										this.masterDBHasChanged = false;
									}
							} else {
								url = fileCache.getLocalVirtualFileName(dirName+".xml", content != null ? content.getBytes() : new byte[0]);
							}
				             int dbType = -1;
				             boolean readerInited = false;
				             TVXMLReader r = null;

				            if (url != null || content != null) {
				            	if(TVLog.logLevel >= 2)TVLog.i( tag,"Reading local .xml file into memory");
				            	String newContent = (content != null ? content : TVUtils.loadTextFile(url));
				            	if(TVLog.logLevel >= 2) TVLog.i( tag,"Content change check for: "+url);
				            	if(newContent != null && !newContent.isEmpty() && !newContent.equals(actualContent)) {
				            		actualContent = newContent;
				            		hasChanged = true;
				            		if(TVLog.logLevel >= 2) TVLog.i( tag,"Content has changed, reloading database "+name);

				    	if(data != null && data.toLowerCase().startsWith("https://my.topad.network")) {
				    		if(TVLog.logLevel >= 2) TVLog.i( tag,"Parsing TOPAD Data Source");
				    		dE.typeDonneesEntree[0] = 0;
				    		dE.fieldInfo[0] = new XMLDesignBDDFieldInfo("media", null, 2);
				        	try {
				    			JSONArray ads = new JSONObject(actualContent).getJSONObject("response").getJSONArray("ads");
				    			if(TVLog.logLevel >= 2) TVLog.i( tag,"TOPAD source with "+ads.length()+" medias");
				    			dE.nombre = 0;
				    			for(int i=0;i<ads.length();i++) {
				    				String imageUrl = "https://my.topad.network"+ads.getString(i);
									if (dE.dEI[i] == null) {
										dE.dEI[i] = new XMLDesignBDDItem();										
									}									
				                    dE.dEI[i].nbFields = 1;									
									if (dE.dEI[i].fields[0] == null)
										dE.dEI[i].fields[0] = new XMLDesignBDDField();
									dE.dEI[i].fields[0].myValue = imageUrl;
									dE.dEI[i].fields[0].type = 1;
				    			}
				    			dE.nombre = ads.length();
				    		} catch (Exception e) {
				    			TVLog.e( tag,"Error parsing TOPAD file: "+e.toString());
				    		}
				    	} else
				    	try {
				            	if(TVLog.logLevel >= 2) TVLog.i( tag,"Initializing XML Reader for "+data+" encoding "+dE.forcedEncoding);
				            	switch(DonneesFL) {
				            	case 4: r = new TVXMLReader(url,true,this.dE.forcedEncoding); unitName="item"; break;
				            	case 6: r = new TVXMLReader(url,true,this.dE.forcedEncoding); unitName=DonneesExcelSheet;
					            		int ind = DonneesRSSName.indexOf("¤");
					            		if(ind > 0) subUnitName = DonneesRSSName.substring(0,ind);
					            		else subUnitName = DonneesRSSName;
					            		subUnitName = subUnitName.replaceAll("¤", "");
					            		break;
				            	case 9: r = new TVXMLReader(content,this.dE.forcedEncoding); r.setRootElement("files"); this.unitName="string"; break;
				            	}
				            	String s = r.getRootElementName();
								if(TVLog.logLevel >= 2) TVLog.i( tag,"RootElement: "+s);
				            	if (s.equals("TVTDatabase")) {
                                    if(TVLog.logLevel >= 2) TVLog.i( tag,"XML is a TVTools Database");
                                    isTvtDb = true;
                                    r.selectRoot();
                                    String ts = r.getString( "typeBDD", null);
                                    if (!ts.isEmpty()) {
                                        try {
                                            dbType = Integer.parseInt(ts);
                                            typeBDD = dbType;
                                        } catch (Exception ex) {
                                            TVLog.e( tag,"Failed to read type of TVTDatabase "+data);
                                        }
                                    }
                                } else if(s.equals("TVTBooking")) {
				            		if(TVLog.logLevel >= 2) TVLog.i( tag,"XML is a Booking Database");
				            		isBookingDB = true;
				            		r.selectRoot();
				            		bookingHeader.relayURL = r.getString("IPX800URL");
				            		bookingHeader.relayUser = r.getString("IPX800User");
				            		bookingHeader.relayPassword = r.getString("IPX800Password");
				            		timeZoneMinutesOffset = r.getInt("timeZone",timeZoneMinutesOffset );
				                    timeZoneName = r.getString("timeZoneIANA", null);
				            		timeZoneMinutesDiff = TVUtils.getTimeZoneOffsetMinutes()-timeZoneMinutesOffset;
				            		if(timeZoneMinutesDiff != 0 &&  TVLog.logLevel >= 2) TVLog.i( tag,"Booking time zone difference: "+timeZoneMinutesDiff+" minutes, offset "+timeZoneMinutesOffset);				            		
				            	} else if(s.equals("xmlDir2")) {
			                    	isDirList = true;
			                    	subDir = scriptEngine.getVar("VAL07");
			                    	if(TVLog.logLevel >= 2) TVLog.i( tag,"XML is a Directory List, subDir "+subDir);
				            	}
								if(TVLog.logLevel >= 2) TVLog.i( tag,"Setting unit name for "+data+" to "+unitName+" sub unit "+this.subUnitName);
							r.setUnitName(unitName);
							readerInited = true;
				    	} catch (Exception ex) {
				    		TVLog.e( tag,"Couldn't init xmlReader for "+url+" error "+ex.toString());
				    	}
				            	} else {
				            		if(TVLog.logLevel >= 2) TVLog.i( tag,"Content has not changed, just filtering and sorting database "+name);
				            	} 
				            }

				            if (readerInited) {
				            	if(TVLog.logLevel >= 2)TVLog.i( tag,"Counting units for "+(DonneesFL==9?"DIRECTORY":data));
						         int result = r.countUnits();
						         switch(DonneesFL) {
						         case 4: 
						        	 if(TVLog.logLevel >= 2)TVLog.i( tag,"Database from RSS stream: "+result+" records"+(dbType >= 0 ? " TVTools DB type " +dbType : ""));
						         break;
						         case 6:
						        	   if(TVLog.logLevel >= 2)TVLog.i( tag,"Database from XML stream: "+result+" records"+(dbType >= 0 ? " TVTools DB type " +dbType : ""));
						            break;
						         case 9: 
						        	 if(TVLog.logLevel >= 2)TVLog.i( tag,"Database from DIRECTORY: "+result+" records"+(dbType >= 0 ? " TVTools DB type " +dbType : ""));
						        	 break;
						         }
						         dE.nombre = 0;
						         if(result > 0) {
						            	if(r.selectUnit(0)) {
						            		int n = 0;
						            		int i;
						            		switch(DonneesFL) {
						            		case 9:
				                                dE.fieldInfo[0] = new XMLDesignBDDFieldInfo("name", null, 0);
				                                dE.fieldInfo[1] = new XMLDesignBDDFieldInfo("type", null, 0);
				                                n = 2;
						            			break;
						            		case 4:
						            			dE.typeDonneesEntree[0] = 0;
						            			dE.fieldInfo[0] = new XMLDesignBDDFieldInfo("Title", null,2);
						            			dE.typeDonneesEntree[1] = 0;
						            			dE.fieldInfo[1] = new XMLDesignBDDFieldInfo("Description", null,2);
						            			dE.typeDonneesEntree[2] = 0;
						            			dE.fieldInfo[2] = new XMLDesignBDDFieldInfo("Category", null,2);
						            			dE.typeDonneesEntree[3] = 0;
						            			dE.fieldInfo[3] = new XMLDesignBDDFieldInfo("Link", null,2);
						            			dE.typeDonneesEntree[4] = 0;
						            			dE.fieldInfo[4] = new XMLDesignBDDFieldInfo("Enclosure", "url",2);
						            			dE.typeDonneesEntree[5] = 0;
						            			dE.fieldInfo[5] = new XMLDesignBDDFieldInfo("Rights", null,2);
						            			dE.typeDonneesEntree[6] = 3;
						            			dE.fieldInfo[6] = new XMLDesignBDDFieldInfo("PubDate", null,2);
						            			n=7;
						            			break;
						            		case 6: {
						            			if(dE.xmlV2) {
						            				String unitTagName=r.getUnitTagName(0);
						            				int t=0;
						            				while(unitTagName != null) {
						            					dE.fieldInfo[n] = new XMLDesignBDDFieldInfo(null, unitTagName, 1);
						            					unitTagName=r.getUnitTagName(++t);
						            					n++;
						            				}
						            			}
						            			
						            			String fields = r.getFieldName(0);
						            			i=1;
						            			while (fields != null) {
						            				if(!fields.isEmpty()) {							            					
						            					int j=0;
						            					while(j < n) {
						            						if(dE.fieldInfo[j] == null) {
						            							TVLog.w( tag,"Trying to access null field info "+j);
						            							j++;
						            							continue;
						            						}
						            						if(fields.equals(dE.fieldInfo[j].name))
						            							break;
						            						j++;
						            					}
						            					if(j == n) {
						            						dE.fieldInfo[n] = new XMLDesignBDDFieldInfo(fields, null, 2);
						            						// formats are taken from the entry following the field's position
						            						dE.fieldInfo[n].setFormats(dE.typeDonneesEntreeSub[i] & 0x3f, dE.typeDonneesSortieSub[i] & 0x3f, dE.typeDonneesEntree[i]);
						            						n++;
						            						if(dE.xmlV2) {
							            						String tagName = r.getTagName(fields, 0);
							            						int k=1;
							            						while(tagName != null) {
							            							dE.fieldInfo[n] = new XMLDesignBDDFieldInfo(fields, tagName, 3);
							            							tagName=r.getTagName(fields,k++);
							            							n++;
							            						}
						            						}
						            					}
						            				}
						            				fields = r.getFieldName(i++);
						            			}
						            		} break;
						            			
						            		}
						            		if(!fieldNames.isEmpty()) {
						            			if(TVLog.logLevel >= 2)TVLog.i( tag,"Sorting fields in original order: " + fieldNames);
						            			String orig[] = fieldNames.split(";");
						            			if(orig.length > 0) {
						            				int added = 0;
						            				fieldOrder = new ArrayList<Integer>();
						            				for(i=0;i<n;i++) {
						            					int j;
						            					for(j=0;j<orig.length;j++) {
						            						String name = dE.fieldInfo[i].name == null ? unitName : dE.fieldInfo[i].name;
						            						if(dE.fieldInfo[i].name == null) {
						            							if(dE.fieldInfo[i].tag != null) name += "/"+dE.fieldInfo[i].tag;						            							
						            						}
					            							if(name.equals(orig[j]))
						            							break;
					            						}
						            					if(j == orig.length) {
						            						fieldOrder.add(j+added);
						            						dE.typeDonneesEntree[j+added] = 0;
						            						dE.typeDonneesEntreeSub[j+added] = 4;
						            						dE.typeDonneesEntreeSubVal[j+added] = "";
						            						dE.typeDonneesSortieSub[j+added] = 0;
						            						added++;
						            					} else
						            						fieldOrder.add(j);
						            					
						            				} 
						            				{
						            					String dbg = "Original indexes:";
						            					for(i=0;i<fieldOrder.size();i++)
						            						dbg += " "+fieldOrder.get(i);
					            						dbg += " ("+added+" new fields)";
								            			if(TVLog.logLevel >= 2)TVLog.i( tag,dbg);						            					
						            				}
						            			}
						            		}
						            		for(i=0;i<n;i++) {
						            			int j = TVUtils.getIndexFromArrayList(fieldOrder, i);
												if(TVLog.logLevel >= 2) TVLog.i( tag,"Field "+String.format("%02d",i)+" ("+String.format("%02d",j)+") name "+dE.fieldInfo[i].name+" tag "+dE.fieldInfo[i].tag+" type "+dE.fieldInfo[i].type+" format "+dE.typeDonneesEntree[j]+" in "+(dE.typeDonneesEntreeSub[j] & 63)+" out "+(dE.typeDonneesSortieSub[j] & 63));
						            		}
						            		r.getEncoding();
											int tzDifferenceMinutes = TVUtils.getTZDifferenceMinutes(TVPrefs.serverTimeZone,TVPrefs.timeZone);
											int unitCount = r.countUnits();
						            		int curItem = 0;
											for(i=0;i<unitCount && r.selectUnit(i);i++) {
						    					if (dE.dEI[curItem] == null) {
						                                dE.dEI[curItem] = new XMLDesignBDDItem();										
						                            }
				                                dE.dEI[curItem].nbFields = n;								
												String value;
												int lastField = -1;
												int cnt = 0;
												for(int fi = 0; fi<n; fi++) {
					    							int j = TVUtils.getIndexFromArrayList(fieldOrder, fi);
					    							if (dE.dEI[curItem].fields[fi] == null)
					    								dE.dEI[curItem].fields[fi] = new XMLDesignBDDField();
					    							else
					    								dE.dEI[curItem].fields[fi].type = 0;
													// consecutive fields with the same name read successive occurrences
													if(fi>0 && dE.fieldInfo[fi-1].name != null && dE.fieldInfo[fi-1].name.equals(dE.fieldInfo[fi].name)) {
														cnt++;
													} else
														cnt = 0;
													r.setFieldIndex(cnt);
													if(dE.fieldInfo[fi].type==0) {									
					                        		 value = r.getString(null, null);
					                        	} else {
					                        		value = r.getString(dE.fieldInfo[fi].name, dE.fieldInfo[fi].tag);
					                        	if((value == null|| value.isEmpty()) && dE.fieldInfo[fi].tag != null) {
					                        		TVLog.w( tag,"Field "+dE.fieldInfo[fi].name+" tag "+dE.fieldInfo[fi].tag+" not found, trying without tag");
					                        		value = r.getString(dE.fieldInfo[fi].name);
					                        	}
					                        }
													if(DonneesFL == 9)
														value = "TVTCloud:medias/"+dirName+(dirName.endsWith("/") ? "" : "/")+value;
					
													if (value != null) {		
														int in=dE.typeDonneesEntreeSub[j] & 63;
														int out=dE.typeDonneesSortieSub[j] & 63;
														dE.dEI[curItem].fields[fi].setFormats(in, out);
						                                switch (dE.typeDonneesEntree[j]) {
						                                case 0: {
		                                   boolean upper = dE.typeDonneesEntreeSubVal[j] != null && dE.typeDonneesEntreeSubVal[j].length() > 1 && dE.typeDonneesEntreeSubVal[j].charAt(dE.typeDonneesEntreeSubVal[j].length() - 2) == '1';
						                                   if(this.isTvtDb) in=4;
						                                	switch(in) {
						                                	case 0:
						                                        break;
						                                	case 1:
						                                		try {
						                                			value = new String(value.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
						                                		} catch(Exception e) {
						                                			TVLog.e( tag,"Record "+curItem+"Field "+dE.fieldInfo[fi].name+" conversion error: "+e.toString());
						                                			value="";
						                                		}
						                                		break;
						                                	case 2:
						                                		try {										
						                                			value = new String(value.getBytes("ISO-8859-2"), StandardCharsets.UTF_8);								                                		
						                                		} catch(Exception e) {
						                                			TVLog.e( tag,"Record "+curItem+"Field "+dE.fieldInfo[fi].name+" conversion error: "+e.toString());
						                                			value="";
						                                		}
						                                		
						                                		break;
						                                	case 3:
						                                		try {
						                                			value = new String(value.getBytes("WINDOWS-1251"), StandardCharsets.UTF_8);
						                                		} catch(Exception e) {
						                                			TVLog.e( tag,"Record "+curItem+"Field "+dE.fieldInfo[fi].name+" conversion error: "+e.toString());
						                                			value="";
						                                		}
						                                		break;
						                                	case 4:	value = StringHelper.unescapeHTML(value);
						                                		break;
					                                		default:TVLog.e( tag,"Text subformat "+in+" for field "+dE.fieldInfo[fi].name+" not supported.");
						                                	}
						                            if (value == null) value = "";
						                            else if (upper) value = value.toUpperCase();
						                            	dE.dEI[curItem].fields[fi].myValue = value;
						                                dE.dEI[curItem].fields[fi].type = 1;
						                                if(dE.expandMultipleTags && lastField < 0 && dE.fieldInfo[fi].name.equalsIgnoreCase(DonneesConnectionString) && value.contains("?")) {
						                                	if(TVLog.logLevel >= 2)TVLog.i( tag,"Field "+fi+" ("+dE.fieldInfo[fi].name+") is multiple: "+value);
						                                	lastField = fi;
						                                }
						                                }
						                                break;
						                            case 2: {
						                                Float articleCost = null;
						                                    switch(in) {
						                                    	case 0:
						                                    		try {
						                                    			articleCost = Float.parseFloat(value.replaceAll(",","."));
						                                    		} catch (Exception ex) {
						                                    		}
						                                    		break;
						                                    	case 1:
						                                    		try {
						                                                articleCost = Float.parseFloat(value.replace(',', '.'));
						                                    		} catch (Exception ex) {
						                                    		}
						                                    		break;
					                                    	default:TVLog.e( tag,"Decimal subformat "+in+" not supported.");						                                    	
						                                    }
						                                if (articleCost != null) {
						                                	dE.dEI[curItem].fields[fi].myFloat = articleCost;
						                                    switch(out) {
						                                    case 1: {
						                                        String value2 = Float.toString(articleCost);
						                                        value2 = value2.replace('.',',');
						                                        dE.dEI[curItem].fields[fi].myValue = value2;
						                                    }
						                                    break;
						                                    case 2: {
						                                        dE.dEI[curItem].fields[fi].myValue = Integer.toString(Math.round(articleCost));
						                                        break;
						                                    }
						                                    case 3:
						                                    case 4:
						                                    case 5: {
						                                        String value2 = String.format("%.0"+(out-2)+"f", articleCost);
						                                        value2 = value2.replaceAll(",", ".");
						                                        String splitted[] = value2.split("\\.");
						                                        value2 = splitted[0] +"<TVTFontRatio=0.60/>," + splitted[1]+"<TVTFontRatio=false/>";
						                                        dE.dEI[curItem].fields[fi].myValue = value2;
						                                        break;
						                                    }
						                                    case 10: {
						                                    	String s;
						                                    	if(articleCost == Math.round(articleCost)) {
						                                    		s=String.format(Locale.FRANCE,"%.0f", articleCost)+"<TVTFontRatio=0.60/><TVTFontSuperscript=true/>\u20AC<TVTFontSuperscript=false/><TVTFontRatio=false/>";
						                                    	} else {
						                                    		String decimals="2";
						                                    		int k = value.indexOf(",");
						                                    		if(k<0)k = value.indexOf(".");
					                                    			if(k>=0 && value.length()-k>3)
					                                    				decimals="3";
						                                    		s=String.format(Locale.FRANCE,"%."+decimals+"f", articleCost);
						                                    		k = s.indexOf(",");
						                                    		if(k>0 && k<s.length()-1) 
						                                    			s = s.substring(0,k)+"<TVTFontRatio=0.60/><TVTFontSuperscript=true/>\u20AC<TVTFontSuperscript=false/>,"+s.substring(k+1)+"<TVTFontRatio=false/>";
						                                    	}
						                                        dE.dEI[curItem].fields[fi].myValue = s;
						                                        break;
						                                    }
						                                    default:
						                                    	dE.dEI[curItem].fields[fi].myValue = Float.toString(articleCost);
						                                	}
						                                    dE.dEI[curItem].fields[fi].type = 3;
						                                }}
						                            break;
						                            case 1: {
						                                Long articleCost = null;
						                                try {
						                                articleCost = (long)Float.parseFloat(value.replaceAll(",","."));
						                                } catch (Exception e) {
						                                   TVLog.w( tag,"Unable to convert field "+dE.fieldInfo[fi].name+" content "+value+" to integer ");
						                                } 
						                                if (articleCost != null) {
						                                    dE.dEI[curItem].fields[fi].myInteger = articleCost;
						                                    dE.dEI[curItem].fields[fi].myValue = Long.toString(articleCost);
						                                    dE.dEI[curItem].fields[fi].type = 2;
						                                }}
						                            break;
						                            case 3: {
						                                boolean timeZone = (dE.typeDonneesEntreeSub[fi] & 0x40) != 0;
						                                String timezoneID = timeZone ? "UTC" : null;												
								                        Date d = TVUtils.parseDate(value, Locale.getDefault(), in, timezoneID);
								                        
										                if(d == null) {
												         d = TVUtils.parseDate(value, Locale.ENGLISH, in, timezoneID);
										                }
										                if(d != null) {        
											        d = TVUtils.incrementDateMinutes(d,timeZoneMinutesDiff-tzDifferenceMinutes);
											        String sd;
											        if(out != 10)
		                                        	sd = TVUtils.formatDate(d,Locale.getDefault(),out);							                                    	
		                                        else
		                                        	try { sd = new SimpleDateFormat(dE.typeDonneesSortieSubVal[fi]).format(d); } catch(Exception e) { sd = "";}
											                if (sd != null) value = sd;
											                if (value != null) {
														        dE.dEI[curItem].fields[fi].myDate = d;
											                    dE.dEI[curItem].fields[fi].myValue = value;
											                    dE.dEI[curItem].fields[fi].type = 4;
											                } else TVLog.e( tag,"Date output format "+out+" not supported.");
											            } else {
										                	TVLog.e( tag,"Date subformat "+in+" not supported for data "+value);
										                }
						                            }
						                            break;
					                            default:TVLog.e( tag,"Field type "+in+" not supported.");
					                            }								                        
											}
					                        }
												// a multiple field adds one entry per extra value, copying the other fields
												if(lastField >= 0) {
													int next = curItem + 1;
													String values[] = dE.dEI[curItem].fields[lastField].myValue.replaceFirst("\\?", ",").split(",");
													for(int v=1;v<values.length;v++) {
														if(dE.dEI[next] == null)
															dE.dEI[next] = new XMLDesignBDDItem();
														dE.dEI[next].nbFields = n;
														for(int k=0;k<n;k++) {
															try {
																dE.dEI[next].fields[k] = dE.dEI[curItem].fields[k].clone();
															} catch(Exception e) {
																TVLog.w( tag,"Unable to clone field");
															}
														}
														dE.dEI[next].fields[lastField].myValue = values[v];
														next++;
													}
													curItem = next;
												} else
													curItem++;					
					            	}
						            
					            	if(TVLog.logLevel >= 2)TVLog.i( tag,i+" records read into "+curItem+" entries");
					            	dE.nombre = curItem;
						            } else
						            	TVLog.e( tag,"BDD update failed: can't select record 0");
						         }
				            }
						} break;
						case 15: {
							if(TVLog.logLevel >= 2)TVLog.i( tag,"Union of recordsets "+DonneesExcelFilename);
							String dbNames[] = DonneesExcelFilename.split(",");
							if(dbNames.length > 0) {
								int count = 0;
								for(int d=0;d<dbNames.length;d++) {
									XMLDesignBDD bdd = getBDDByName(dbNames[d]);
									if(bdd != null) {
										bdd.update(d, data, forceUpdate, justFilterAndSort);
										int size = bdd.dE.order.size();
										for(int k=0;k<size;k++) {
											int index = bdd.dE.order.get(k);
											if(d == 0 && k == 0) {
												for(int f=0;f<bdd.dE.dEI[index].nbFields;f++)
													dE.fieldInfo[f] = bdd.dE.fieldInfo[f];
											}
											dE.dEI[count++] = bdd.dE.dEI[index];
										}
									} else
										TVLog.w( tag,"Recordset "+dbNames[d]+" doesn't exist !");
								}
								dE.nombre = count;
							} else
								TVLog.w( tag,"Error: recordset list empty or invalid");
						} break;
						default:
							TVLog.e( tag,"Recordset type "+DonneesFL+" not supported yet: "+toString());
						}
					}

					ArrayList<String> dirDBIDs = new ArrayList<String>();
					
					if(TVLog.logLevel >= 2) TVLog.i( tag,"isDirList "+isDirList+" subDir "+subDir);
					if(isDirList) {
						String rootDirId = getValueNoOrder(0, "id");
						String rootDir = getValueNoOrder(0, "name");
						if(subDir.isEmpty()) subDir = rootDir;
						if(rootDirId != null) {
							String baseDirId = rootDirId;
							if(subDir != null && !subDir.isEmpty() && !rootDir.equals(subDir)) {
								baseDirId = null;
								for(int n=1;n<dE.nombre;n++) {
									if(!"1".equalsIgnoreCase(getValueNoOrder(n, "type")) || !rootDirId.equalsIgnoreCase(getValueNoOrder(n, "level")))
										continue;
									String name = getValueNoOrder(n, "name");
									if(subDir.equalsIgnoreCase(name)) {
										String s = getValueNoOrder(n, "id"); 
										if(s != null) {
											baseDirId = s;
											break;
										}
									}
								}
							}
							
							if(TVLog.logLevel >= 2)TVLog.i( tag,"XML is a Directory List, root "+rootDirId+" subDir "+subDir+"("+baseDirId+")");
						
							if(baseDirId != null) {
								scriptEngine.setVar("BASE_DIR_ID", baseDirId);
								findValidDirIDs(baseDirId,dirDBIDs);
								if(TVLog.logLevel >= 2)TVLog.i( tag,"Done getting valid dir IDs");
								String dbg="";
								for(int dbi=0;dbi<dirDBIDs.size();dbi++)
									dbg+=dirDBIDs.get(dbi)+" ";
					
								if(TVLog.logLevel >= 2)TVLog.i( tag,"Directory List root dir "+rootDirId+" base dir "+baseDirId+" valid IDs "+dbg);
							}
						}
					}
					if(TVLog.logLevel >= 2)TVLog.i( tag,"Read and decoded in "+(System.currentTimeMillis()-tt)+"ms");
					
					long t0 = System.currentTimeMillis();
					
					dE.order = new ArrayList<Integer>();
					if(dE.DonneesFiltreVars[0] == 0) {
						if(TVLog.logLevel >= 2)TVLog.i( tag,"Checking "+dE.nombre+" records...");
	
						for(int n=0;n<dE.nombre;n++) {
							if(isInDirList(n, dirDBIDs) && isValidated(number, dE.dEI[n]) && shouldBeDisplayedNow(dE.dEI[n]))
								dE.order.add(n);
						}
					} else {
						if(TVLog.logLevel >= 2)TVLog.i( tag,"Filtering "+dE.nombre+" records...");
						
						XMLDesignBDDField myFilter = new XMLDesignBDDField();
						int filterField[] = new int[4];
						int filterOp1[] = new int[4];
						int filterOp2[] = new int[4];
						Boolean fastFilter[] = { null, null, null, null, null, null, null, null };
						Boolean filterResult = false;
						String filterValue1[] = { dE.FiltreCond1Var1, dE.FiltreCond1Var2, dE.FiltreCond2Var1, dE.FiltreCond2Var2, dE.FiltreCond3Var1, dE.FiltreCond3Var2, dE.FiltreCond4Var1, dE.FiltreCond4Var2 };	
						String filterValue2[] = new String[8];
						for(int i=0;i<4;i++) {
							if(i < 2) {
								filterField[i] = TVUtils.reverseGetIndexFromArrayList(fieldOrder, this.dE.DonneesFiltreVars[i*5+2]-1);
								filterOp1[i] = this.dE.DonneesFiltreVars[i*5+4];
								filterOp2[i] = this.dE.DonneesFiltreVars[i*5+5];
							} else {
								filterField[i] = TVUtils.reverseGetIndexFromArrayList(fieldOrder,this.dE.DonneesFiltreVars1[(i-2)*5+2]-1);
								filterOp1[i] = this.dE.DonneesFiltreVars1[(i-2)*5+4];
								filterOp2[i] = this.dE.DonneesFiltreVars1[(i-2)*5+5];
							}
							if(TVLog.logLevel >= 2) TVLog.i( tag,"parseBDDFilterVar "+filterValue1[i*2]); 
							filterValue2[i*2] = TVStringParser.parseBDDFilterVar(this,filterValue1[i*2],parserParams);
							if(TVLog.logLevel >= 2) TVLog.i( tag,"parseBDDFilterVar "+filterValue1[i*2+1]); 
							filterValue2[i*2+1] = TVStringParser.parseBDDFilterVar(this,filterValue1[i*2+1],parserParams);
							
							if(filterOp1[i] > 0 || filterOp2[i] > 0) {
								if(TVLog.logLevel >= 2)TVLog.i( tag,"Filter "+i+" active, index "+filterField[i]+" values: "+filterValue2[i*2]+" - "+filterValue2[i*2+1]); 
							}
						}

						boolean fastMode1 = dE.DonneesFiltreVars[1] == 0 && dE.DonneesFiltreVars1[1] == 0;
						boolean fastMode2 = dE.DonneesFiltreVars[1] == 1 && dE.DonneesFiltreVars1[1] == 1;
						
						if(fastMode1 || fastMode2) {
							if(TVLog.logLevel >= 2)TVLog.i( tag,"Fast filtering mode "+(fastMode1?"AND":"OR"));
						}
						
						for(int n=0;n<dE.nombre;n++) {
							XMLDesignBDDItem b = dE.dEI[n];
							if(!isInDirList(n, dirDBIDs)) continue;
							if(!isValidated(number, b)) continue;
							if(!shouldBeDisplayedNow(b)) continue;
							boolean decided = false;
							for(int m=0;m<4;m++) {
								if((filterOp1[m] > 0 || filterOp2[m] > 0) && filterField[m] >= 0 && filterField[m] < b.nbFields) {
									XMLDesignBDDField fv = b.fields[filterField[m]];
									myFilter.type = fv.type;
									
									if(filterOp1[m] > 0 && myFilter.setValue(filterValue2[2*m])) {
										if(customFiltering == null)
											fastFilter[2*m] = fv.compare(myFilter, filterOp1[m]);
										else {
											String script = customFiltering+"("+m+",1,"+JSONObject.quote(fv.myValue)+","+JSONObject.quote(myFilter.myValue)+")";
											fastFilter[2*m] = callbackScriptEngine.executeImmediate(getMainPageScript(), script,true).equalsIgnoreCase("true");
										}
									}
									if(filterOp2[m] > 0 && myFilter.setValue(filterValue2[2*m+1])) {
										if(customFiltering == null)
											fastFilter[2*m+1] = fv.compare(myFilter, filterOp2[m]);
										else {
											String script = customFiltering+"("+m+",2,"+JSONObject.quote(fv.myValue)+","+JSONObject.quote(myFilter.myValue)+")";
											fastFilter[2*m+1] = callbackScriptEngine.executeImmediate(getMainPageScript(), script,true).equalsIgnoreCase("true");
										}
									}
									if(fastMode1 || fastMode2) {
										int varOffset=m<2 ? dE.DonneesFiltreVars[m*5+6] : dE.DonneesFiltreVars1[(m-2)*5+6];
										Boolean partial = resultFromTwoBooleans(fastFilter[2*m],fastFilter[2*m+1],varOffset);
										boolean partialValue = partial;
										if(fastMode1 && !partialValue || fastMode2 && partialValue) {
											filterResult = partial;
											decided = true;
											break;
										}
									}
								}
							}
	
							if(!decided)
								filterResult = resultFromTwoBooleans(resultFromTwoBooleans(resultFromTwoBooleans(
											fastFilter[0], fastFilter[1], dE.DonneesFiltreVars[6]),
											resultFromTwoBooleans(fastFilter[2], fastFilter[3], dE.DonneesFiltreVars[11]),
											dE.DonneesFiltreVars[1]),
										resultFromTwoBooleans(resultFromTwoBooleans(
												fastFilter[4], fastFilter[5], dE.DonneesFiltreVars1[6]),
												resultFromTwoBooleans(fastFilter[6], fastFilter[7], dE.DonneesFiltreVars1[11]),
												dE.DonneesFiltreVars1[1]),
										0);
							
							if(filterResult == null || filterResult) { dE.order.add(n);                                     
							}
					        }
					}

				if(!dE.order.isEmpty() && customFilters != null) {
					if(TVLog.logLevel >= 2)TVLog.i( tag,"Found "+customFilters.size()+" custom filter(s) for the remaining "+dE.order.size()+" record(s)");
					final ArrayList<Integer> oldMyOrder = dE.order; 
					final ArrayList<Integer> newMyOrder = new ArrayList<>();
					
					for (int n=0;n<oldMyOrder.size();n++) {
						int  value= oldMyOrder.get(n);

						if(customFilters.filter(dE.fieldInfo, dE.dEI[value]))                        
							newMyOrder.add(value);
					}
					dE.order = newMyOrder;
				}
					if(TVLog.logLevel >= 2)TVLog.i( tag,  "Filtered in "+(System.currentTimeMillis()-t0)+"ms, number of records after filtering: "+dE.order.size());
					
					
					t0=System.currentTimeMillis();
					if(TVLog.logLevel >= 2)TVLog.i( tag,"Sorting...");
					
					ArrayList<Integer> next = null;
							
					if(!dE.order.isEmpty() && dE.DonneesTrieVars[0] != 0) {
									// sort criteria are applied from the last one to the first one
									int lastIndex = 1;
									while(lastIndex < 1000 && dE.DonneesTrieVars[lastIndex] != 0) lastIndex+=4;
									lastIndex -= 4;
									ArrayList<Integer> next2 = dE.order;
	
									for(int index=lastIndex;index>0;index-=4) {
										next = new ArrayList<Integer>();
										int sortField = TVUtils.reverseGetIndexFromArrayList(fieldOrder, dE.DonneesTrieVars[index]-1);
										boolean sortDescending = dE.DonneesTrieVars[index+3] == 1;
										for( int j=0;j<next2.size(); j++ ) {
											int m2 = next2.get(j);
	
											boolean valueGreaterOrEqual;
												
													XMLDesignBDDField field1 = dE.dEI[m2].fields[sortField];
													int k=0;
													for(;k<next.size();k++) {
														XMLDesignBDDField field2 = dE.dEI[next.get(k)].fields[sortField];													
														if(customSorting != null) {															
															String script = customSorting+"("+(index/4)+","+JSONObject.quote(field1.myValue)+","+JSONObject.quote(field2.myValue)+")";
															valueGreaterOrEqual = callbackScriptEngine.executeImmediate(getMainPageScript(), script,true).equalsIgnoreCase("true");
															if(sortDescending) valueGreaterOrEqual = !valueGreaterOrEqual;
															if(TVLog.logLevel >= 2)TVLog.i( tag,"Custom sorting: "+script+" = "+valueGreaterOrEqual);
														} else {															
															valueGreaterOrEqual = sortDescending ? field1.isGreater(field2) : field1.isSmaller(field2);							
														}
														if(valueGreaterOrEqual) {
															next.add(k,m2);
															break;
														}
													}
													if(k == next.size()) {
														next.add(m2);
													}
											}
	
										next2 = next;
								}
									if(next!=null) {
	
										dE.order = next;
									}
	
						}
					if(TVLog.logLevel >= 2) TVLog.i( tag,"Sorted in "+ (System.currentTimeMillis()-t0+"ms"));
				}
				
				if(TVLog.logLevel >= 2)TVLog.i( tag,"Getting required records out of "+dE.order.size()+"...");
				
				if(!dE.order.isEmpty()) {
					ArrayList<Integer> newOrder = new ArrayList<Integer>();
					
					if(DonneesFirst ==0 || DonneesFirst == 3) {
						int indexDeb = 0;
						if(!tempFile.isEmpty()) {
							try { indexDeb = Integer.parseInt(tempFile); } catch(Exception e) { indexDeb = 0; }
						}
						if(indexDeb >= 0 && indexDeb < dE.order.size() ) {
							int nbToRetrieve = DonneesOrg;
							if(customFilters != null) {
								if(customFilters.maxRecords != 0)
									nbToRetrieve = customFilters.maxRecords;
								if(TVLog.logLevel >= 2)TVLog.i( tag,"Getting "+nbToRetrieve+" records starting at "+indexDeb+" from filters");
							} else
								if(TVLog.logLevel >= 2)TVLog.i( tag,"Getting "+nbToRetrieve+" records starting at "+indexDeb+" from design");
							for(int n=indexDeb;n<Math.min((nbToRetrieve!=0?nbToRetrieve:dE.order.size())+indexDeb,dE.order.size());n++) {
								newOrder.add(dE.order.get(n));
							}
						}
						dE.order = newOrder;
					}
					realSize = dE.order.size();
					if(DonneesFirst ==1 && dE.order.size() > DonneesOrg || customFilters != null && customFilters.maxPlayedPerCycle > 0 && dE.order.size() > customFilters.maxPlayedPerCycle) {
						newOrder = new ArrayList<Integer>();
						int index = lastIndex;
						int nb = DonneesFirst == 1 ? DonneesOrg : customFilters.maxPlayedPerCycle;
						if(TVLog.logLevel >= 2)TVLog.i( tag,"Getting "+nb+" records starting at "+index);
						while(nb > 0) {
							newOrder.add(dE.order.get(index++));
							if(index >= dE.order.size()) index=0;
							nb--;
						}
						if(!hasChanged) {
							firstIndex = lastIndex;
							lastIndex=index;
						}
						dE.order = newOrder;
					}
				}
				
				if(this.isTvtDb && number == 0) {
				 XMLDesignBDDField param = getField(0,"tvtparam1");
					if(param != null) {
						String s = null;
						try {
							s = new String(android.util.Base64.decode(param.myValue, android.util.Base64.NO_PADDING + android.util.Base64.NO_WRAP));
						} catch(Exception e) {}
						if(s != null) {
								masterDB.addObjectParams(s, 2);
						}						
					}
				}

				if(!hasChanged) {
					 if(oldOrder.size() != dE.order.size())
					 {
						 if(TVLog.logLevel >= 2) TVLog.i( tag,"Number of records has changed: "+oldOrder.size()+" vs "+dE.order.size());
						hasChanged = true;
				 } else
					 for(int i=0;i<oldOrder.size();i++) {
						 int n = oldOrder.get(i);
						 int m = dE.order.get(i);
						 if(n!=m) { 
								 if(TVLog.logLevel >= 2) TVLog.i( tag,"Order has changed at position "+i+": "+n+" vs "+m);
							 hasChanged = true;
							 break;
							}
					 }
					}
				if(TVLog.logLevel >= 2)TVLog.i( tag,"----- BDD update finished: "+dE.order.size()+" records obtained in "+(System.currentTimeMillis()-tt)+"ms ("+(hasChanged ? "CHANGED" : "NO CHANGE")+") -----");
				return true;
			}
		}
	}
}
