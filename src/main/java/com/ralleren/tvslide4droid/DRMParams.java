/*
 * Pairs a DRM scheme UUID with a license server string; the String constructor resolves the scheme
 * through ExoPlayer's Util.getDrmUuid, and the empty one leaves both null.
 */
package com.ralleren.tvslide4droid;

import com.google.android.exoplayer2.util.Util;

import java.util.UUID;

/* Parameters required to use DRM protected video */

public class DRMParams {
	UUID drmSchemeID;
	String licenseServer;

	public DRMParams()
	{

	}

	public DRMParams(UUID schemeID , String server)
	{
		drmSchemeID = schemeID;
		licenseServer = server;
	}

	public DRMParams(String schemeID , String server)
	{
		drmSchemeID =Util.getDrmUuid(schemeID);
		licenseServer = server;
	}
}
