/*
 * Wraps a ksoap2 SoapObject reply and reads its properties as strings or primitive values, falling
 * back to a default when no object is set or a read fails. It also offers static in-memory bzip2
 * compression and decompression of byte arrays. The public fields zip, result and error are plain
 * holders with no logic here.
 */
package com.ralleren.tvslide4droid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class TVToolsResponse {
	
	private final static String TAG = "TVToolsResponse";
	
	public byte[] zip = null;
	private SoapObject soapObject = null;
	public String result = null;
	public String error = null;
	
	/**
	 * Streams the input through a 1 KB buffer into the compressor; any exception is logged and
	 * gives null.
	 */
	public static byte[] bZipByteArray(byte[] in) {
		try {
			InputStream in2 = new ByteArrayInputStream(in);
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			BZip2CompressorOutputStream bzos = new BZip2CompressorOutputStream(byteArray);
			final byte buffer[] = new byte[1024];
			int n = 0;
			while ((n = in2.read(buffer)) != -1) {
				bzos.write(buffer, 0, n);
			}
			// The compressor must be closed before toByteArray, because closing writes the final
			// bzip2 block and stream trailer.
			bzos.close();
			in2.close();
			byteArray.close();
			return byteArray.toByteArray();
		} catch (Exception e) { TVLog.w(TAG + "/bZip2ByteArray", e.toString()); }
		return null;
	}
	
	/**
	 * Reads decompressed data in 1 KB chunks until end of stream; corrupt or non-bzip2 input is
	 * logged and gives null.
	 */
	public static byte[] unBZip2ByteArray(byte[] in) {
		try {
			InputStream in2 = new ByteArrayInputStream(in);
			BZip2CompressorInputStream zin = new BZip2CompressorInputStream(in2);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n = 0;
			while ((n = zin.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			zin.close();
			in2.close();
			out.close();
			return out.toByteArray();
		} catch (Exception e) { TVLog.w(TAG + "/unBZip2ByteArray", e.toString()); }
		return null;
	}
	
	public void setSoapObject(SoapObject object) {
		soapObject = object;
	}
	
	public String getSoapObjectAsString() {
		return (soapObject != null ? soapObject.toString() : "null");
	}
	
	public String getField(String fieldName) {
		return getField(fieldName,null);
	}
	
	/**
	 * Returns defaultValue when no object is set, when getPropertyAsString throws (for example on
	 * a missing property) and when it yields null.
	 */
	public String getField(String fieldName, String defaultValue) {
		String field = null;
		if (soapObject != null) {
			try {
				field = soapObject.getPropertyAsString(fieldName);
			} catch (Throwable e) {
				TVLog.i(TAG, "Couldn't get " + fieldName + " as String: " + e.toString());
			}
		}
		return field != null ? field : defaultValue;
	}
	
	public Object getFieldAsObject(int index) {
		// Unlike the other getters this has no guard: soapObject must be set and the property at
		// index must be a SoapPrimitive, or the exception reaches the caller.
		PropertyInfo info = soapObject.getPropertyInfo(index);
		TVLog.i(TAG, "getFieldAsObject: " + info.getName());
		return ((SoapPrimitive)info.getValue()).getValue();
	}
	
	public Object getFieldAsObject(String fieldName, String defaultValue) {
		Object field = null;
		if (soapObject != null) {
			try {
				// A property that is not a SoapPrimitive, such as a nested SoapObject, fails the
				// cast, is logged and gives defaultValue.
				field = ((SoapPrimitive)soapObject.getProperty(fieldName)).getValue();
			} catch (Throwable e) {
				TVLog.i(TAG, "Couldn't get " + fieldName + " as object: " + e.toString());
			}
		}
		return field != null ? field : defaultValue;
	}
	
}
