package com.ralleren.tvslide4droid;

import android.app.Dialog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// This file holds part of the TVPlayListManager class. It covers validating list contents,
// downloading and copying media for lists, and finding the lists and elements that are
// scheduled or currently playing.
// Used here, declared in other parts:
//   public TVPlayList getSpecificList(String name)
//   public void duplicateAndInitPlayList(TVPlayList target, TVPlayList source)
public class TVPlayListManager
{
	private ArrayList<TVPlayList> playLists; // all loaded play lists
	private TVPlayList activeList = null; // actually played play list
	private TVCache cache;
	private String localRoot = null;
	
	public void validateListContent(TVPlayList list)
	{
		// check content of the play list and initialize all elements
		String scheduleTest;
		ELBase theElement;
		
		TVLog.i("TVPlayListManager/validateListContent","Validating list " + list.getName());
		list.setManager(this);
		
		for(int i = 0;i < list.getSize();i++)
		{
			theElement = list.getElement(i);
			// The element ID combines the list's database ID with the element's masterDB id, and
			// is only set when the list has a database ID.
			if(list.getDatabaseID() != null)
				theElement.setPlayListID(list.getDatabaseID() + "_" + theElement.masterDB.id);
			
			TVLog.i("TVPlayListManager/validateListContent","Element " + Integer.toString(i) + " of " + list.getName() + " is " + theElement.getName() + " (" + theElement.getClass().getSimpleName() + ") DBID " + theElement.playListID);
			
			if(theElement.startTime < theElement.endTime)
			{
				// startTime and endTime are milliseconds from midnight. For example, 5400000 logs
				// as 01:30. Nothing is logged unless start is before end.
				TVLog.i("TVPlayListManager/validateListContent","Element time conditions: " + "from " + String.format(Locale.ENGLISH,"%02d",theElement.startTime / 60000L / 60L) + ":" + String.format(Locale.ENGLISH,"%02d",(theElement.startTime / 60000L) % 60L) + " to " + String.format(Locale.ENGLISH,"%02d",theElement.endTime / 60000L / 60L) + ":" + String.format(Locale.ENGLISH,"%02d",(theElement.endTime / 60000L) % 60L));
			}
			
			if(!theElement.dates.isEmpty())
			{
				scheduleTest = "Element date conditions";
			
				for(int j = 0;j < theElement.dates.size();j++)
				{
					ELBase.DateInterval date = theElement.dates.get(j);
				
					scheduleTest += " - " + ((date.startDate != null) ? "from " + date.startDate + " " : "") + ((date.endDate != null) ? "to " + date.endDate : "");
				}

				TVLog.i("TVPlayListManager/validateListContent",scheduleTest);
			}
			
			theElement.init(list);
			
			if(theElement instanceof ELDesign)
			{
				ELDesign design = (ELDesign)theElement;
				design.isVideoDB();
			}
			else if(theElement instanceof ELMultiZone)
			{
				ELMultiZone mz = (ELMultiZone)theElement;
				
				for(int j = 0;j < mz.zones;j++)
				{
					if(mz.playLists[j] != null)
					{
						// it could be TVTAG in single element which should be replaced
						if(mz.playLists[j].elementList.size() == 1)
						{
							ELBase oneEl = mz.playLists[j].elementList.get(0);
							
							if((oneEl instanceof ELCmdParam) && (oneEl.name.equals("TVTAG")))
							{
								TVPlayList dp = getSpecificList(((ELCmdParam)oneEl).cmdParam);
								
								if(dp != null)
								{
									mz.playLists[j].clearElements();
									duplicateAndInitPlayList(mz.playLists[j],dp);
								}
							}
						}
						
						validateListContent(mz.playLists[j]);
					}
				}
			}
			else if(theElement instanceof ELCommand)
			{
				// log command parameters and validate its nested playlist
				ELCommand cmd = (ELCommand)theElement;
				cmd.logParameters();
				
				if(cmd.playList != null)
				{
					TVLog.w("TVPlayListManager/validateListContent","Playlist in command: " + cmd.playList.getName());
					
					validateListContent(cmd.playList);
					
					TVLog.w("TVPlayListManager/validateListContent","Back to " + list.getName());
				}
			}
			else if(theElement instanceof ELCmdParam)
			{
				if(theElement.name.equals("TVTAG"))
				{
					// insert the apropriate playlist at this point
					TVPlayList dp = getSpecificList(((ELCmdParam)theElement).cmdParam);
					
					if(dp != null)
					{
						for(int j = 0;j < dp.getSize();j++)
						{
							ELBase elBase;
							
							try {
								// Each insertion gets its own copy. If cloning throws, the element
								// object from the source list is shared instead.
								elBase = dp.elementList.get(j).clone();
							}
							catch(Exception e)
							{
								TVLog.w("TVPlayListManager/validateListContent","Clone error: " + e.toString());
								elBase = dp.elementList.get(j);
							}
							
							elBase.onlyOnce = theElement.onlyOnce;
							// The inserted element is initialised against the source list dp, not
							// the list it is inserted into, and it takes onlyOnce from the tag it
							// replaces.
							elBase.init(dp);
							list.elementList.add(i + j + 1,elBase);
						}
						
						// remove TVTAG from object
						list.elementList.remove(i);
						// The TVTAG was shifted to position i, while its copies sit at i+1..i+n.
						// Removing it and stepping i back makes the next pass look at the first
						// inserted element, so a TVTAG inside the inserted list is expanded too.
						i--;	// next check for this position again
					}
				}
				else if(theElement.name.equals("TVTAGS"))
				{
					TVPlayList dp = getSpecificList(((ELCmdParam)theElement).cmdParam);
					// set initial (special) list for this list
					TVLog.i("TVPlayListManager/validateListContent","Setting startList of " + list.getName() + " to " + dp.getName());
					// Only the name of the found list is stored as the start list.
					list.setStartList(dp.getName());
				}
				else if(theElement.name.equals("TVTAGE"))
				{
					TVPlayList dp = getSpecificList(((ELCmdParam)theElement).cmdParam);
					// set finally (special) list for this list
					TVLog.i("TVPlayListManager/validateListContent","Setting endList of " + list.getName() + " to " + dp.getName());
					list.setEndList(dp.getName());
				}
			}
		}
	}
	
	public int downloadList(TVPlayList pl,String toDir,String fromDir,boolean copy)
	{
		// download complete playlist
		int failedFiles = 0;
		String remoteName,localName;
		
		// A null list adds no failures, so the zone recursion below needs no null check.
		if(pl == null)
			return 0;
		
		TVLog.i("TVPlayListManager/downloadList","Downloading PlayList " + pl.getName());
		
		for(int i = 0;i < pl.getSize();i++)
		{
			ELBase theElement = pl.getElement(i);
			
			if(theElement == null)
			{
				TVUtils.clearInfoService();
				continue;
			}
			
			TVLog.i("TVPlayListManager/downloadList","Element " + i + " name " + theElement.getName() + " class " + theElement.getClass());
			TVUtils.setInfoService("Checking element " + theElement.getName());
			
			// download only files (not multifiles), multifile download has to do element itself
			if(((theElement instanceof ELVideo) && !(theElement instanceof ELVideoStream)) || 
				(theElement instanceof ELImage) || (theElement instanceof ELFonts) || 
				(theElement instanceof ELOvLogo) || (theElement instanceof ELMultiStream) || 
				(theElement instanceof ELDesign) || (theElement instanceof ELKodi) || 
				(theElement instanceof ELWebPage && ((ELWebPage)theElement).type == 3) || 
				(theElement instanceof ELPDFDocument) || (theElement instanceof ELExoYouTubePlayer) || 
				theElement instanceof ELDataBase)
			{
				if(!theElement.getName().isEmpty())
				{
					remoteName = TVUtils.fixRemoteRoot(theElement.getName(),fromDir);
					localName = toDir + theElement.getFileName();
					TVLog.i("TVPlayListManager/downloadList","Downloading: " + remoteName + " to " + localName + ".tmp (" + pl.getName() + ")");
					
					TVUtils.setActualDownloadElement(theElement.getName());
					
					if(copy == true)
					{
						// copy file from temporary download directory
						TVUtils.setInfoService("Copying " + theElement.getName());
						
						// In copy mode toDir holds the ".tmp" files and fromDir is the
						// destination, the reverse of download mode.
						if(!TVUtils.copyFile(toDir + theElement.getName() + ".tmp",fromDir + theElement.getName()))
						{
							TVLog.e("TVPlayListManager/downloadList","Media file " + theElement.getName() + " copy failed.");
							failedFiles++;
						}
						else
						{
							failedFiles += theElement.downloadFiles(fromDir,true);
							
							// if its design - check if contain additinal elements to be SYNCed
							if(theElement instanceof ELDesign)
								failedFiles += ((ELDesign)theElement).extractFiles(fromDir,theElement.getName() + ".tmp");
						}
					}
					else
					{
						boolean checkContent = false;
						
						if(theElement.shouldCheckContent())
						{
							// Only when the text comparison does not return 1 is a content
							// download forced. Otherwise the size check below decides.
							if(TVUtils.compareTextFiles(localName, remoteName) != 1)
							{
								TVLog.i("TVPlayListManager/downloadList","Verifying file content " + theElement.getName());
								TVUtils.setInfoService("Verified file content " + theElement.getName());
								checkContent = true;
							}
							else
							{
								TVLog.i("TVPlayListManager/downloadList","Verifying file size " + theElement.getName());
								TVUtils.setInfoService("Verified filesize " + theElement.getName());
							}
						}
						else
						{
							TVLog.i("TVPlayListManager/downloadList","Verifying file size " + theElement.getName());
							TVUtils.setInfoService("Verified filesize " + theElement.getName());
						}
						
						if(!theElement.hasNoPhysicalFile)
						{
							TVUtils.setInfoService("Downloading " + theElement.getName());
						
							// A download is skipped when sizes match and no content check was
							// forced. The file is written to localName + ".tmp".
							int downloadRC = (!checkContent && (TVUtils.sameFileSize(localName,remoteName) == 1)) ? 0 :
								TVUtils.downloadFile(localName + ".tmp",remoteName,theElement.MD5,checkContent);
							
							if(downloadRC != 0)
							{
								TVLog.e("TVPlayListManager/downloadList","Media file " + remoteName + " download failed.");
								// Only return code 2 counts as a failed file. Other non-zero codes
								// are just logged.
								if(downloadRC==2)
									failedFiles++;
							}
							else
							{
								// download additional files of the element
								failedFiles += theElement.downloadFiles(fromDir,true);
								
								// if its design - check if contain additinal elements to be SYNCed
								if(theElement instanceof ELDesign)
									failedFiles += ((ELDesign)theElement).extractFiles(fromDir,localName + ".tmp");
							}
						}
						else	// element has no physical file
						{
							TVLog.i("TVPlayListManager/downloadList","Element has no physical file");
							// With no physical file, extra files are fetched with false and the
							// design is extracted from localName without ".tmp".
							failedFiles += theElement.downloadFiles(fromDir, false);
							
							if(theElement instanceof ELDesign)
								failedFiles += ((ELDesign)theElement).extractFiles(fromDir,localName);
						}
					}
					
					TVUtils.setActualDownloadElement(null);
					TVUtils.clearInfoService();
				}
			}
			else if(theElement instanceof ELMultiZone)
			{
				ELMultiZone mz = (ELMultiZone)theElement;
				
				for(int j = 0;j < mz.zones;j++)
					failedFiles += downloadList(mz.playLists[j],toDir,fromDir,copy);
			}
			else if(theElement instanceof ELCommand)
			{
				ELCommand cmd = (ELCommand)theElement;
				
				if(cmd.playList != null)
					failedFiles += downloadList(cmd.playList,toDir,fromDir,copy);
			}
				
			TVUtils.clearInfoService();
		}
		
		// A cancelled download reports 999 whatever the real failure count was. A nested call
		// returning 999 is added into the parent's total.
		if(TVUtils.isDownloadCancelled())
			return 999;
		else
			return failedFiles;
	}
	
	public int downloadAllLists(String toDir,String fromDir,boolean copy)
	{
		// download all play lists
		int failedFiles = 0;
		
		for(int i = 0;i < playLists.size();i++)
		{
			if(playLists.get(i).getSize() > 0)
			{
				failedFiles += downloadList(playLists.get(i),toDir,fromDir,copy);
				
				// The total is cumulative across lists. Once it exceeds errorTolerance, the
				// remaining lists are not downloaded, but the count is still recorded.
				if(failedFiles > TVPrefs.errorTolerance)
				{
					TVUtils.setLastDownloadFailures(failedFiles);
					
					return failedFiles;
				}
			}
		}
		
		TVUtils.setLastDownloadFailures(failedFiles);
		
		return failedFiles;
	}
	
	public void readyListElements(TVPlayList pl)
	{
		// called before first play to prime elements for begin of displaying
		if(pl.getSize() > 0)
		{
			for(int j = 0;j < pl.elementList.size();j++)
			{
				TVLog.i("TVPlayListManager","Calling ready for element " + j + " of list " + pl.getName());
				pl.elementList.get(j).ready();
			}
		}
	}
	
	public void readyAllElements()
	{
		// go through all elements and prime them - started with first list
		for(int i = 0;i < playLists.size();i++)
		{
			TVPlayList pl = playLists.get(i);
			
			// Dynamic lists are skipped here.
			if(pl.isDynamic == false)			// only static (normal) lists go through
				readyListElements(pl);
		}
	}
	
	public boolean isAircast()
	{
		// return true if player contain AirCast lists
		for(int i = 0;i < playLists.size();i++)
		{
			TVPlayList pl = playLists.get(i);
			
			// Only top-level elements are checked. Nested zone and command lists are not searched.
			for(int j = 0;j < pl.getSize();j++)
			{
				ELBase theElement = pl.elementList.get(j);
				
				if(theElement instanceof ELAircast)
					return true;
			}
		}
		
		return false;
	}
	
	public int getSize(int n)
	{
		// An index at or past the end yields 0 rather than an exception.
		if(n < playLists.size())
			return playLists.get(n).elementList.size();
		else
			return 0;
	}
	
	public boolean isInAnyList(String name)
	{
		// return true if specified file is cached or found in any list
		if(cache.isFileInCache(localRoot + name))
			return true;
		
		for(int i = 0;i < playLists.size();i++)
		{
			TVPlayList pl = playLists.get(i);
			
			if(isInList(pl,name))
				return true;
		}
		
		return false;
	}
	
	public boolean isInList(TVPlayList thisList,String name)
	{
		// return true if specified fullName is in specified list, if yes, then returns true
		if(thisList == null)
			return false;
		
		for(int i = 0;i < thisList.getSize();i++)
		{
			ELBase elemBase = thisList.getElement(i);
			
			// only compares file names
			if(name.equalsIgnoreCase(elemBase.getName()) || elemBase.isFileProtected(name))
				return true;

			// go through multizones
			if(elemBase instanceof ELMultiZone)
			{
				ELMultiZone mz = (ELMultiZone)elemBase;
				
				for(int j = 0;j < mz.zones;j++)
				{
					if(isInList(mz.playLists[j],name))
						return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean clearList()
	{
		// clears all play lists
		for(int i = 0;i < playLists.size();i++)
		{
			TVPlayList pl = playLists.get(i);
			// Each list's elements are cleared before the collection is emptied. The method always
			// returns true.
			pl.clearElements();
		}
		
		playLists.clear();
		
		return true;
	}
	
	public boolean removeList(TVPlayList thisList)
	{
		// removes specific list from list of play lists
		return playLists.remove(thisList);
	}	
	
	public String getName(int n)
	{
		// get name of specified play list
		if(n < playLists.size())
			return playLists.get(n).getName();
		else
			return "";
	}
	
	public ELBase getElement(int whichList,int whichElement)
	{
		return playLists.get(whichList).getElement(whichElement);
	}
	
	public String getCurrentPlayListName()
	{
		// returns actualy playing playlist
		if(activeList != null && activeList.getSize() > 0)
			return activeList.getName();
		
		return "";
	}
	
	public String getCurrentPlayListTimeBlock()
	{
		// returns time block of actually playing playlist in HH:MM format
		if(activeList != null && activeList.getSize() > 0)
		{
			return String.format("%02d",activeList.getStartHour()) + ":" + String.format("%02d",activeList.getStartMinute());
		}
		
		return "";
	}
	
	public boolean getCurrentPlaylistStatus()
	{
		if(activeList != null)
			return activeList.isPlaying();
		else
			return false;
	}
	
	public ELBase getCurrentlyPlayedElement()
	{
		// returns actualy playing element of the active list
		if(activeList != null && activeList.getSize() > 0)
			return activeList.getActualElement();
		
		return null;
	}
	
	public ELBase[] getCurrentlyPlayedElements()
	{
		// returns actualy playing elements - if dialog is on top and this is Immersive it returns the one on bottom too
		ELBase result[] = new ELBase[] { null,null };
		Dialog top = TVUtils.getTopMostDialog();
		
		if(top instanceof ImmersiveDialog)
		{
			TVPlayList pl = ((ImmersiveDialog)top).getPlayList();
			
			if(pl != null)
				result[0] = pl.getActualElement();
		}
		
		if(activeList != null && activeList.getSize() > 0)
			result[1] = activeList.getActualElement();
		
		return result;
	}
	
	public ELDesign getCurrentlyPlayedDesignMZ()
	{
		// returns (if any) actually playing design of multizone or dynamicplaylist
		if(activeList != null && activeList.getSize() > 0)
		{
			ELBase elBase = activeList.getActualElement();
			
			if(elBase instanceof ELMultiZone)
			{
				ELMultiZone mz = (ELMultiZone)elBase;
				// A temporary list in the first zone takes precedence over its regular list. Other
				// zones are not inspected.
				TVPlayList pl = mz.tempList[0];
				if(pl == null)
					pl = mz.playLists[0];
				if(pl != null)
					elBase = pl.getActualElement();
			}
			else if(elBase instanceof ELDynamicPlayList)
			{
				ELDynamicPlayList dpl = (ELDynamicPlayList)elBase;
				
				if(dpl.dynPlayList != null)
					elBase = dpl.dynPlayList.getActualElement();
			}
			
			if(elBase instanceof ELDesign)
				return (ELDesign)elBase;
		}
			
		return null;
	}
	
	public ELBase getInteractiveOverlay()
	{
		// returns interactive overlay of actually playing list
		if(activeList != null && activeList.getSize() > 0)
			return activeList.getInteractiveOverlay();
		
		return null;
	}
	
	public int getListNumber(String fileName,long nSeconds,boolean inclusive,boolean repetitive)
	{
		return getListNumber(fileName,nSeconds,inclusive,repetitive,false);
	}
	
	public int getListNumber(String fileName,long nSeconds,boolean inclusive,boolean repetitive,boolean quiet)
	{
		// returns index of list according to actual time of day
		long limit,defLimit;
		long ns = nSeconds - 86400;			// last analysed time stamp
		long defNs = nSeconds - 86400;		// last analysed time stamp of default list
		TVPlayList pl;
		int d,i = -1,def = -1;

		if(!quiet)
			TVLog.i("TVPlayListManager","Searching PlayList " + fileName + " for time " + (nSeconds / 3600) + ":" + ((nSeconds % 3600) / 60) + " (" + nSeconds + ")");
			
		limit = ns;
		defLimit = defNs;
		
		for(d = 0;d < playLists.size();d++)
		{
			pl = playLists.get(d);
			String themName = pl.getName();
			
			if(themName.equals(fileName))
			{
				// check also repetivity of list
				if(pl.getCycle() == repetitive)
				{
					// Times are seconds from day start. limit begins 86400 before nSeconds, so
					// only starts in the preceding 24h qualify, and the latest one wins. The
					// shifted clause lets a start past midnight match a time pushed past 24h.
					// Example: nSeconds 36000 with lists at 28800 and 32400 picks 32400. On equal
					// starts the earlier entry stays.
					if(((pl.getStartTime() <= nSeconds) && (pl.getStartTime() > limit)) ||
							(pl.getStartTime() - 86400 <= nSeconds) && (pl.getStartTime() - 86400 > limit))
					{
						// if repetitive then take it, if not then play only if never played
						if(repetitive || !pl.hasPlayedToday())
						{
							limit = pl.getStartTime();
							i = d;
						}
					}
				}
			}
			
			// The day's default list is only considered when inclusive is set, and it is returned
			// only if no named list matched.
			if(inclusive && themName.equals("schedules\\schedule.xml"))
			{
				// this is default list for day - used if preceeding list (day.xml) is not found
				if(!quiet)
					TVLog.i("TVPlayListManager","Default playlist " + themName + " cycle " + pl.getCycle() + " vs " + repetitive);
				
				if(pl.getCycle() == repetitive)
				{
					if(((pl.getStartTime() <= nSeconds) && (pl.getStartTime() > defLimit)) ||
							(pl.getStartTime() - 86400 <= nSeconds) && (pl.getStartTime() - 86400 > defLimit))
					{
						// if repetitive then take it, if not then play only if never played
						if(repetitive || !pl.hasPlayedToday())
						{
							defLimit = pl.getStartTime();
							def = d;
						}
					}
				}
			}
		}
			
		if(i >= 0)
			return i;		// return actual
		else
			return def;		// return default
	}
	
	public int getSpecificListNumber(String fileName)
	{
		int i;
		
		TVLog.i("TVPlayListManager","Searching specific PlayList " + fileName);
		
		for(i = 0;i < playLists.size();i++)
		{
			TVPlayList pl = playLists.get(i);
			String themName = pl.getName();
			
			// Unlike the timed search, this match ignores case and returns the first hit.
			if(themName.equalsIgnoreCase(fileName))
				return i;
		}
		
		return -1;
	}
	
	public int getListNumber(String playlistSubDir,boolean inclusive)
	{
		// searches for repetitive playlist with specified name at start of day
		return getListNumber(playlistSubDir,0,inclusive,true);
	}
	
	public int getActualListNumber(boolean forcedList)
	{
		return getActualListNumber(forcedList,false);
	}
	
	public int getActualListNumber(boolean forcedList,boolean quiet)
	{
		// returns actual index of list according to actual time of day
		Calendar cal = MyCalendar.getInstance();
		Date today = new MyDate();
		Date checkDate;
		cal.setTime(today);
		int hod = 0,moh = 0,i;
		TVPlayList pl;
		
		// recompute actual day of week according to day starting hour
		SimpleDateFormat w = new SimpleDateFormat("EEEE",Locale.ENGLISH);
		String weekDay = w.format(today).toLowerCase(Locale.ENGLISH) + ".xml";
		
		// The startHour flag is HH:MM (default "00:00"), completed to HH:MM:SS and negated.
		// Shifting now back by it makes hours before day start count to the previous day.
		int startDayHHMMSS[] = TVUtils.valuesFromHourMinSec(TVUtils.checkFlagParameter(localRoot + TVPrefs.flagFileName,"startHour","00:00") + ":00");
		startDayHHMMSS[0] = -startDayHHMMSS[0];
		startDayHHMMSS[1] = -startDayHHMMSS[1];
		startDayHHMMSS[2] = -startDayHHMMSS[2];

		checkDate = TVUtils.incrementDateHMS(today,startDayHHMMSS);
		String checkWeekDay = new SimpleDateFormat("EEEE",Locale.ENGLISH).format(checkDate).toLowerCase(Locale.ENGLISH) + ".xml";
		String checkWeekDayDate = new SimpleDateFormat("dd-MM-yy",Locale.ENGLISH).format(checkDate).toLowerCase(Locale.ENGLISH) + ".xml";
		
		// take current hour and minute
		cal.setTime(new MyDate());
		hod = cal.get(Calendar.HOUR_OF_DAY);
		moh = cal.get(Calendar.MINUTE);
		
		// Example: startHour 06:00 and Tuesday 03:00 gives checkDate Monday 21:00, so monday.xml
		// is searched with hod 27 (time 97200).
		if(!weekDay.equals(checkWeekDay))
			hod += 24;

		if(!quiet)
			TVLog.i("TVPlayListManager/getActualListNumber","Today is " + checkWeekDay + " time " + hod + ":" + moh + " day start " + startDayHHMMSS[0] + ":" + startDayHHMMSS[1]);
		
		i = getListNumber("schedules\\" + checkWeekDay,hod * 3600L + moh * 60L,false,forcedList,quiet);		// does not search in default list
		
		// Only the date-named list (dd-MM-yy.xml) falls back to the default schedule. The weekday
		// search excludes it.
		if(i == -1)
			i = getListNumber("schedules\\" + checkWeekDayDate,hod * 3600L + moh * 60L,true,forcedList,quiet);
		
		if(i >= 0)
		{
			pl = playLists.get(i);
			
			if(!quiet)
				TVLog.i("TVPlayListManager/getActualListNumber","Found PlayList " + pl.getName() + " timeblock " + pl.getStartHour() + ":" + pl.getStartMinute());
		}
		
		return i;
	}
	
	public TVPlayList getActualList(boolean forcedList)
	{
		return getActualList(forcedList,false);
	}
	
	public TVPlayList getActualList(boolean forcedList,boolean quiet)
	{
		// returns actual list according to actual time of day
		int i = getActualListNumber(forcedList,quiet);
		
		if(i >= 0)
		{
			try {
				return playLists.get(i);
			}
			catch(Exception e)
			{
				return null;
			}
		}
		
		return null;
	}
	
	public TVPlayList getRecurringList(TVPlayList whichList,long timeFrom,long timeTo)
	{
		// returns first recurring list in specified list which occurs in actual time window (timeFrom,timeTo)
		if(whichList == null)
			return null;
		
		for(int i = 0;i < whichList.elementList.size();i++)
		{
			// test if its recurring playlist
			ELBase theElement = whichList.elementList.get(i);
			
			// Returns the first recurring element in list order whose next occurrence lies before
			// timeTo.
			if(theElement instanceof ELRecurringPlayList)
			{
				// check time condition and return found playlist immediately
				ELRecurringPlayList tp = (ELRecurringPlayList)theElement;
				long ti = tp.startTime + tp.recuringOffset;
				long interval = tp.recurringDelay;
				
				// fastforward from original time of playback to present one
				while(ti < timeFrom)
					ti += interval;
				
				if(ti < timeTo)
				{
					TVLog.i("TVPlayListManager/getRecurringList","Playing recurring playLists " + tp.getName());
					return tp.playList;
				}
				else
					TVLog.i("TVPlayListManager/getRecurringList","Skipping recurring playLists " + tp.getName());
			}
		}
		
		return null;
	}
}
