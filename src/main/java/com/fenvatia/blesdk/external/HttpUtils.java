/*
 * Sends form-encoded POST requests and builds a URL-encoded signature from the app secret. doPost
 * writes content as-is, reads the whole response body and returns it with line breaks removed, or
 * null on any exception. getDecodeSign hashes sign plus the secret with MD5, turns the lowercase
 * hex into bytes with hex2byte, Base64-encodes them and URL-encodes the result.
 */
package com.fenvatia.blesdk.external;

import com.fenvatia.blesdk.common.Base64Encoder;
import com.fenvatia.blesdk.common.Md5Util;
import com.fenvatia.blesdk.framewrok.core.BleFactory;
import com.fenvatia.blesdk.log.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class HttpUtils {
	
	private static final String TAG = "HttpUtils";

	/**
	 * Shared by all calls; doPost replaces it only when path is non-null.
	 */
	private static URL url;
	
	/**
	 * 这里采用POST的方式传送数据到服务端
	 * @param path
	 * @param content
	 * @return
	 */
	public static String doPost(String path, String content) {
		String result = "";
		BufferedReader reader = null;
		      
		InputStream in = null;
		HttpURLConnection connection = null;
		try {
			// A null path reuses the URL of the previous call; if there was none, the resulting
			// NullPointerException is caught and null is returned.
			if(path!=null)
				url = new URL(path);  
			connection = (HttpURLConnection) url.openConnection();
            
            connection.setDoInput(true);                        
            connection.setDoOutput(true);                      
            connection.setRequestMethod("POST");                
            connection.setUseCaches(false);                  
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            connection.connect();                              
			Log.debug(TAG, "url:" + url + " content:" + content);
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so content must already be ASCII,
            // for example URL-encoded form data.
            dos.writeBytes(content);
            dos.flush();
            dos.close();
            in = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            
            while ((line = reader.readLine()) != null) {
 				// readLine drops line terminators, so a body with lines "a" and "b" comes back as
 				// "ab".
 				result += line;
 			}
			if (in != null) {
				in.close();
				in = null;
			}
			if (reader != null) {
				reader.close();
				reader = null;
			}
            if(connection != null){
            	connection.disconnect();
            }
				
		} catch (MalformedURLException e) 
		{
			result = null;
			e.printStackTrace();
		} catch (IOException e) {
			result = null;
			e.printStackTrace();
		} catch (Exception ex)
		{
			result = null;
			ex.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				} else if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		return result;
	}
	
	public static String getDecodeSign(String sign) {
		String decodeSign = null; 
		// Depends on BleFactory holding the app secret when called.
		String md5Str = Md5Util.md5(sign + BleFactory.getInstance().getAppSecret()); 
		String escapesign = Base64Encoder.encode(hex2byte(md5Str.toLowerCase().getBytes()));
		try {
			decodeSign = URLEncoder.encode(escapesign,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return decodeSign;
	}
	
	public static byte[] hex2byte(byte[] b) {
		// Each two hex characters become one byte: "0aff" gives 0x0a and 255 cast to byte, -1. Odd
		// length throws IllegalArgumentException, and a non-hex pair throws NumberFormatException.
		if ((b.length % 2) != 0)
			throw new IllegalArgumentException("异常");

		byte[] b2 = new byte[b.length / 2];

		for (int n = 0; n < b.length; n += 2) {
			String item = new String(b, n, 2);

			b2[n / 2] = (byte) Integer.parseInt(item, 16);
		}
		return b2;
	}
}
