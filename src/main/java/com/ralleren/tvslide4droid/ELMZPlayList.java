/*
 * Holds a zone's x, y, w, h and n as public fields, passing name as ELBase's first argument.
 */
package com.ralleren.tvslide4droid;

public class ELMZPlayList extends ELBase
{
	public int x,y,w,h,n;

	ELMZPlayList(String name,int x1,int y1,int w1,int h1,int n1)
	{
		super(name,"Playlist",false);
		x=x1;
		y=y1;
		w=w1;
		h=h1;
		n=n1;
	}
}
