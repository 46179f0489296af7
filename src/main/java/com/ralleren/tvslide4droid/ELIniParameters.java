/*
 * Applies a settings file of [section] headers and param=value lines to the stored ini settings.
 * prepareView reads the file line by line, tracks the current section and passes each changed
 * value to TVPrefs. A malformed line returns at once, without calling storeIni, even for values
 * already set in that pass. When at least one value changed, the ini is stored, playback stops and
 * the application quits on a separate thread. Every path returns false.
 */
package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.reboot.QuitManager;

import java.util.Scanner;

public class ELIniParameters extends ELBase
{
	private static final String TAG = "ELIniParameters";



	public ELIniParameters(String parent_dir, String param1, boolean param2)
	{
		super(parent_dir,param1,param2);
	}

	@Override
	public boolean prepareView(TVPlayList base)
	{
		String fileName=localRoot+this.fileName;


		TVLog.i(TAG,"Getting parameters from file "+fileName);

		String content=TVUtils.loadTextFile(fileName);

		// Counts values that differ from the stored ones; only a nonzero count triggers the store
		// and quit.
		int count=0;
		if (content!=null)
		{
			Scanner scanner=new Scanner(content);
			String section="";

			while (scanner.hasNextLine())
			{
				String thisLine=scanner.nextLine();
				if (thisLine.isEmpty())
				{
					TVLog.i(TAG,"Skipping empty line");
				}
				else if (thisLine.startsWith("["))
				{
					// Section.
					if (thisLine.endsWith("]")&&(thisLine.length()>2))
					{
						// Set the new section.
						section=thisLine.substring(1,thisLine.length()-1);
						TVLog.i(TAG,"Setting category: "+section);
					}
					else
					{
						TVLog.e(TAG,"Invalid category line: "+thisLine);
						return false;
					}
				}
				else
				{
					// Parameter.
					int separatorIndex=thisLine.indexOf("=");
					// Requires exactly one '=' with text on both sides: "a=b" passes, while "=b",
					// "a=" and "a=b=c" are rejected.
					if (separatorIndex>0&&separatorIndex<thisLine.length()-1&&thisLine.lastIndexOf("=")==separatorIndex)
					{
						if (!section.isEmpty())
						{
							String[] parts=thisLine.split("=");
							if (parts.length==2)
							{
								String param=parts[0].trim();
								String value=parts[1].trim();
	
								// A key made only of spaces, such as "  =5", trims to empty and
								// ends parsing.
								if (!param.isEmpty())
								{
									// Update the parameter.
									String oldValue=TVPrefs.getIniNode(section,param);
									// Only values that differ from the stored one are written; a
									// key with no stored value is treated as changed.
									if (!value.equals(oldValue))
									{
										TVLog.i(TAG,"Parameter >"+section+"/"+param+"< value >"+value+"< has changed from >"+oldValue+"<");
										TVPrefs.setIniNode(section,param,value,false);
										count++;
									}
									else 
									{
										TVLog.i(TAG,"Parameter >"+section+"/"+param+"< value >"+value+"< has not changed");
									}
								}
								else
								{
									TVLog.e(TAG,"Parameter or value is empty in "+thisLine);
									return false;
								}
							}
							else
							{
								TVLog.e(TAG,"Cannot parse "+thisLine);
								return false;
							}
						}
						else
						{
							TVLog.e(TAG,"Parameter line without category");
							return false;
						}
					}
					else
					{
						TVLog.e(TAG,"Incorrect ini line: "+thisLine);
						return false;
					}
				}
			}
		}
		else
		{
			// A missing file leaves count at zero, so nothing is stored and no quit happens.
			TVLog.e(TAG,"Param file "+fileName+" doesn't exist");
		}

		if (count>0)
		{
			TVLog.i(TAG,"Writing "+count+" changes to the .INI file");
			TVPrefs.storeIni();
			
			// Stop the playback.
			base.stopPlayBack(true);

			// Quit the application on its own thread.
			Thread quitThread=new Thread(new Runnable() {
				
				@Override
				public void run() {
					QuitManager.quitApplication(true,false,false,false,true);
				}
			});
			// The quit runs on a new thread, so prepareView returns without waiting for it.
			quitThread.start();
		}

		return false;
	}
}
