/*
 * Sends SOAP 1.1 requests to a .NET-style web service on a worker thread and hands the parsed
 * reply to a caller that polls for it. execute resets the done flag and starts a thread running
 * doInBackground. doInBackground fills the request from params by method name, picks an HTTP or
 * HTTPS keep-alive transport from the URL, and adds a Basic Authorization header when stored
 * credentials exist. It wraps the first reply property and any "error" property in a
 * TVToolsResponse, stores it in the static gResponse and raises done. getResponse waits for done
 * and then returns gResponse.
 */
package com.ralleren.tvslide4droid;

import android.util.Base64;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.KeepAliveHttpTransportSE;
import org.ksoap2.transport.KeepAliveHttpsTransportSE;
import org.ksoap2.transport.ServiceConnection;

public class TVService {
	//Call SOAP service
    
	private static final String TAG = "TVService";
	/**
	 * Used as both the connect timeout and the read timeout of every transport.
	 */
	private static int timeOut = 20000; //20 sec in milliseconds
	/**
	 * Static, so every instance shares the last published result; the worker thread writes it and
	 * getResponse reads it.
	 */
	private static TVToolsResponse gResponse;
	
	/**
	 * Kept between calls so the keep-alive connection is reused while the host stays the same.
	 */
	private HttpTransportSE androidHttpTransport = null;
	/**
	 * Volatile so the polling thread sees the worker thread's write; set false by execute and true
	 * when doInBackground finishes.
	 */
	private volatile boolean done = false;
	private String lastHost = "";

    /**
     * params[0] is the namespace, params[1] the service URL, params[2] the SOAP method name and
     * params[3] onward that method's arguments; the SOAP action is namespace plus method name.
     * Returns null for an unknown method, an unusable URL, a failed call or an empty result.
     */
    protected TVToolsResponse doInBackground(String... params) {
    	
    	SoapObject request = new SoapObject(params[0],params[2]);
    	
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		
        if (params[2].equals("Ping1")) {
        	TVLog.i(TAG,params[2]);
    		request.addProperty("myCompany",params[3]);
    		request.addProperty("myPassword",params[4]);
        } else if (params[2].equals("findDevice")) {
        	TVLog.i(TAG,params[2]+" "+params[3]+" "+params[4]+" "+params[5]+" "+params[6]+" "+params[7]);
    		request.addProperty("type",params[3]);
    		request.addProperty("name",params[4]);
    		request.addProperty("code",params[5]);
    		request.addProperty("scheduleLevel",params[6]);
    		request.addProperty("myCompanyID",params[7]);
        } else if (params[2].equals("findAndroid")) {
        	TVLog.i(TAG,params[2]+" "+params[3]+" "+params[4]);
    		request.addProperty("name",params[3]);
    		request.addProperty("myCompanyID",params[4]);
        } else if (params[2].equals("sendState1")) {
        	TVLog.i(TAG,params[2]+" "+params[3]+" "+params[4]);
    		request.addProperty("sessionID",params[3]);
    		request.addProperty("mes",params[4]);
        } else if (params[2].equals("sendState2")) {
        	TVLog.i(TAG,params[2]+" "+params[3]+" "+params[4]+" "+params[5]+" "+params[6]);
    		request.addProperty("sessionID",params[3]);
    		request.addProperty("mes",params[4]);
    		request.addProperty("mtype",params[5]);
    		request.addProperty("companyID",params[6]);
        } else if (params[2].equals("sendState3")) {
        	// Reads params up to index 11, so sendState3 needs at least 12 entries; params[8] is
        	// sent as res but not logged.
        	TVLog.i(TAG,params[2]+" "+params[3]+" "+params[4]+" "+params[5]+" "+params[6]+" "+params[7]+" "+params[9]+" "+params[10]+" "+params[11]);
    		TVToolsResponseByte1 tvtrb = new TVToolsResponseByte1();

    		tvtrb.res=params[8];
    		tvtrb.s1=params[4];
    		// These parses are unguarded, so a non-numeric value throws NumberFormatException,
    		// which execute catches and turns into a null result.
    		tvtrb.v1=Integer.parseInt(params[3]);
    		tvtrb.v2=Integer.parseInt(params[5]);
    		tvtrb.v3=Integer.parseInt(params[6]);
    		tvtrb.s2=params[7];
    		tvtrb.s5=params[11];
    		tvtrb.v4=0;
    		// Falls back to -1 when params[9] is not an integer, for example an empty string.
    		try {
    			tvtrb.v5=Integer.parseInt(params[9]);
    		} catch (Exception err) {
    			tvtrb.v5=-1;
    		}
    		tvtrb.s3=params[10];
    		
    		// Sent as a complex element named "source"; the type mapping registered further down
    		// lets ksoap2 serialize it.
    		PropertyInfo pi = new PropertyInfo();
    		pi.setName("source");
    		pi.setValue(tvtrb);
    		pi.setType("TVToolsResponseByte1");
    		request.addProperty(pi);
        } else if (params[2].equals("StopSession1")) {
    		request.addProperty("sessionID",params[3]);
        } else if (params[2].equals("sendCommand1")) {
        	TVLog.i(TAG,params[2]+" "+params[3]+" "+params[4]+" "+params[5]);
    		request.addProperty("sessionIDPPC",params[3]);
    		request.addProperty("mes",params[4]);
    		request.addProperty("sessionID",params[5]);
        } else if (params[2].equals("getIPTVConfig")) {
        	TVLog.i(TAG,params[2]+" "+params[3]);
    		request.addProperty("deviceID",params[3]);
        } else if (params[2].equals("genericMethod")) {
	        // Command "17" carries a screenshot in params[6], so the log prints a placeholder
	        // instead of that value.
	        if (params[3].equals("17")) {
	        	TVLog.i(TAG,params[2]+" "+params[3]+" "+params[4]+" "+params[5]+" <screenshot> "+params[7]);
	        } else {
	        	TVLog.i(TAG,params[2]+" "+params[3]+" "+params[4]+" "+params[5]+" "+params[6]+" "+params[7]);
			}
            request.addProperty("com",params[3]);
            request.addProperty("val1",params[4]);
            request.addProperty("val2",params[5]);
            request.addProperty("s1",params[6]);
            request.addProperty("s2",params[7]);
		} else if (params[2].equals("sendCommandPPCDebut1")) {
        	TVLog.i(TAG,params[2]+" "+params[3]+" "+params[4]+" "+params[5]);
			String namespace = params[0];
			// sessionIDs goes out as a nested element holding a single int child, that is, an
			// array of one session ID.
			SoapObject sessionIDs = new SoapObject(namespace,"sessionIDs");
            sessionIDs.addProperty("int", params[3]);
            request.addSoapObject(sessionIDs);
    		request.addProperty("mes",params[4]);
    		request.addProperty("sessionPPC",params[5]);
		} else if (params[2].equals("StartAdminSession")) {
    		request.addProperty("companyID",params[3]);
        } else if (params[2].equals("genericMethod1") && params[3].equals("43")) {//send Message
    		request.addProperty("com",params[3]);
    		TVToolsResponseByte1 tvtrb = new TVToolsResponseByte1();

    		tvtrb.s1=params[4]; //dest
    		tvtrb.s2=params[5]; //deviceID
    		tvtrb.s3=params[6]; //mes
    		try {
    			// CheckPassword becomes 0 when params[7] is not numeric or missing; Throwable also
    			// covers the index error of a 7-entry array.
    			tvtrb.v1=Integer.parseInt(params[7]); //CheckPassword
    		} catch (Throwable err) {
    			tvtrb.v1=0;
    		}
    		
    		PropertyInfo pi = new PropertyInfo();
    		pi.setName("tvts");
    		pi.setValue(tvtrb);
    		pi.setType("TVToolsResponseByte1");
    		request.addProperty(pi);
        } else  if (params[2].equals("genericMethod1")){
    		TVToolsResponseByte1 tvtrb = new TVToolsResponseByte1();
    		
            request.addProperty("com",params[3]);
            tvtrb.s1=params[4]; //ppcID
            tvtrb.s2=params[5]; //pushActivityId
    		tvtrb.v1=Integer.parseInt(params[6]); //page
    		tvtrb.v2=Integer.parseInt(params[7]); //typeFile
    		// v2 selects the layout: 1 reads only params[8] (9 entries needed), 2 reads params[8]
    		// to params[15] (16 entries), and any other value sends just s1, s2, v1 and v2.
    		if (tvtrb.v2==1) {
    			tvtrb.s3=params[8]; //length
    		} else if (tvtrb.v2==2) {
        		tvtrb.s4=params[8]; //lengthPage
        		tvtrb.s5=params[9]; //filename
    			tvtrb.s3=params[10]; //idActivityType
    			tvtrb.s6=params[11]; //length
        		tvtrb.v3=Integer.parseInt(params[12]); //scheduleActivityID
        		tvtrb.v4=Integer.parseInt(params[13]); //activityContainerID
        		tvtrb.d1=params[14]; //startOn
        		tvtrb.v5=Integer.parseInt(params[15]); //validationCodeID
    		}

    		PropertyInfo pi = new PropertyInfo();
    		pi.setName("tvts");
    		pi.setValue(tvtrb);
    		pi.setType("TVToolsResponseByte1");
    		request.addProperty(pi);
    		TVLog.i(TAG,params[2]+" "+params[3]+" v1="+tvtrb.v1+" v2="+tvtrb.v2+" v3="+tvtrb.v3+" v4="+tvtrb.v4+" v5="+tvtrb.v5+" s1="+tvtrb.s1+" s2="+tvtrb.s2+" s3="+tvtrb.s3+" s4="+tvtrb.s4+" s5="+tvtrb.s5+" s6="+tvtrb.s6+" d1="+tvtrb.d1+" d2="+tvtrb.d2);
		} else {
			// No request is sent; null is published and done is set so getResponse does not wait
			// forever.
			gResponse=null;
			done=true;
			return null;
		}
		envelope.setOutputSoapObject(request);
		// dotNet mode suits .NET services, unknown reply properties are ignored instead of
		// throwing, and null fields of TVToolsResponseByte1 are left out of the XML.
		envelope.dotNet = true;
		envelope.avoidExceptionForUnknownProperty = true;
		envelope.skipNullProperties = true;
		// Only these two methods send a TVToolsResponseByte1, so only they need the class mapped
		// to its namespace and type name.
		if (params[2].equals("sendState3") || params[2].equals("genericMethod1") ) {
			envelope.addMapping(params[0], "TVToolsResponseByte1", new TVToolsResponseByte1().getClass());
		}
		
		URL url = null;
		try {
			// A URL that cannot be built leaves url null, which skips the call and publishes null.
			url=TVUtils.makeCorrectURL(params[1]);
		} catch (Exception err) {}
		
		TVToolsResponse ret = null;
		
		if (url!=null){		
			String hostname = url.getHost();
			
			// Recreate the transport only when the host changed
			if (!lastHost.equals(hostname) || androidHttpTransport==null) {
				lastHost = hostname;
				
		        //Choix du transport HTTPS
		        if (url.getProtocol().equalsIgnoreCase("https")) {
					//Transport vers HTTPS
					TVLog.i(TAG,"Connection is HTTPS");
			
					TVLog.i(TAG,"Creating HTTPS Transport");
					// The HTTPS transport is built from the host and path on the URL's port, or 443 when none is given.
					androidHttpTransport = new KeepAliveHttpsTransportSE(url.getHost(), url.getPort()==-1 ? 443 : url.getPort(), url.getPath(), timeOut);
				} else {
					//Transport vers HTTP
					TVLog.i(TAG,"Creating HTTP Transport");
					// The HTTP transport takes the raw params[1] string, not the URL built above.
					androidHttpTransport = new KeepAliveHttpTransportSE(params[1],timeOut);
				}
				androidHttpTransport.setReadTimeout(timeOut);
			}
			
			try {
				// Decrypted on every call; the header is added only when both values are
				// non-empty.
				String login = TVCrypto.decrypt(TVPrefs.httpLogin);
				String password = TVCrypto.decrypt(TVPrefs.httpPassword);

				final boolean DEBUG = true;
				androidHttpTransport.debug = DEBUG;	
				
				String result=null, err=null;

				if (!login.isEmpty() && !password.isEmpty()){
					TVLog.i(TAG,"Calling >"+params[0]+params[2]+"< with login/pass");
					String loginPass=login+":"+password;
					// Example: login "a" and password "b" give "a:b", which encodes to the header
					// value "Basic YTpi".
					String basicScheme = "Basic " + Base64.encodeToString(loginPass.getBytes(),Base64.NO_WRAP);
			
					List<HeaderProperty> list =new ArrayList<HeaderProperty>();
					list.add(new HeaderProperty("Authorization", basicScheme));
					// A failed authenticated call publishes null and returns at once; a failed
					// unauthenticated call reaches the outer catch and also ends with null.
					try {
						androidHttpTransport.call(params[0]+params[2], envelope, list);
					} catch (Exception errCall) {
						TVLog.i(TAG,"Error: "+errCall.toString());
						gResponse=null;
						done=true;
						return null;
					}
				} else {
					TVLog.i(TAG,"Calling >"+params[0]+params[2]+"< with no security");
					androidHttpTransport.call(params[0]+params[2], envelope);
				}
				
				SoapObject response;
				
				try{
					TVLog.i(TAG,"Requesting response");
					// getResponse yields the first body property; when that is a primitive the
					// cast fails and the whole bodyIn object is used instead.
					response = (SoapObject) envelope.getResponse();
				}
				catch (ClassCastException cce){
					TVLog.i(TAG,"Requesting envelope bodyIn");
					response = (SoapObject)envelope.bodyIn;
				}
				
				TVLog.i(TAG,"Processing response");
				try {
					// Falls back to the object's toString, then to "" if that fails too; a null
					// response ends here with an empty result.
					result = response.getPropertyAsString(0);
				} catch (Exception errRes) {
					TVLog.i(TAG,"Impossible to get res: "+errRes.toString());
					try {
						result = response.toString();
					} catch (Exception errRes1) {
						TVLog.w(TAG,"Impossible to get result string: "+errRes1.toString());
						result = "";
					}
				}
				try {
					err = response.getPropertyAsString("error");
				} catch (Exception errErr) {
					TVLog.i(TAG,"Impossible to get err: "+errErr.toString());
					err = "";
				}				

	    		// An empty result gives null rather than an empty TVToolsResponse.
	    		if (!result.isEmpty()){
	        		ret = new TVToolsResponse();
	        		ret.result = result; //String
	        		ret.error = err; //String
	        		ret.setSoapObject(response);
	        	}
			} catch (Exception err) {
				TVLog.w(TAG, "No access "+err.toString());
				StackTraceElement[] tab = err.getStackTrace();
				for (int i=0; i<tab.length;i++) {
					TVLog.w(TAG,"  at "+ tab[i].toString() );
				}
			}
		}
		// gResponse is written before the volatile done, so a reader that sees done true also sees
		// the result.
		gResponse=ret;
		done=true;
		return ret;
    }
    
    /**
     * Each call starts a new thread; a RuntimeException from the worker, such as a bad number or
     * too few params, publishes null so the waiter is released.
     */
    public void execute(final String... param) {
		done=false;
		new Thread(new Runnable() {
			public void run() {
				try {
					doInBackground(param);
				} catch (RuntimeException err) {
					gResponse=null;
					done=true;
				}
			}
		}).start();
    }
    
	/**
	 * Blocks the calling thread, checking every 100 ms with no limit of its own; only the
	 * transport timeouts bound the wait.
	 */
	public TVToolsResponse getResponse() {
		while (done==false) {
			try {
				Thread.sleep(100);
			} catch (Throwable e) {
			}
		}
		return gResponse;
	}

	/**
	 * Exposes 14 indexed properties to ksoap2; the index order res, s1–s6, v1–v5, d1, d2 sets the
	 * XML element order, and propertyCount must match the switch cases.
	 */
	private static class TVToolsResponseByte1 implements KvmSerializable{
		private static final int propertyCount = 14;

		String res, s1, s2, s3, s4, s5, s6, d1, d2;
		Integer v1, v2, v3, v4, v5;
	
		public Object getProperty(int i) {
			switch(i) {
			case 0: return this.res;
			case 1: return this.s1;
			case 2: return this.s2;
			case 3: return this.s3;
			case 4: return this.s4;
			case 5: return this.s5;
			case 6: return this.s6;
			case 7: return this.v1;
			case 8: return this.v2;
			case 9: return this.v3;
			case 10: return this.v4;
			case 11: return this.v5;
			case 12: return this.d1;
			case 13: return this.d2;
			}
			return null;
		}

		public int getPropertyCount() {
			return propertyCount;
		}

		/**
		 * Used when ksoap2 fills an instance from XML; the casts assume Strings for indexes 0–6,
		 * 12 and 13 and Integers for 7–11.
		 */
		public void setProperty(int i, Object obj) {
			switch(i) {
			case 0: this.res = (String) obj; break;
			case 1: this.s1 = (String) obj; break;
			case 2: this.s2 = (String) obj; break;
			case 3: this.s3 = (String) obj; break;
			case 4: this.s4 = (String) obj; break;
			case 5: this.s5 = (String) obj; break;
			case 6: this.s6 = (String) obj; break;
			case 7: this.v1 = (Integer) obj; break;
			case 8: this.v2 = (Integer) obj; break;
			case 9: this.v3 = (Integer) obj; break;
			case 10: this.v4 = (Integer) obj; break;
			case 11: this.v5 = (Integer) obj; break;
			case 12: this.d1 = (String) obj; break;
			case 13: this.d2 = (String) obj; break;
			}
	}

		/**
		 * Gives each index its element name and Java type; the Hashtable is not used.
		 */
		public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo pi) {
			switch(i) {
			case 0:
				pi.setType(String.class);
				pi.setName("res");
				pi.setValue(this.res);
				break;
			case 1:
				pi.setType(String.class);
				pi.setName("s1");
				pi.setValue(this.s1);
				break;
			case 2:
				pi.setType(String.class);
				pi.setName("s2");
				pi.setValue(this.s2);
				break;
			case 3:
				pi.setType(String.class);
				pi.setName("s3");
				pi.setValue(this.s3);
				break;
			case 4:
				pi.setType(String.class);
				pi.setName("s4");
				pi.setValue(this.s4);
				break;
			case 5:
				pi.setType(String.class);
				pi.setName("s5");
				pi.setValue(this.s5);
				break;				
			case 6:
				pi.setType(String.class);
				pi.setName("s6");
				pi.setValue(this.s6);
				break;				
			case 7:
				pi.setType(Integer.class);
				pi.setName("v1");
				pi.setValue(this.v1);
				break;
			case 8:
				pi.setType(Integer.class);
				pi.setName("v2");
				pi.setValue(this.v2);
				break;
			case 9:
				pi.setType(Integer.class);
				pi.setName("v3");
				pi.setValue(this.v3);
				break;
			case 10:
				pi.setType(Integer.class);
				pi.setName("v4");
				pi.setValue(this.v4);
				break;	
			case 11:
				pi.setType(Integer.class);
				pi.setName("v5");
				pi.setValue(this.v5);
				break;	
			case 12:
				pi.setType(String.class);
				pi.setName("d1");
				pi.setValue(this.d1);
				break;
			case 13:
				pi.setType(String.class);
				pi.setName("d2");
				pi.setValue(this.d2);
				break;
			}
		}
	}
	
	  /**
	   * HTTPS keep-alive transport that adds a Basic Authorization header to every connection it
	   * opens, using the username and password given at construction.
	   */
	  public static class KeepAliveHttpsTransportSEAuth extends KeepAliveHttpsTransportSE {

		  private String username;
		  private String password;

		  public KeepAliveHttpsTransportSEAuth(String proxy, int port, String urlStr, int timeoutMs, String username, String password) {
		    super(proxy, port, urlStr, timeoutMs);
		    this.username = username;
		    this.password = password;
		  }

		  @Override
		  public ServiceConnection getServiceConnection() throws IOException {
		    ServiceConnection serviceConnection = super.getServiceConnection();
		    addBasicAuthentication(serviceConnection);
		    return serviceConnection;
		  }

		  protected void addBasicAuthentication(ServiceConnection serviceConnection) throws IOException {
		    // The header is added only when both values are non-null; empty strings still produce
		    // a header.
		    if( username!=null && password!=null ) {
		      StringBuffer credentials = new StringBuffer(username);
		      credentials.append(':').append(password);
		      byte[] credentialBytes = credentials.toString().getBytes();
		      // The buffer is cleared and reused to build the header value after the credential
		      // bytes are taken.
		      credentials.setLength(0);
		      credentials.append("Basic ").append(Base64.encodeToString(credentialBytes, 0, credentialBytes.length, Base64.NO_WRAP));
		      serviceConnection.setRequestProperty("Authorization", credentials.toString());
		    }
		  }

		}	
  
}
