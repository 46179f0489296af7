/*
 * Checks whether a TCP server can be reached, on a background thread. doInBackground opens a
 * socket to the address and port given to the constructor and closes it at once, logging a warning
 * if either step fails. The message arguments are never sent, and the result is always null.
 */
package com.ralleren.tvslide4droid;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.net.Socket;

public class TCPClient extends AsyncTask<String, Integer, String>{
	private static final String TAG = "TCPClient";
	private String mServerAddress;
	private int mServerPort;
	private boolean mRunning = false;
	BufferedReader mBufferIn;

	public TCPClient (String pServerAddress, int pServerPort) {
		mServerAddress = pServerAddress;
		mServerPort = pServerPort;
	}
 
	@Override
	protected void onProgressUpdate(Integer... values) {
	    super.onProgressUpdate(values);
	}
 
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}
 
	@Override
	protected String doInBackground(String... message) {
		// sock stays null when the connection fails, so the close step is skipped.
		Socket sock = null;
		try {
			// Create a client socket
			sock = new Socket(mServerAddress, mServerPort);
		} catch (Exception e) {
			TVLog.w(TAG, "Error creating socket: " + e.toString());
		}
		if (sock != null) {
			try {
				sock.close();
			} catch (Exception e) {
				TVLog.w(TAG, "Error closing socket: " + e.toString());
			}
		}
		return null;
	}
}
