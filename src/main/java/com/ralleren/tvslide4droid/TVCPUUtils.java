package com.ralleren.tvslide4droid;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * CPU (thermal sensors) information of the device.
 */
public class TVCPUUtils
{
	private static final String TAG = "TVCPUUtils";
	private static final String THERMAL_DIR = "/sys/class/thermal";

	/**
	 * Temperatures of all thermal zones of the system in °C, one decimal, separated by spaces
	 * ("41.0 43.5"); "N/A" when the system gives none.
	 */
	public static String getALlSystemTemperaturesString()
	{
		File[] zones = new File(THERMAL_DIR).listFiles();
		StringBuilder result = new StringBuilder();
		if (zones != null)
		{
			Arrays.sort(zones);
			for (File zone : zones)
			{
				if (!zone.getName().startsWith("thermal_zone"))
					continue;
				String text = TVUtils.loadTextFile(zone.getPath() + "/temp");
				if (text == null)
					continue;
				try {
					float value = Float.parseFloat(text.trim());
					// Most kernels give millidegrees
					if (Math.abs(value) >= 1000)
						value /= 1000f;
					if (result.length() > 0)
						result.append(' ');
					result.append(String.format(Locale.ENGLISH, "%.1f", value));
				} catch (NumberFormatException e) {
					TVLog.w(TAG, "Unreadable temperature in " + zone.getName() + ": " + text);
				}
			}
		}
		return (result.length() > 0) ? result.toString() : "N/A";
	}
}
