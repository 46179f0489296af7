/*
 * Holds the state of one TCP printer connection: socket, its streams, printer name, device string
 * and the send and receive threads, along with the NNetPort and device data they belong to.
 * NNetPort writes to the output stream in NNetWritePort and calls close from NNetClosePort.
 * NTCPRecvThread polls the input stream.
 */
package npi.sdk.device.ethernet;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import npi.sdk.common.NLogWriter;
import npi.sdk.device.NDeviceData;

public class NDeviceNetData {
	private Socket mSocket;
	private String strPrtName;
	private String strDevice;
	private String strIPAddr;
	private NDeviceData devData;
	private  InputStream 		mInStream ;
	private  OutputStream 		mOutStream;
	private  NNetPort netPort;
	private  NLogWriter NLog;
	public   NTCPRecvThread netRecvThread;
	public   NEthernetSendThread netSendThread;
	public String getStrIPAddr() { return strIPAddr; } 
	public NDeviceData getDeviceData() { return devData; }
	public NTCPRecvThread getNetRecvThread() { return netRecvThread; }
	public NEthernetSendThread getNetSendThread() { return netSendThread; }
	
	public NDeviceNetData(NDeviceData _devData, NNetPort _netPort)
	{
		NLog		= _devData.getLogWriter();
		devData 	= _devData;
		netPort		= _netPort;
		strPrtName 	= null;
		strDevice 	= null;
		strIPAddr="";
		mSocket = null;		
		netRecvThread = null;
		netSendThread = null;
		mOutStream = null;
		mInStream = null;
	}

	/**
	 * Uses the same order as the Bluetooth holder: output, input, then socket. Each field is
	 * nulled in its finally block, so a repeated call closes nothing twice.
	 */
	public void close()
	{
		if(mOutStream != null)
		{
			try {mOutStream.close();} catch (Exception e) {} finally {mOutStream = null;}
		}
		if(mInStream != null)
		{
			try {mInStream.close();} catch (Exception e) {} finally {mInStream = null;}
		}
		if(mSocket != null)
		{
			try { mSocket.close(); } catch (Exception e) {} finally {mSocket = null;}
		}
	}
	public NNetPort getNetPort() {return netPort;}
	public String getStrPrtName() {	return strPrtName; }
	public void setStrPrtName(String strPrtName) { this.strPrtName = strPrtName; }
	public String getStrDevice() { return strDevice; }
	public void setStrDevice(String strDevice) { this.strDevice = strDevice; }
	public Socket getSocket() 	{ return mSocket; }
	public void setSocket(Socket mSocket) { this.mSocket = mSocket; }
	public OutputStream getOutStream() 	{ return mOutStream; }
	public void setOutStream(OutputStream mOutStream) { this.mOutStream = mOutStream; }
	public InputStream getInStream() { return mInStream; }
	public void setInStream(InputStream mInStream) { this.mInStream = mInStream; }
	
	/**
	 * Unlike the Bluetooth holder, this starts the send thread before the receive thread. Both are
	 * skipped while devData is flagged as retrying, and NTCPRecvThread keeps that flag set during
	 * its reconnect attempts.
	 */
	public void startThread()
	{
		if(devData.isFlgRetry() == false)
		{
			netSendThread = new NEthernetSendThread(devData);
			netSendThread.start();
			netRecvThread = new NTCPRecvThread(devData);
			netRecvThread.start();
		}
	}
	
}
