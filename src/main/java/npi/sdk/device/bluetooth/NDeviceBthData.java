/*
 * Holds the state of one Bluetooth printer connection: adapter, device, socket, its two streams,
 * pairing name and serial address, plus the receive and send threads that work on it. Callers fill
 * the fields through the setters, startThread launches the worker threads, and close releases the
 * streams and socket. The class also keeps a lock object, the time of the previous write and the
 * send flags for callers that coordinate writes on this connection.
 */
package npi.sdk.device.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

import npi.sdk.common.NLogWriter;
import npi.sdk.device.NDeviceData;

public class NDeviceBthData {
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mDevice;
	private BluetoothSocket 	mSocket;
	private InputStream mInStream;
	private OutputStream mOutStream;
	private String mPairDeviceName;
	private String mSerialAddr;
	private NDeviceData devData;
	private NBthPort 	bthPort;
	private long timeStopSend;
	public 	String strPrtName;
	public  String strDevice;
	private boolean flgDuringSend;
	public NBlthRecvThread 	bthRecvThread;
	public NBlthSendThread 	bthSendThread;
	private NLogWriter NLog;
	/**
	 * Lock returned by getSyncWrite; it is created once in the constructor and never replaced, so
	 * every caller that synchronizes on it shares the same monitor.
	 */
	private Object	syncWrite;
	/**
	 * Time of the previous write as stored through setTimeWriteBefore; it stays 0 until a caller
	 * stores a time.
	 */
	private long timeWriteBefore;
	
	public NDeviceBthData(NDeviceData _devData, NBthPort _bthPort)
	{
		devData 	= _devData;
		bthPort 	= _bthPort;
		strPrtName 	= null;
		strDevice 	= null;
		bthRecvThread = null;
		bthSendThread = null;
		NLog 		= _devData.getLogWriter();
		flgDuringSend = false;
		timeStopSend  = 0;
		
		mInStream = null;
		mOutStream = null;
		
		syncWrite 		= new Object();
		timeWriteBefore = 0;
	}

	public NDeviceData getDeviceData() { return devData; }

	public long getTimeWriteBefore() { return timeWriteBefore; }
	public void setTimeWriteBefore(long l) { timeWriteBefore = l; }
	public Object getSyncWrite() { return syncWrite; }
	public NBthPort getBthPort() { return bthPort; }
	
	/**
	 * Builds and starts the receive thread and then the send thread only when devData is not
	 * flagged as retrying. Otherwise both thread fields are left as they are, so a call made
	 * during a reconnect starts no extra threads.
	 */
	public void startThread()
	{
		if(devData.isFlgRetry() == false)
		{
			bthRecvThread = new NBlthRecvThread(devData);
			bthRecvThread.start();
			bthSendThread = new NBlthSendThread(devData);
			bthSendThread.start();
		}
	}

	public InputStream getInStream() 						{ return mInStream; }
	public void setInStream(InputStream mInStream) 			{ this.mInStream = mInStream; }
	public OutputStream getOutStream() 						{ return mOutStream; }
	public void setOutStream(OutputStream mOutStream)		{ this.mOutStream = mOutStream; }

	public String getStrPrtName() {		return strPrtName;	}
	public void setStrPrtName(String strPrtName) 			{ this.strPrtName = strPrtName;	}
	public String getStrDevice() 							{ return strDevice; }
	public void setStrDevice(String strDevice) 				{ this.strDevice = strDevice;	}
	public NBlthRecvThread getBthRecvThread() 				{ return bthRecvThread;	}
	public void setBthRecvThread(NBlthRecvThread bthRecvThread) { this.bthRecvThread = bthRecvThread; }
	public NBlthSendThread getBthSendThread() 				{ return bthSendThread; }
	public void setBthSendThread(NBlthSendThread bthSendThread) {this.bthSendThread = bthSendThread;}

	public BluetoothAdapter getmBluetoothAdapter() 			{ return mBluetoothAdapter; }
	public void setmBluetoothAdapter(BluetoothAdapter mBluetoothAdapter) { this.mBluetoothAdapter = mBluetoothAdapter;	}
	public BluetoothSocket getSocket() 						{ return mSocket; }
	public void setSocket(BluetoothSocket mSocket) 			{ this.mSocket = mSocket; }
	public BluetoothDevice getDevice() 						{ return mDevice; }
	public void setDevice(BluetoothDevice device) 			{ this.mDevice = device; }
	public String getPairDeviceName() 						{ return mPairDeviceName;}
	public void setPairDeviceName(String pairDeviceName) 	{ this.mPairDeviceName = pairDeviceName;}
	public String getSerialAddr() 							{ return mSerialAddr;}
	public void setSerialAddr(String strAddr) 				{ this.mSerialAddr = strAddr;}

	public long getTimeStopSend() 	       { return timeStopSend; }
	public void setTimeStopSend(long timeStopSend) {this.timeStopSend = timeStopSend; }
	public boolean isFlgDuringSend() 		{ return flgDuringSend;}
	public void setFlgDuringSend(boolean flgDuringSend) {this.flgDuringSend = flgDuringSend; }
	/**
	 * Closes the output stream, then the input stream, then the socket. Each close has its own
	 * try, so one failure does not skip the rest. Each finally nulls the field even when close
	 * throws, so a second call finds nothing left to close.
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
}
