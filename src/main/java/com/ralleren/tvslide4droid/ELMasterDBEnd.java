/*
 * An element with empty directory and name, adding nothing to ELBase.
 */
package com.ralleren.tvslide4droid;

public class ELMasterDBEnd extends ELBase
{
	public ELMasterDBEnd()
	{
		super("","",false);
	}
}
