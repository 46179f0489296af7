package com.ralleren.tvslide4droid;

/**
 * Marks the end of a command block in a playlist.
 */
public class ELCmdEnd extends ELBase
{
	public ELCmdEnd()
	{
		super(null, "Command End", false);
	}
}
