/*
 * An element with an empty root path, path "ELError" and hasTmp false.
 */
package com.ralleren.tvslide4droid;

public class ELError extends ELBase
{
	public ELError()
	{
		super("", "ELError", false);
	}
}
