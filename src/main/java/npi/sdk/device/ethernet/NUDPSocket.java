/*
 * Sends command datagrams to devices and receives their replies on one shared socket bound to port
 * 10001, with broadcast enabled and a 50 ms receive timeout. Each recvUDP call reads one datagram
 * and appends it to a byte buffer kept per sender address. AnalysisUDPData then parses every
 * complete frame in that buffer: a 0x10 0x16 0x01 marker, a flags byte, a two-character QID, 0x4E,
 * then the parameter bytes up to a 0x00 terminator. udpBufferClear next drops the consumed bytes,
 * so a partial frame waits for later datagrams. Parsed replies update the NDeviceData held by
 * NDeviceCtl, collect announced device names and fire callbacks; setMyIPAddr should run before
 * receiving so the host's own datagrams are skipped.
 */
package npi.sdk.device.ethernet;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

import npi.sdk.NCallback;
import npi.sdk.common.NCommon;
import npi.sdk.common.NLogWriter;
import npi.sdk.data.NInt;
import npi.sdk.device.NDeviceCtl;
import npi.sdk.device.NDeviceData;

/**
 * An instance owns the listening socket until close, after which recvUDP returns -102 without
 * reading.
 */
public class NUDPSocket {
	//Local IP Address.
	private String myIPAddr;
	
	//QFLAGS code.
	private final int FLAGS_REQ = 0;
	/**
	 * Values of the two-bit type field that flagsCheck extracts from QFLAGS bits 5-6; replies are
	 * checked against FLAGS_RES.
	 */
	private final int FLAGS_RES = 1;
	private final int FLAGS_SET = 2;
	
	/**
	 * Supplies the NDeviceData for each address, the shared callback and the
	 * address-to-printer-name map used for extended information.
	 */
	private NDeviceCtl devCtl;
	//Log writer.
	private NLogWriter NLog;
	//UDP receive buffer.
	private HashMap<String, byte[]> recvBufMap;
	//UDP send sync.
	private Object syncUDPSend;
	//UDP recv sync.
	private Object syncUDPRecv;

	/**
	 * Device names from QID 00 frames; a repeated name is stored once, and getEthernetDeviceSet
	 * hands out this same instance.
	 */
	private HashSet<String> ethernetKeySet;
	
	/**
	 * Null after a failed constructor or after close; recvUDP checks this before every receive.
	 */
	private DatagramSocket recvSocket;
	
	/**
	 * Limits status-parse error logging: cleared after one logged failure and set again by the
	 * next good status, so a run of bad status frames logs once.
	 */
	private boolean mLogOut;
	
	//ｺﾝｽﾄﾗｸﾀ
	public NUDPSocket(NDeviceCtl _devCtl, NLogWriter _NLog){
		super();
		
		devCtl = _devCtl;
		NLog = _NLog;
		
		recvBufMap = new HashMap<String, byte[]>();

		syncUDPSend = new Object();
		syncUDPRecv = new Object();
		ethernetKeySet = new HashSet<String>();
		
		try {
			//UDP通信用初期化
			recvSocket = new DatagramSocket(null);
			// With no traffic, receive gives up after about 50 ms with SocketTimeoutException,
			// which recvUDP turns into -109.
			recvSocket.setSoTimeout(50);
			// Address reuse has to be set before bind, which is why the socket was created with a
			// null address instead of a bound one.
			recvSocket.setReuseAddress(true);
			recvSocket.setBroadcast(true);
			// Binds all local addresses on port 10001, the same port sendReset targets on the
			// device.
			recvSocket.bind(new InetSocketAddress(10001));
			
		} catch (Exception e) {
			NLog.error(e);
			NLog.error("UDP Socket create error!");
			// Closes a socket that was created but failed later setup, so recvSocket ends up null
			// and the instance reports -102 on receive.
			if (recvSocket != null) {
				recvSocket.close();
				recvSocket = null;
			}
		}
		
		mLogOut = true;
	}

	//Set own IP address.
	public void setMyIPAddr() {
		// Keeps null when no non-loopback IPv4 address exists, and then recvUDP filters out only
		// loopback senders.
		String address = null;
		
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// The inner break leaves only the address loop; the null test here stops the interface
			// loop after the first match.
			while(address == null && interfaces.hasMoreElements()){
				NetworkInterface n = interfaces.nextElement();
				Enumeration<InetAddress> addresses = n.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress ee = addresses.nextElement();
					if((ee instanceof Inet4Address) && !ee.isLoopbackAddress()) {
						address = ee.getHostAddress();
						break;
					}
				}
			}
		} catch (Exception e) {
			NLog.error(e);
			
		}
		myIPAddr = address;
	}
	
	/**
	 * ﾌﾞﾛｰﾄﾞｷｬｽﾄｱﾄﾞﾚｽ自動生成
	 * Broadcast address auto generation.
	 * @throws Exception 
	 */
	public String getBroadCastAddress() throws Exception {
		String address = null;
		
		try {
			Enumeration<NetworkInterface> ni = NetworkInterface.getNetworkInterfaces();
			
			// Only the first interface carrying a non-loopback IPv4 address is used; with none,
			// the method returns null.
			while(address == null && ni.hasMoreElements()){
				NetworkInterface n = ni.nextElement();  
				
				Enumeration<InetAddress> ee = n.getInetAddresses();  
				while (ee.hasMoreElements()) {  
				  InetAddress i = (InetAddress) ee.nextElement();  
	              if((i instanceof Inet4Address) && !i.isLoopbackAddress()) {
	            	  address = i.getHostAddress();
					  break;
				  }
				}
				//ｲﾝﾀｰﾌｪｰｽに複数のIPが振られているとき
				for(InterfaceAddress ia : n.getInterfaceAddresses()) {
					if(address == null) {
						break;
					}
					
					// Picks the InterfaceAddress entry for the chosen IPv4 address, so its prefix
					// length gives the subnet.
					if(ia.getAddress().getHostAddress().endsWith(address)) {
						byte[] addr = ia.getAddress().getAddress();
			            
						//IPv6の時は処理をパス
						if(addr.length < 4) {
							NLog.error("getBroadCastAddress error. [The address couldn't be acquired right.]");
							return "255.255.255.255";
						}
						
						short s = ia.getNetworkPrefixLength();
						//ﾌﾞﾛｰﾄﾞｷｬｽﾄｱﾄﾞﾚｽ算出
						switch(s) {
				            case 32:
				            	break;
				            case 24:
				            	addr[3] = (byte) 0xff;
				            	break;
				            case 16:
				            	addr[2] = (byte) 0xff;
				            	addr[3] = (byte) 0xff;
				                break;
				            case 8:
				            	addr[1] = (byte) 0xff;
				            	addr[2] = (byte) 0xff;
				            	addr[3] = (byte) 0xff;
				                break;
				            default:
				            	addr[0] = (byte) 0xff;
				            	addr[1] = (byte) 0xff;
				            	addr[2] = (byte) 0xff;
				            	addr[3] = (byte) 0xff;
				            
				        }
						
				        int i = 0;
				        address = "";
				        for (byte b : addr) {
				            // Turns the signed byte into 0..255, e.g. (byte)0xff, which is -1,
				            // becomes 255.
				            i = b << 24 >>> 24;
				            if(!address.equals("")){
				            	address += ".";
				            }
				            address += Integer.toString(i);
				        }
					}
				}
			}
		} catch (Exception e) {
			NLog.error("getBroadCastAddress error!");	
			NLog.error(e);
			// Any failure while enumerating interfaces falls back to the limited broadcast
			// address.
			address = "255.255.255.255";
		}
		
		return address;
	}
	
	@Override
	protected void finalize() {
		// Releases the socket at garbage collection if close was never called.
		close();
	}
	
	public NCallback getCallback() {
		return devCtl.getCallback();
	}
	
	/**
	 * Maps the request QIDs 20, 21, 25 and 98 to callback codes 8, 10, 9 and 6; no callback fires
	 * for other codes or when the device data has no callback.
	 */
	private void returnCallBack(NDeviceData devData, int funcCode, int status) {
		if(devData.getCallback() != null) {
			NCallback callback = devData.getCallback();
			String strPrinterName = devData.getStrPrinterName();
			if(funcCode == 20) {
				//Port lock
				callback.onFinished(strPrinterName, 8, status, 0);
			} else if(funcCode == 21) {
				//Block send
				callback.onFinished(strPrinterName, 10, status, 0);
			} else if(funcCode == 25) {
				//Buffer clear
				callback.onFinished(strPrinterName, 9, status, 0);
			} else if(funcCode == 98) {
				//Reset
				callback.onFinished(strPrinterName, 6, status, 0);
			}
		}
	}
	
	//Close UDP connect.
	public void close() {
		// Holding the receive lock keeps close from nulling the socket between recvUDP's null
		// check and its receive; a second call does nothing.
		synchronized (syncUDPRecv) {
			if(recvSocket != null) {
				recvSocket.close();
				recvSocket = null;
				NLog.func("UDP socket closing...");
			}
		}
	}

	//Send command to printer by UDP.
	public int sendPacket(String iPAddr, int port, byte[] sendData) {
		// Returns 0 on success and -102 on any failure, such as an unresolvable host or a send
		// error.
		int rtnCode = 0;
		
		DatagramSocket sendSocket = null;
		
		
		try {
			NLog.write("Ethernet UDP send data", sendData, 5);
			
			InetAddress address;
		
			address = InetAddress.getByName(iPAddr);
			DatagramPacket packet = new DatagramPacket(sendData, sendData.length, address, port);
			// A fresh unbound socket per call, so the sending port is chosen by the system and is
			// not the listening port.
			sendSocket = new DatagramSocket();
			
			// Serialises sends from different threads; sendReset takes the same lock.
			synchronized (syncUDPSend) {
				sendSocket.send(packet);
			}
			
		} catch (Exception e) {
			NLog.error(e);
			
			rtnCode = -102;
		} finally {
			// Releases the per-call socket whether or not the send succeeded.
			if(sendSocket != null) {
				sendSocket.close();
			}
		}
		
		return rtnCode;
	}

	/**
	 * Same flow as sendPacket, but always to port 10001, and it logs only after the datagram is
	 * sent.
	 */
	private int sendReset(String iPAddr, byte[] sendData) {
		int rtnCode = 0;
	
		DatagramSocket sendSocket = null;
	
		try {
			InetAddress address;
			address = InetAddress.getByName(iPAddr);
			DatagramPacket packet = new DatagramPacket(sendData, sendData.length, address, 10001);
			sendSocket = new DatagramSocket();
		
			synchronized (syncUDPSend) {
				sendSocket.send(packet);
			}					
			NLog.write("UDP Reset send data", sendData, 5);
			
		} catch (Exception e) {
			NLog.error(e);
			
			rtnCode = -102;
		} finally {
			if(sendSocket != null) {
				sendSocket.close();
			}
		}
		
		return rtnCode;
	}
	
	/**
	 * 受信バッファ設定
	 * Set UDP receive buffer.
	 * @param ipAddr IP address.
	 */
	private void setUDPBuffer(String ipAddr, byte[] data){
		// Null or empty addresses are never stored; a null data value marks the address as having
		// nothing pending.
		if(ipAddr == null || ipAddr.equals("")){
			return;
		}
		recvBufMap.put(ipAddr, data);		
	}
	/**
	 * Copies only dataLen bytes because the caller's 2048-byte array is larger than the datagram.
	 * Example: 5 pending bytes plus a 3-byte datagram give an 8-byte buffer.
	 */
	private void addUDPBuffer(String ipAddr, byte[] data, int dataLen){
		if( !recvBufMap.containsKey(ipAddr) 
			|| recvBufMap.get(ipAddr) == null ){

			setUDPBuffer(ipAddr, Arrays.copyOf(data, dataLen));
			return;
		}
		
		byte[] orgData = recvBufMap.get(ipAddr);
		
		byte[] addData = new byte[orgData.length + dataLen];
		System.arraycopy(orgData, 0, addData, 0, orgData.length );
		System.arraycopy(data, 0, addData, orgData.length, dataLen);
		
		recvBufMap.put(ipAddr, addData);
	}
	
	
	/**
	 * 受信バッファ取得
	 * get UDP buffer.
	 * @param ipAddr IP address.
	 */
	private byte[] getUDPBuffer(String ipAddr){
		return recvBufMap.get(ipAddr);		
	}
	
	/**
	 * 受信バッファ削除
	 * @param iPAddr
	 * @return true: 受信バッファ有、false: 受信バッファ無
	 */
	public boolean removeUDPBuffer(String iPAddr){
		// Returns false when the key is absent and also when it maps to null, although a null
		// entry is still removed.
		boolean rtnVal = false;
		
		if(recvBufMap.containsKey(iPAddr)) {
			if(recvBufMap.remove(iPAddr) != null) {
				rtnVal = true;
			}
		}
		
		return rtnVal;
	}
	
	private byte[] hexBytesConvert(byte[] hexData, int offset, int size){
		return hexBytesConvert(Arrays.copyOfRange(hexData, offset, offset+size));
	}
	
	/**
	 * Each pair of ASCII hex characters becomes one byte, e.g. "1AFF" gives 0x1A 0xFF; callers
	 * check the length is even, and non-hex text throws NumberFormatException, which recvUDP
	 * reports as -108.
	 */
	private byte[] hexBytesConvert(byte[] hexData){
		byte[] data = new byte[hexData.length/2];
		int index = 0;
		for(int i=0; i < hexData.length; i+=2){
			String datastr = new String(hexData, i, 2);
			data[index++] = (byte)Integer.parseInt(datastr, 16);
		}
		
		return data;
	}
	
	/**
	 * UDP receive data.
	 * UDPﾊﾟｹｯﾄの取得と解析処理を行う
	 */
	public int recvUDP() {
		// Returns 0, -109 on timeout, -102 or -106 when the socket is closed, -108 on other
		// exceptions, or the parse code from AnalysisUDPData.
		int rtnCode = 0;
		
		NInt size = new NInt();
		
		byte buffer[] = new byte[2048];
		DatagramPacket recvPacket = new DatagramPacket(buffer, buffer.length);
		
		String ipAddr = "";
		
		if(recvSocket == null) {
			return -102;
		}
		
		//Data initialize.
		Arrays.fill(buffer, (byte)0);

		try {
			// -1 means no terminator has been consumed, so udpBufferClear keeps the whole buffer.
			size.setValue(-1);
			
			synchronized (syncUDPRecv) {
				if(recvSocket != null) {
					recvSocket.receive(recvPacket);
				} else {
					// The socket was closed by another thread after the first null check.
					rtnCode = -106;
					return rtnCode;
				}
			}
			
			ipAddr = recvPacket.getAddress().getHostAddress();
			// Skips the host's own broadcasts and loopback traffic, so they never enter the
			// buffers.
			if(!ipAddr.equals(myIPAddr) && !ipAddr.equals("::1") && !ipAddr.equals("127.0.0.1")){
				NLog.write("Ethernet UDP recv data", buffer, recvPacket.getLength(), 4);
				
				//UDP受信処理(再帰処理対応)
				addUDPBuffer(ipAddr, buffer, recvPacket.getLength());
				// size receives the index of the last consumed byte, which drives the trimming
				// below.
				rtnCode = AnalysisUDPData(ipAddr, size);
				if(rtnCode != 0){
					NLog.error("UDP error data. Result code:" + rtnCode);
				}
				udpBufferClear(ipAddr, size);
			}
			
		} catch (SocketTimeoutException e) {
			// A timeout leaves every buffer untouched.
			rtnCode = -109;
		} catch(Exception e) {
			NLog.error(e);
			NLog.error("UDP error data!!");
			// size already points at the terminator of the frame that threw, so that frame is
			// dropped and does not throw again on the next datagram.
			udpBufferClear(ipAddr, size);
			rtnCode = -108;
		}
		
		return rtnCode;
	}
	
	private void udpBufferClear(String ipAddr, NInt size){
		int curPos = 0;
		
		if(size.getValue() >= 0){
			// size is the index of the last consumed byte, so data is kept from size+1. Example:
			// 20 bytes with a terminator at 12 keeps bytes 13..19 (7 bytes). A negative size keeps
			// the whole buffer.
			curPos = size.getValue() + 1;
		}
		
		byte[] udpBuffer = getUDPBuffer(ipAddr);
		//No buffer stored for this address.
		if(udpBuffer == null){
			return;
		}
		// When every byte was consumed, the entry becomes null so the next datagram starts a new
		// array.
		if(udpBuffer.length > curPos){
			byte[] curData = new byte[udpBuffer.length - curPos];
			System.arraycopy(udpBuffer, curPos, curData, 0, udpBuffer.length - curPos );
			setUDPBuffer(ipAddr, curData);
		}else{
			setUDPBuffer(ipAddr, null);
		}
	}
	
	/**
	 * UDP受信ﾊﾟｹｯﾄ解析処理
	 */
	private int AnalysisUDPData(String ipAddr, NInt remLen){
		// Scans the sender's buffer one byte at a time; remLen ends at the last byte that may be
		// discarded, and rtnCode is whatever the most recent frame set, because frames with QID 80
		// or 95-99 leave it unchanged. Example: 10 16 01 A0 '1' '0' 4E '3' '0' 00 is QID "10" with
		// QPARAM "30", status 0x30 = 48, and remLen ends at 9.
		int rtnCode = 0;
		
		int front = 0;
		boolean start = false;
		NDeviceData devData = devCtl.getDeviceData(ipAddr);
		
		byte[] udpBuffer = getUDPBuffer(ipAddr);
		// The buffer is non-null here because recvUDP has just appended the datagram.
		int dataLen = udpBuffer.length;
	
		for(int i=0; i <= dataLen-1; i++){
			if((i+2) < dataLen
				&& udpBuffer[i] == 0x10
				&& udpBuffer[i+1] == 0x16
				&& udpBuffer[i+2] == 0x01) {
				//UDPﾊﾟｹｯﾄ先頭
				//UDP packet top.
				if(start){
					//UDPﾊﾟｹｯﾄ 再帰処理
					//Recursive processing.
					remLen.setValue(i - 1);
				}
				// A second marker before any terminator restarts the frame there, and remLen (set
				// just above) lets the unterminated earlier bytes be dropped.
				front = i;
				start = true;
			}
			
			if(udpBuffer[i] == 0x00){
				// Any 0x00 byte ends the current frame, even one inside the parameter bytes.
				remLen.setValue(i);
			} else {
				//UDPﾊﾟｹｯﾄ非終端処理
				//Do not process the end of UDP packet.
				continue;
			}
			
			byte[] Qdata = null;
			int itemNo = 0;
			
			//UDPﾊﾟｹｯﾄﾍｯﾀﾞ解析
			//UDP packet header analysis.
			if(i < front+7
				|| udpBuffer[front] != 0x10
				|| udpBuffer[front+1] != 0x16
				|| udpBuffer[front+2] != 0x01) {
				// The terminator came before the 7-byte header was complete, or no marker was
				// seen; parsing stops, but remLen already covers these bytes, so they are
				// discarded.
				rtnCode = -200;
				break;
			}
			
			//QFLAGSﾁｪｯｸ
			//QFLAG check.
			byte flags = udpBuffer[front+3];
			if(flags == (byte)0x80){
				//ﾗｯﾁ解除
				//Lock cancel.
				rtnCode = 0;
				// A flags byte of exactly 0x80 stops parsing with 0; bytes after this terminator
				// stay buffered for the next call.
				break;
			}
			
			//QID
			String QID_Str = new String(Arrays.copyOfRange(udpBuffer, front+4, front+6));
			
			//QPARAM開始ﾁｪｯｸ
			//QPARAM head check.
			if(udpBuffer[front+6] != (byte)0x4E){
				// Byte 6 of the header has to be 0x4E before any parameters are read.
				rtnCode = -208;
				break;
			}
			
			//QPARAM抽出
			//QPARAM extract.
			if((front+7) < i){
				// Qdata stays null for an empty QPARAM, which QIDs 20, 21 and 25 require; QIDs
				// 10/11 require exactly 2 bytes and 98 exactly 8.
				Qdata = Arrays.copyOfRange(udpBuffer, front+7, i);
			}		
			
			//QID毎処理
			if( QID_Str.equals("00")){
				//ﾛｸﾞｲﾝﾃﾞﾊﾞｲｽ通知処理
				//Login data notice.
				
				//QFLAGSﾁｪｯｸ(EQ応答)
				rtnCode = flagsCheck(flags, FLAGS_RES);
				if(rtnCode != 0){
					break;
				}
				
				// The whole QPARAM, decoded with the platform default charset, is the device name.
				String deviceName = new String(Arrays.copyOfRange(udpBuffer, front+7, i)); 
				ethernetKeySet.add(deviceName);				
				
			} else if( QID_Str.equals("10") || QID_Str.equals("11")) {
				//ﾌﾟﾘﾝﾀｽﾃｰﾀｽ取得応答及び非同期ﾃﾞｰﾀ
				//Printer status get response and asynchronous data.
				NLog.write("UDP Printer status recv data", udpBuffer, 4);
				
				if(Qdata == null || Qdata.length != 2){
					//QPARAMｴﾗｰ
					//QPARAM error.
					NLog.write("UDP Printer status recv data (QPARAM error)", udpBuffer, 2);
					rtnCode = -209;
					break;
				}
				
				//QFLAGSﾁｪｯｸ(EQ応答)
				rtnCode = flagsCheck(flags, FLAGS_RES);
				if(rtnCode != 0){
					NLog.write("UDP Printer status recv data (Flags error)", udpBuffer, 2);
					break;
				}

				// Two ASCII hex digits give the status, e.g. "FF" is 255 and marks the device
				// offline; any other value marks it online.
				String data = new String(Arrays.copyOfRange(udpBuffer, front+7, front+9));
				try {
					int status = Integer.parseInt(data, 16);
					//ﾃﾞﾊﾞｲｽﾃﾞｰﾀのｽﾃｰﾀｽへ反映
					//Status to device data.
					if(devData != null) {
						devData.setStatus(status);
						if(status != 255) {
							devData.setFlgOnline(true);
						} else {
							devData.setFlgOnline(false);
						}
					}
					mLogOut = true;
				} catch(Exception e) {
					if(mLogOut) {
						NLog.error(e);
						NLog.error("UDP status error:" + data);
						mLogOut = false;
					}
				}
				
			} else if( QID_Str.equals("12")) {
				//拡張情報通知処理
				//QFLAGSﾁｪｯｸ
				rtnCode = flagsCheck(flags, FLAGS_RES);
				if(rtnCode != 0){
					break;
				}
				
				// The first two QPARAM characters are the item number in hex, and the item data
				// follows them.
				String itemStr = new String(Arrays.copyOfRange(udpBuffer, front+7, front+9));
				try {
					itemNo = Integer.parseInt(itemStr, 16);
				} catch(Exception e) {
					NLog.error(e);
					NLog.error("UDP extend information extend number error:" + itemStr);
					rtnCode = -210;
					break;
				}

				if(itemNo < 0 || itemNo >= NCommon.EXTEND_DATA_SIZE.length) {
					NLog.error("UDP extend information extend number error:" + itemNo);
					rtnCode = -210;
					break;
				}

				//指定した項目番号分のバッファを作成する
				//Make buffer by extend number.
				byte[] item = new byte[NCommon.EXTEND_DATA_SIZE[itemNo]];
				Arrays.fill(item, (byte)0);

				//Items stored without hex conversion.
				if(itemNo == 2 
						|| itemNo == 3
						|| itemNo == 4){
					// Items 2, 3 and 4 are copied as raw bytes and may be no longer than the item
					// size.
					if(!isValidExtendData(front+9, i, item.length, false)) {
						NLog.error("UDP extend information data length error:" + itemNo);
						rtnCode = -210;
						break;
					}
					// Shorter data leaves the tail of item at the zeros filled above.
					System.arraycopy(udpBuffer, front+9, item, 0, i-(front+9));
				} else {
					switch(itemNo) {
						// Item 11 and items 32-34 skip two more characters before their hex data,
						// so it starts at front+11.
						case 11:
							if(!isValidExtendData(front+11, i, item.length, true)) {
								NLog.error("UDP extend information data length error:" + itemNo);
								rtnCode = -210;
								return rtnCode;
							}
							Qdata = hexBytesConvert(udpBuffer, front+11, i-(front+11));
							System.arraycopy(Qdata, 0, item, 0, Qdata.length);
							break;
						case 32:
						case 33:
						case 34:
							if(!isValidExtendData(front+11, i, item.length, true)) {
								NLog.error("UDP extend information data length error:" + itemNo);
								rtnCode = -210;
								return rtnCode;
							}
							Qdata = hexBytesConvert(udpBuffer, front+11, i-(front+11));
							System.arraycopy(Qdata, 0, item, 0, Qdata.length);
							break;
						default:
							if(itemNo >= 1 && itemNo <= 40) {
								if(!isValidExtendData(front+9, i, item.length, true)) {
									NLog.error("UDP extend information data length error:" + itemNo);
									rtnCode = -210;
									return rtnCode;
								}
								Qdata = hexBytesConvert(udpBuffer, front+9, i-(front+9));
								System.arraycopy(Qdata, 0, item, 0, Qdata.length);
							}
							else {
								NLog.error("UDP extend information extend number error:" + itemNo);
								rtnCode = -210;
								return rtnCode;
							}
					}
				}
				
				// Fetched again, so the stored data goes to the current entry for this address.
				devData = devCtl.getDeviceData(ipAddr);
				
				if(devData != null){ //拡張情報Callback処理
					String strPrinterName = devCtl.getMapIPAddrdata().get(ipAddr);
					
					//data set.
					devData.getExtendInfArray().setData(itemNo, item, System.currentTimeMillis());
					// Item 1 is stored but triggers neither a log line nor a callback.
					if(itemNo != 1){
						NLog.exinfo("Extend information received.", itemNo, strPrinterName);
						if(devData.getCallback() != null){
							devData.getCallback().onFinished(strPrinterName, 2, itemNo, 0);
						}
					}
				}
			} else if( QID_Str.equals("20")) {
				//ﾎﾟｰﾄﾛｯｸ要求応答処理
				NLog.write("UDP Port lock recv data", udpBuffer, 3);

				//QPARAMﾁｪｯｸ
				if(Qdata != null) {
					// A port-lock reply must carry no parameters; any bytes make it -209.
					NLog.write("UDP Port lock recv data (QPARAM error)", udpBuffer, 2);
					rtnCode = -209;

					//関数のCallback
					returnCallBack(devData, 20, rtnCode);
					break;
				}
				
				//QFLAGSﾁｪｯｸ(EQ応答)
				rtnCode = flagsCheck(flags, FLAGS_RES);
				if(rtnCode != 0){
					NLog.write("UDP Port lock recv data (Flags error)", udpBuffer, 2);

					//関数のCallback
					returnCallBack(devData, 20, rtnCode);
					break;
				}

				//関数のcallback
				returnCallBack(devData, 20, 0);
			} else if( QID_Str.equals("21")) {
				//送信開始要求(ﾗｯﾁﾌﾞﾛｯｸ送信)応答処理
				NLog.write("UDP Block send recv data", udpBuffer, 3);
				
				//QPARAMﾁｪｯｸ
				if(Qdata != null) {
					NLog.write("UDP Block send recv data (QPARAM error)", udpBuffer, 2);
					//関数のCallback
					returnCallBack(devData, 21, -209);
					rtnCode = -209;
					break;
				}
				
				//QFLAGSﾁｪｯｸ(EQ応答)
				rtnCode = flagsCheck(flags, FLAGS_RES);
				if(rtnCode != 0){
					NLog.write("UDP Block send recv data (Flags error)", udpBuffer, 2);
					//関数のCallback
					returnCallBack(devData, 21, rtnCode);
					break;
				}

				//関数のCallback
				returnCallBack(devData, 21, 0);

			} else if( QID_Str.equals("25")) {
				//ﾊﾞｯﾌｧｸﾘｱ応答処理
				NLog.write("UDP Buffer clear recv data", udpBuffer, 3);
				
				//QPARAMﾁｪｯｸ
				if(Qdata != null) {
					NLog.write("UDP Buffer clear recv data (QPARAM error)", udpBuffer, 2);
					//関数のCallback
					returnCallBack(devData, 25, -209);
					rtnCode = -209;
					break;
				}
	
				//QFLAGSﾁｪｯｸ(EQ応答)
				rtnCode = flagsCheck(flags, FLAGS_RES);
				if(rtnCode != 0){
					NLog.write("UDP Buffer clear recv data (Flags error)", udpBuffer, 2);
					//関数のCallback
					returnCallBack(devData, 25, rtnCode);
					break;
				}
				
				//関数のCallback
				returnCallBack(devData, 25, 0);

			} else if( QID_Str.equals("80")) {
				//ｴﾗｰ受信処理(QPARAM無)
				NLog.write("Error UDP data (QID:80)", udpBuffer, 2);
			} else if( QID_Str.equals("95")) {
				//ｴﾗｰ受信ﾊﾟｹｯﾄ
				NLog.write("Error UDP data (QID:95)", udpBuffer, 2);
	
			} else if( QID_Str.equals("96")) {
				//ｴﾗｰ受信ﾊﾟｹｯﾄ
				NLog.write("Error UDP data (QID:96)", udpBuffer, 2);
	
			} else if( QID_Str.equals("97")) {
				//ｴﾗｰ受信ﾊﾟｹｯﾄ
				NLog.write("Error UDP data (QID:97)", udpBuffer, 2);
	
			} else if( QID_Str.equals("98")) {
				//リセット処理
				NLog.write("[UDP]Reset recv data", udpBuffer, 3);
				
				//応答に必要なﾃﾞｰﾀがない場合
				//If response data is not prepared.
				if(Qdata == null || Qdata.length != 8){
					//関数のCallback
					returnCallBack(devData, 98, -209);
					rtnCode = -209;
					break;
				}
				
				//QFLAGSﾁｪｯｸ(EQ応答)
				rtnCode = flagsCheck(flags, FLAGS_RES);
				if(rtnCode != 0){
					//関数のCallback
					returnCallBack(devData, 98, rtnCode);
					break;
				}
				//応答
				//For check code.
				byte[] buf = new byte[16];
				Arrays.fill(buf, (byte)0);
				
				System.arraycopy(NCommon.REQ_RESET_SETTING, 0, buf, 0, NCommon.REQ_RESET_SETTING.length );
				System.arraycopy(udpBuffer, front+7, buf, NCommon.REQ_RESET_SETTING.length, 8 );
	
				//IPアドレス設定要求電文
				//IP address set request.
				rtnCode = sendReset(ipAddr, buf);
				if(rtnCode != 0 ){
					//関数のCallback
					returnCallBack(devData, 98, rtnCode);
					break;
				}
				//関数のCallback
				returnCallBack(devData, 98, 0);
	
			} else if( QID_Str.equals("99")) {
				//ｴﾗｰ受信ﾊﾟｹｯﾄ
				NLog.write("Error UDP data (QID:99)", udpBuffer, 2);
			} else {
				//其の他
				NLog.write("Error UDP data", udpBuffer, 1);
			}
			
			//UDPﾊﾟｹｯﾄﾃﾞｰﾀ破棄
			//Next packet starts after the terminator.
			front = i + 1;
			// Cleared so the next marker opens a new frame instead of counting as a restart.
			start = false;
		}
		
		return rtnCode;
	}

	/**
	 * Returns the live set, so callers see names added later and changes made through it.
	 */
	public HashSet<String> getEthernetDeviceSet() {
		return ethernetKeySet;
	}
	
	/**
	 * Checks the span offset..end: hex data needs an even length that decodes to at most itemSize
	 * bytes. Example: offset 9, end 17, itemSize 4 gives 8 characters and 4 bytes, which is
	 * accepted.
	 */
	private boolean isValidExtendData(int offset, int end, int itemSize, boolean hex) {
		int len = end - offset;
		if(len < 0) {
			return false;
		}
		if(hex) {
			return (len % 2 == 0) && (len / 2 <= itemSize);
		}
		return len <= itemSize;
	}
	
	/**
	 * Flagsの状態をﾁｪｯｸする
	 */
	private int flagsCheck(byte QFlags, int compFlags) {
		int rtnCode;
		int marker;
		int type;
		int auth;
		int encryption;
		int result;

		// ビットフラグ分離
		marker = (byte)((QFlags & 0xff) >> 7);
		type = (byte)((QFlags & 0x60) >> 5);
		auth = (byte)((QFlags & 0x8) >> 3);
		encryption = (byte)((QFlags & 0x10) >> 4);
		result = (byte)(QFlags & 0x07);

		// The checks run in this order, so the first failing field decides the code. Example: 0xA0
		// has marker 1, type 1 and result 0, giving 0 against FLAGS_RES, while 0xA3 gives -204.
		if(marker != 1) {
			//M
			rtnCode = -206;
		} else if(type != compFlags) {
			//Type
			rtnCode = -201;
		} else if(encryption != 0) {
			//E
			rtnCode = -206;
		} else if((auth) != 0) {
			//T
			rtnCode = -206;
		} else {
			//Result
			switch(result) {
			case 0:
				//No error.
				rtnCode = 0;
				break;
			case 1:
				//Not receive.
				rtnCode = -202;
				break;
			case 2:
				//Receive error.
				rtnCode = -203;
				break;
			case 3:
				//FULL buffer.
				rtnCode = -204;
				break;
			case 4:
				//unknown.
				rtnCode = -205;
				break;
			default:
				//other.
				rtnCode = -206;
			}
		}
		
		return rtnCode;
	}
}
