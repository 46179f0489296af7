/*
 * Opens, writes to, closes and resets TCP printer connections, and queues UDP requests for them.
 * NNetOpenPort parses the device string, connects a socket and hands the socket and its streams to
 * the device controller; reconnect wraps it with a five-minute deadline for the receive thread's
 * retry loop. NNetWritePort sends a buffer in paced chunks. NNetClosePort clears the send queue,
 * optionally waits for both worker threads, then closes the connection. Opening and closing both
 * hold syncConnect, so they never overlap on one port object.
 */
package npi.sdk.device.ethernet;

import android.os.StrictMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;

import npi.sdk.common.NCommon;
import npi.sdk.common.NLogWriter;
import npi.sdk.data.NBoolean;
import npi.sdk.data.NInt;
import npi.sdk.device.NDeviceCtl;
import npi.sdk.device.NDeviceData;
import npi.sdk.device.NSendData;

public class NNetPort
{
	private Object syncTCP;
	private Object syncConnect;
	private NUDPSocket udpSock;
	private NBoolean flgSendRetry;
	private NLogWriter NLog;
	private boolean flgDuringSend;
	private long timeStopSend;
	private final int RETRY_MILLI_TIME = 300000;

	public NNetPort(NLogWriter NLog)
	{
		this.NLog = NLog;
		// Lifts StrictMode restrictions for the constructing thread, so blocking socket calls made
		// on it raise no StrictMode violation.
		final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		syncTCP 	 = new Object();
		syncConnect = new Object();
		flgDuringSend = false;
		timeStopSend  = 0;
	}
	@Override
	protected void finalize()
	{
		syncTCP 	 = null;
		timeStopSend  = 0;
	}
	public int reconnect(
			NDeviceCtl devCtl,
			String strPrtName,
			String strDevice,
			long startTime)
	{
		NLog.func("Ethernet reconnect start... Device:" + strDevice);
		// Gives up once 300000 ms (five minutes) have passed since startTime and returns 2. For
		// example, a retry that began at t=0 still attempts a connect at t=299999 but stops at
		// t=300000.
		if(startTime + RETRY_MILLI_TIME <= System.currentTimeMillis() )
		{
			NLog.warn("Ethernet reconnect time out!");
			return 2;
		}
		// Passes isRetry true, so a failed attempt returns 1 rather than 2 and the receive thread
		// keeps retrying.
		int ret = NNetOpenPort(devCtl, strPrtName, strDevice, true);

		return ret;
	}
	
	public int NNetOpenPort(
			NDeviceCtl 	devCtl,
			String 		strPrtName,
			String 		strDevice,
			boolean 	isRetry)
	{
		// Result codes: 0 means connected and 2 means a first attempt failed. A failed retry
		// returns 1, because only the non-retry branches overwrite this initial value.
		int ret = 1;
		Socket 	  sock = null;
		OutputStream outStream = null;
		InputStream  inStream	 = null;
		
        String[] s = strDevice.split(":");
		if(isRetry == false)
		{
			NLog.func("Ethernet connect start. [" + strDevice + "]");
		}
			
		if(devCtl.udpThreadStartCheck() == false)
		{
			NLog.error("The UDP receive thread has not been started.");
			return -112;
		}
   
	    String strIPAddr = s[1];
	    int port = Integer.parseInt(s[2]);
    	synchronized(syncConnect)
		{
	    	try
			{
				// Create socket
				sock = new Socket(strIPAddr,port);
				sock.setKeepAlive(true) ;
			}
			catch (Exception e )
			{
				if(isRetry == false)
				{
					NLog.error("Ethernet connect error!", strDevice);
					NLog.error(e);
					ret=2;
				}
				if(sock != null)
				{
					try { sock.close(); } catch (IOException e2) {}
				}
				return ret;
			}
			try
			{
				// Open streams and register the device
				sock.setSoTimeout(100);
				outStream = sock.getOutputStream();
				inStream	= sock.getInputStream(); 
				devCtl.createNetDevice(strPrtName,strDevice, sock , inStream, outStream);
				ret = 0;
			}
			catch (Exception e )
			{
				if(isRetry == false)
				{
					NLog.error("Ethernet stream object error!", strDevice);
					NLog.error(e);
					ret=2;
				}
				try
				{
					if(inStream != null)	inStream.close();
				}
				catch (Exception e2) {}
				try
				{
					if(outStream != null)	outStream.close();
				}
				catch (Exception e2) {}
				try
				{
					sock.close();
				}
				catch (Exception e2) {}
			}
		}
		NLog.func("Ethernet connect success. [" , strDevice + "]" );
		
		return ret;
	}
	public boolean NNetClosePort(NDeviceData devData, boolean _flgWait)
	{
		NDeviceNetData devNetData = null;
		 long startTime = System.currentTimeMillis();
		 devNetData = devData.getNetData();
		 LinkedList<NSendData> sendQueue = devData.getSendQueue();
		 if(sendQueue != null)
		 {
			 synchronized(sendQueue)
			 {
				 sendQueue.clear();
			 }
		 }
		synchronized(syncConnect)
		{
			// With _flgWait set, raises the stop flag and spins without sleeping until both worker
			// threads report they have ended or 10000 ms pass. On timeout it returns false with
			// the streams still open. NTCPRecvThread passes false, since from inside its own loop
			// its end flag could never become true.
			if(_flgWait)
			{
				devData.setFlgStop(true);
				for(;;)
				{
					if(startTime + 10000 <= System.currentTimeMillis())
					{
						NLog.error("Ethernet thread stop error", 
								devData.getStrPrinterName()); 
						return false;
					}
					if(devNetData.getNetRecvThread().getFlgThreadEnd() == true
					&&	devNetData.getNetSendThread().getFlgThreadEnd() == true )
					{
						break;
					}
				}
			}
			devNetData.close();
			// フラグリセット
			devData.setFlgOpen(false);
			devData.setFlgOnline(false);

		}
		return true;
	}
	
	public boolean NNetWritePort( byte[] sendBuf, int sendSize, NInt realSendSieze, NDeviceNetData devNetData)
	{
		OutputStream outStream;
		outStream = devNetData.getOutStream();
	    int piSize = 0;
		int offset = 0;
		NDeviceData devData = devNetData.getDeviceData();
		try
		{
			flgDuringSend = true;
			// Writes at most NCommon.sendSize bytes per call, flushing and logging each chunk, and
			// pauses 500 ms only between chunks. If that limit were 1024, a 2500-byte buffer would
			// go out as 1024, 1024 and 452 bytes with two pauses.
			int nextWriteSize = sendSize;
			while(nextWriteSize > 0)
			{
				if(nextWriteSize > NCommon.sendSize)
					piSize = NCommon.sendSize;
				else
					piSize = nextWriteSize;
				outStream.write(sendBuf, offset, piSize);
				outStream.flush();
				NLog.write("Ethernet send data size=" + piSize, Arrays.copyOfRange(sendBuf, offset, offset + piSize), 5);
				nextWriteSize -= piSize;
				offset += piSize;
				if(nextWriteSize > 0)
					NCommon.sleep(500);
		    }
		}
		catch(Exception e)
		{
			NLog.error(e);
			// realSendSieze is optional. On failure it reports 0 even if earlier chunks were
			// already written; on success it reports the full sendSize.
			if(realSendSieze != null)
				realSendSieze.setValue(0);
			return false;
		}
		finally
		{
			flgDuringSend = false;
		}
		if(realSendSieze != null)
			realSendSieze.setValue(sendSize);

		return true;
	}
	
	public void setTimeStopSend(long timeStopSend) {
		this.timeStopSend = timeStopSend;
	}
	public long getTimeStopSend() {
		return timeStopSend;
	}
	
	public NBoolean getFlgSendRetry() {
		return flgSendRetry;
	}
	public int etherRecvForReadPrinter(byte[] recvBuf, int recvBufSize, NInt realRecvSiz)
	{
		int ret = udpSock.recvUDP();
		if(ret != 0)
			return -14;
		return 0;
	}
	public NUDPSocket getUDPSock() {
		return udpSock;
	}
	public void setUDPSock(NUDPSocket udpSock) {
		this.udpSock = udpSock;
	}
	
	public boolean NNetResetPort(NDeviceData _devData)
	{
		if(setUDPQueue(_devData, NCommon.REQ_RESET_CONTACT, 98) == false)
		{
			NLog.error("Ethernet reset error", _devData.getStrPrinterName());
			if(_devData.getCallback() != null)
				_devData.getCallback().onFinished(_devData.getStrPrinterName(),
					6,
					-13, 0);
			return false;
		}
		return true;
	}
	public boolean setUDPQueue(NDeviceData devData, byte[] sendBuf, int numType)
	{
		return setUDPQueue(devData, sendBuf, numType, 3000 );
	}
	/**
	 * Builds a request addressed to the host field of the connection's device string and offers it
	 * to the device's UDP queue under that queue's lock; the result is whatever offer returns. The
	 * three-argument overload uses a 3000 ms wait.
	 */
	public boolean setUDPQueue(NDeviceData devData, byte[] sendBuf,int numType, int waitmsec)
	{
		NSendData queue = null;
		String strIP   = null;
		boolean ret = false;
		
		queue = new NSendData();
		
		strIP = devData.getNetData().getStrDevice();
		String[] s = strIP.split(":");
	    strIP = s[1];
	    queue.setStrIPAddr(strIP);
		queue.setSendBuf(sendBuf);
		queue.setSendSize(sendBuf.length);
		queue.setNumType(numType);
	    queue.setWaitmsec(waitmsec);
	    synchronized(devData.getUDPQueue())
	    {
	    	ret = devData.getUDPQueue().offer(queue);
	    }
		return ret;
	}

}
