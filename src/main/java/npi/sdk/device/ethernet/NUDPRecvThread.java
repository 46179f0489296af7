/*
 * Receives UDP traffic on a background thread, calling the socket's recvUDP repeatedly with a 50
 * ms pause until stopThread clears flgLoop. stopThread then polls flgEnd every 100 ms for up to
 * 3000 ms and returns whether the loop has finished.
 */
package npi.sdk.device.ethernet;

import npi.sdk.common.NCommon;
import npi.sdk.common.NLogWriter;

public class NUDPRecvThread extends Thread{
	
	private volatile boolean flgLoop;
	private volatile boolean flgEnd;
	private NUDPSocket udpSock;
	private NLogWriter NLog;
	protected void finalize() 
	{
		flgLoop = false;
		flgEnd = false;
		try 
		{
			super.finalize();
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
	}
	
	public boolean stopThread()
	{
        long nowTime = 0;
        long endTime = 0;
	    flgLoop = false;
	    nowTime = System.currentTimeMillis();
	    endTime = nowTime + 3000;

	    while(endTime > System.currentTimeMillis())
	    {
	    	if(flgEnd == true)
	    		return true;
	        NCommon.sleep(100);
	    }
	    return false;
	}
	
	
	public boolean checkThreadEnd()
	{
		return flgEnd;
	}
	
	public NUDPRecvThread(
			NLogWriter 		_log,
			NUDPSocket		_udpSock)
	{
		NLog = _log;
		udpSock = _udpSock;
		flgLoop = true;
	}
	
	public void run()
	{
		int result = -1;
	    NLog.func("Ethernet UDP recv thread start.");
	    udpSock.setMyIPAddr();
	    while(flgLoop)
	    {
	    	result = udpSock.recvUDP();
	    	// -109: receive timeout, not treated as an error
	    	if(result != -109 
	    	&& result != 0)
	    		NLog.func("Ethernet udp recv error :" + result);
			NCommon.sleep(50);
		}
	    NLog.func("Ethernet UDP recv thread end.");
	    // Set only after the loop exits, so stopThread and checkThreadEnd see true only once no
	    // further recvUDP call will be made.
	    flgEnd = true;
	}
}
