/*
 * An element with no directory and a fixed name, adding nothing to ELBase.
 */
package com.ralleren.tvslide4droid;

public class ELMZF extends ELBase
{
	
	public ELMZF()
	{
		super(null,"ELMSF",false);
	}
}
