package com.ralleren.tvslide4droid;

/**
 * SMS through third-party gateways (Octopush, SMS Alert, SMS Mobile API, OVH), for the scripts.
 * This build contacts none of them: each call is refused (false). SMS through the product's own
 * server (TVScriptAPI.sendSMS, operator 1) does not go through this class.
 */
public class TVSMS
{
	private static final String TAG = "TVSMS";

	public static boolean sendOctopush(String phoneNumber, String message, String id, String api)
	{
		return refuse("Octopush");
	}

	public static boolean sendSMSAlert(String phoneNumber, String message, String id, String api)
	{
		return refuse("SMS Alert");
	}

	public static boolean sendSMSMobileAPI(String phoneNumber, String message, String id, String api)
	{
		return refuse("SMS Mobile API");
	}

	public static boolean sendSMSOVH(String phoneNumber, String message, String id, String api)
	{
		return refuse("OVH");
	}

	private static boolean refuse(String gateway)
	{
		TVLog.w(TAG, "SMS gateway " + gateway + " is not available in this build, message not sent");
		return false;
	}
}
