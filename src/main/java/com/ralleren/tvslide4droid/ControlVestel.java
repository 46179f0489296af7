package com.ralleren.tvslide4droid;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ControlVestel {
	private static final String TAG = "VestelControl";

	/*To check board presence*/
	public static boolean isVestel()
	{
		return (Build.BRAND.toLowerCase().contains("vestel"));
	}

	/* Ports used to communicate with Vestel process
			OUT_PORT for commands
			IN_PORT for result of commands
			TIMEOUT connection timeout
 */
	private static final int OUT_PORT = 1986;
	private static final int IN_PORT = 1987;
	private static final int TIMEOUT = 5000;

	/* Commands mnemonic
		Set LED on/off (subscript with 1 or 0)
		set Backlight level (0 - 100) and on/off
		get backlight level (0 - 100)
 */
	public static final String SET_LED = "Led";
	public static final String SET_BACKLIGHT = "SETBACKLIGHT";
	public static final String SET_BACKLIGHT_LEVEL = "SETBACKLIGHTLEVEL";
	public static final String GET_BACKLIGHT_LEVEL = "GETBACKLIGHTLEVEL";

	/* Global variables used to store Vestel result */
	private static volatile boolean finished;
	private static volatile String result = "";
	private static CountDownLatch listening = new CountDownLatch(0);

	private static void closeQuietly(java.io.Closeable c)
	{
		try {
			if (c != null) c.close();
		} catch (Exception ignored) {
		}
	}
	private static int lastLevel = -1;

	/* Thread that will read Vestel answer, if necessary
		Might timeout on TIMEOUT msec as - in case no other application uses this same port - no answer will ever come
	*/
	private synchronized static void getAnswer(final long timeout){
		TVLog.i(TAG,"get socket message");
		result = "";
		final CountDownLatch ready = new CountDownLatch(1);
		listening = ready;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ServerSocket sch = null;
				Socket s = null;
				int len;
				try {
					TVLog.i(TAG,"Creating ServerSocket");
					sch = new ServerSocket(IN_PORT);
					ready.countDown();
					final int size = 8192;
					byte [] buf = new byte[size];

					TVLog.i(TAG,"Accepting connections");
					sch.setSoTimeout((int)timeout);
					s = sch.accept();
					if (s!=null) {
						TVLog.i(TAG,"Reading result");
						BufferedInputStream br = new BufferedInputStream(s.getInputStream());
					    while( (len=br.read(buf,0,size)) >= 0 )
					    {
					        String msg = new String(buf, 0, len, StandardCharsets.UTF_8);
							TVLog.i(TAG,"msg: " + msg);
							result += msg;
					    }
					}
					sch.close();
				}
				catch (Exception e){
					TVLog.i(TAG,"Error getting answer: " + e.toString());
				}
				finally {
					closeQuietly(s);
					closeQuietly(sch);
					ready.countDown();
				}
				finished = true;
			}
		}).start();
	}

	/* Send a command to Vestel subsystem.
		Wait for answer if enabled
		As commands can't be executed simultaneously we use the a globally visible synchronized function and wait for the call to be finished before moving to next command */
	public static synchronized String sendCommand(String cmd,boolean waitForAnswer)
	{
		final String command = cmd;
		finished = false;
		result = "";
		if (waitForAnswer) {
			getAnswer(TIMEOUT);
		}
		final CountDownLatch ready = waitForAnswer ? listening : new CountDownLatch(0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Socket s;
					ready.await(TIMEOUT, TimeUnit.MILLISECONDS);
					TVLog.i(TAG,"send socket message");
					s = new Socket("localhost", OUT_PORT);
					DataOutputStream sender = new DataOutputStream(s.getOutputStream());
					sender.write(command.getBytes());
					sender.flush();
					sender.close();
					s.close();
				} catch (Exception e) {
		            TVLog.w(TAG,"Error sending command: " + e.toString());
				}
				if(!waitForAnswer) finished = true;
			}
		}).start();
			
		while(finished == false)
		{
			TVUtils.threadSleep(10);
		}

		TVLog.i(TAG,"Result of " + cmd + ": " + result);

		return result;
	}

	/* Get Vestel backlight level
		if an error occurred, return last level (-1 if none)
	*/
	public static int getBacklightLevel()
	{
		int level = -1;
		String res = sendCommand(GET_BACKLIGHT_LEVEL,true);

		if(!res.isEmpty())
		{
			int i = res.indexOf(": ");
			if(i>=0)
			{
				level = TVUtils.getIntFromString(res.substring(i+2), -1);
			}
		}

		if(level >= 0)
		{
			lastLevel = level;
		}
		else
		{
			level = lastLevel;
		}

		TVLog.i(TAG,"Returned backlight level: " + level);

		return level;
	}

	/* Set Vestel backlight level & LED */
	public static void setBacklightLevel(int level)
	{
		sendCommand(SET_BACKLIGHT_LEVEL + " " + level,true);

		String val = level > 0 ? " ON" : " OFF";

		sendCommand(SET_BACKLIGHT + val,true);
		val = level > 0 ? " 1" : " 0";
		sendCommand(SET_LED + val,true);

	}
}
