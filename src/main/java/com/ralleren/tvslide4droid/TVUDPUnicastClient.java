/*
 * Binds a UDP socket on the given port and starts a thread that decodes each received datagram as
 * text and passes it to the main activity as a key event with KEYCODE_UNKNOWN. The loop ends on
 * its first receive error, which close() triggers by closing the socket.
 */
package com.ralleren.tvslide4droid;

import android.view.KeyEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class TVUDPUnicastClient {
	
	static final String TAG = "TVUDPUnicastClient";
	private DatagramSocket socket = null;
	
	public TVUDPUnicastClient(String addressString, int port) {
		InetAddress address;
		try {
			address = InetAddress.getByName(addressString);
		} catch(Throwable e) {
			// If the address cannot be resolved, no socket or thread is created and close() does
			// nothing.
			return;
		}
		try {
			socket = new DatagramSocket(port);
		} catch(Throwable e) {
			TVLog.w(TAG, e.toString());
			return;
		}
		// A datagram longer than 1000 bytes is truncated to fit this buffer.
		byte[] receive_byte = new byte[1000];
		final DatagramPacket receive = new DatagramPacket(receive_byte, receive_byte.length,address,port);
		final DatagramSocket receiveSocket = socket;
		class UdpReceive extends Thread {
			public void run() {
				while (true) {
					try {
						receiveSocket.receive(receive);
					} catch (Throwable e) {
						System.out.println(e.toString());
						break;
					}

					// Decoded with the platform default charset.
					String string = new String(receive.getData(), receive.getOffset(), receive.getLength());
					TVLog.i(TAG, string);
					TVPrefs.mainActivity.sendKeyEventToActualElement(KeyEvent.KEYCODE_UNKNOWN, null, string);
				}
			}
		}
		new UdpReceive().start();
	}
	
	public void close() {
		if (socket != null)
			socket.close();
		socket = null;
	}
	
}
