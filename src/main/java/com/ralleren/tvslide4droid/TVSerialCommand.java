package com.ralleren.tvslide4droid;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;

/**
 * A serial command read from a TVTCom command file (root COMMAND, TYPE attribute) of the local
 * root: SERIAL_CONFIG (PORT, BAUD_RATE, DATA_BITS, PARITY, STOP_BITS), PARAMS/DELAY and
 * DATAS/D0, D1 ... . LoadXML turns it into an ELCommand with these parameters, the form the
 * playlists send to a serial port. Used for the monitor control commands (screen on / off /
 * state) named in the flag file.
 */
public class TVSerialCommand
{
	private static final String TAG = "TVSerialCommand";
	private static final String[] SERIAL_PARAMS = {"PORT", "BAUD_RATE", "DATA_BITS", "PARITY", "STOP_BITS"};

	public final String localRoot;
	// Command file, relative to localRoot; null when there is no command
	public final String fileName;
	// The loaded command, null until LoadXML succeeds
	public ELCommand command = null;

	public TVSerialCommand(String localRoot, String command)
	{
		this.localRoot = localRoot;
		this.fileName = (command != null && !command.trim().isEmpty()) ? command.trim() : null;
	}

	/**
	 * Reads the command file. Returns false (and leaves command null) when there is no file or it
	 * is not a serial command file.
	 */
	public boolean LoadXML()
	{
		command = null;
		if (fileName == null)
			return false;
		File file = new File(localRoot + fileName);
		if (!file.exists())
		{
			TVLog.w(TAG, "Command file not found: " + file);
			return false;
		}
		try {
			SAXBuilder builder = new SAXBuilder();
			// External entities resolve to nothing
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Document doc = builder.build(file);
			Element root = doc.getRootElement();
			if (root == null || !root.getName().equals("COMMAND"))
			{
				TVLog.w(TAG, "Not a command file: " + file);
				return false;
			}
			Element config = root.getChild("SERIAL_CONFIG");
			if (config == null)
			{
				TVLog.w(TAG, "No serial configuration in " + file);
				return false;
			}
			String type = root.getAttributeValue("TYPE");
			ELCommand cmd = new ELCommand(localRoot, type != null ? type : "", fileName);
			for (String name : SERIAL_PARAMS)
			{
				Element param = config.getChild(name);
				if (param != null)
					cmd.addParameter(new ELCmdParam(name, param.getText()));
			}
			Element params = root.getChild("PARAMS");
			if (params != null && params.getChild("DELAY") != null)
				cmd.addParameter(new ELCmdParam("DELAY", params.getChild("DELAY").getText()));
			Element datas = root.getChild("DATAS");
			if (datas != null)
			{
				Element data;
				for (int i = 0; (data = datas.getChild("D" + i)) != null; i++)
					cmd.addParameter(new ELCmdParam("D" + i, data.getText()));
			}
			command = cmd;
			TVLog.i(TAG, "Loaded " + file);
			return true;
		} catch (Exception e) {
			TVLog.e(TAG, "Unable to read " + file + ": " + e.toString());
			return false;
		}
	}
}
