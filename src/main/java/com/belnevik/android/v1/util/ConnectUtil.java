/*
 * HTTP helpers for talking to the server with 10-second timeouts. postToServer writes form
 * parameters through sendData and returns the body, or a JSON error object on failure.
 * getResponseFromWeb does a plain request and returns the body, or an empty string on failure.
 * saveImageFromWeb streams a response into a file, then decodes that file into a Drawable.
 */
package com.belnevik.android.v1.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class ConnectUtil {
	
	/**
	 * Body lines are joined with no line breaks, since readLine drops them; any non-200 status or
	 * I/O error yields a JSON object with id 0 and a message, so callers can parse one shape in
	 * every case.
	 */
	public static String postToServer(String targetURL, HashMap<String, String> datas) {
		StringBuffer buffer = new StringBuffer();
		String response;
		try{
			URL url = new URL(targetURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);

			conn.setDoInput(true);
			conn.setDoOutput(true);

			// The body must be written before getResponseCode, which sends the request and reads
			// the reply; writing afterwards would be too late.
			sendData(conn, datas);
			
			if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {

				InputStreamReader in = new InputStreamReader(conn.getInputStream());
				BufferedReader buff = new BufferedReader(in, 8192);
				String inputLine = null;
				while ((inputLine = buff.readLine()) != null) {
					buffer.append(inputLine);
				}
				in.close();
				conn.disconnect();
				response = buffer.toString();
			} else {
				response = "{\"id\":0,\"message\":\"网络连接出现异常，请稍候重试！\"}";
			}
		} catch(SocketTimeoutException e){
			response = "{\"id\":0,\"message\":\"网络连接超时，请稍候重试！\"}";
		} catch (IOException e) {
			e.printStackTrace();
			response = "{\"id\":0,\"message\":\"网络连接出现异常，请稍候重试！\"}";
		}
		
		return response;
	}

	// Writes the parameters as URL-encoded "&key=value" pairs into the request body; a failed
	// write fails the request
	private static void sendData(HttpURLConnection conn, HashMap<String, String> datas) throws IOException {
		try {
			OutputStream os = conn.getOutputStream();
	   		for(String key:datas.keySet()){
	   			// Every pair starts with "&", so {a=1} gives the body "&a=1". A null value becomes
	   			// the string "null", and pair order follows HashMap iteration, not insertion.
	   			String data = "&"+URLEncoder.encode(key, "UTF-8")+"="
	   					+URLEncoder.encode(String.valueOf(datas.get(key)), "UTF-8");
	   			os.write(data.getBytes());
	   		}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Returns an empty string on a non-200 status, a timeout or any I/O error, so callers must
	 * treat "" as failure.
	 */
	public static String getResponseFromWeb(String TargetURL) {
		StringBuffer buffer = new StringBuffer();
		String response;
		try{
			URL url = new URL(TargetURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			
			conn.setDoInput(true);
			
			if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {

				InputStreamReader in = new InputStreamReader(conn.getInputStream());
				BufferedReader buff = new BufferedReader(in, 8192);
				String inputLine = null;
				while ((inputLine = buff.readLine()) != null) {
					buffer.append(inputLine);
				}
				in.close();
				conn.disconnect();
				response = buffer.toString();
			} else {
				response = "";
			}
		} catch(SocketTimeoutException e){
			response = "";
		} catch (IOException e) {
			e.printStackTrace();
			response = "";
		}
		
		return response;
	}
	
	/**
	 * Returns null when the file cannot be reopened, for example after a failed download deleted
	 * it.
	 */
	public static Drawable saveImageFromWeb(String TargetURL, String fileName) {
		Drawable d = null;
		
		try{
			URL url = new URL(TargetURL);
			
			// The file is created or truncated before connecting, so a non-200 reply leaves an
			// empty file behind.
			FileOutputStream fos = new FileOutputStream(fileName);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			
			conn.setDoInput(true);
			
			if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
				byte[] buffer = new byte[1024];
				int temp = 0;

				InputStream is = conn.getInputStream();
				// Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the
				// loop.
				while((temp = is.read(buffer))>0){
					fos.write(buffer, 0, temp);
				}
			}
			fos.flush();
			fos.close();
			
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			new File(fileName).delete();	// a part of an image is not kept
		}
		
		
		// Decodes from the saved file rather than the network stream, so the image comes from the
		// stored copy.
		try {
			FileInputStream fis = new FileInputStream(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			d = new BitmapDrawable(bitmap);
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return d;
		
	}
}
