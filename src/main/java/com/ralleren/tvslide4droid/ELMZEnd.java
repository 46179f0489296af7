/*
 * Marks the end of a multizone block and reports back to its playlist. setParent and setMultiZone
 * link it. callBack runs the parent's pageEndCallback on a new thread, or logs a warning when no
 * parent is set.
 */
package com.ralleren.tvslide4droid;

public class ELMZEnd extends ELBase
{
	private static final String TAG = "ELMZEnd";

    //The parent
	private TVPlayList parent=null;
	
	// multiZone
	public ELMultiZone multiZone = null;

	
	ELMZEnd()
	{
		super(null,"Multizone End",false);
	}
	
	public void setParent(TVPlayList set)
	{
		parent=set;
	}

	public void setMultiZone(ELMultiZone set)
	{
	    // set must be non-null, since its name and zones are read for the log.
	    TVLog.i(TAG,"Linked to multizone "+set.name+" with "+set.zones+" zones");
		multiZone=set;
	}

	public void stopPlayBack()
	{
		TVLog.i(TAG,"Stopping multizone end");
	}

	public void callBack()
	{
		TVLog.i(TAG,"Calling pageEndCallback");

		if (parent!=null)
		{
			//Make call back on its own thread
			Runnable runnable=new Runnable() {
				
				@Override
				public void run() {
					parent.pageEndCallback();
				}
			};
			Thread thread=new Thread(runnable);
			thread.start();
		}
		else
		{
		    TVLog.w(TAG,"ELMZEnd: parent is null");
		}
	}
}
