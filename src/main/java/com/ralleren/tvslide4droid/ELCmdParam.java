package com.ralleren.tvslide4droid;

/**
 * One parameter of a playlist command: its name (TVTAG, DELAY, D0, PORT, INPUTMODE ...) in name,
 * its value in cmdParam. ELCommand collects them (addParameter / getParameter); a parameter that
 * stands alone in a list, such as TVTAG, is expanded by TVPlayListManager.
 */
public class ELCmdParam extends ELBase
{
	private static final String TAG = "ELCmdParam";

	public String cmdParam = null;

	public ELCmdParam(String name, String value)
	{
		super(null, name, false);
		// The name is matched as given, so it is not left to the name parsing of ELBase
		this.name = name;
		cmdParam = value;
		TVLog.i(TAG, "Parameter " + name + " = " + value);
	}

	/**
	 * A parameter is also its value: a TVTAG naming another list is another element.
	 */
	@Override
	public boolean isSame(ELBase other, boolean nameOnly)
	{
		return super.isSame(other, nameOnly) && (nameOnly || java.util.Objects.equals(cmdParam, ((ELCmdParam) other).cmdParam));
	}
}
