/*
 * Sends one HTTP request and returns the body as a trimmed UTF-8 string, as raw bytes, or streams
 * it to a file. The three public methods run the same sequence. They reject an empty URL and pick
 * Brasaria_SSLClientProxy_ex for URLs starting with "HTTPS" in any case, else
 * Brasaria_ClientProxy. They then set GET or a UTF-8 POST body with its Content-Type and apply the
 * caller's headers. Finally they add three headers describing the active network, apply any
 * timeout, call the client, and map exceptions to error codes. mErrorCode is per instance and
 * these methods never reset it to 0, so after one failure every later call on the same instance
 * reports an error.
 */
package brasaria.tools.android.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import brasaria.tools.android.logs.Logs;

public class Brasaria_Go_Http 
{
	/**
	 * Codes stored in mErrorCode; 0, set by the constructor, means no failure has been recorded.
	 */
	private static final int mErrorUrl = 1;
	private static final int mErrorUnsupportedEncoding = 2;
	private static final int mErrorUnknownHost = 3;
	private static final int mErrorIO = 4;
	private static final int mErrorTimeOut = 5;
	private static final int mErrorOther = 1000;
	
	private Brasaria_Client client;
	private Context mContext;
	private int mErrorCode;
	private int TimeOut;
	/**
	 * Filled as a side effect of getNetType; the header calls read them right after getNetType
	 * runs, and Java evaluates those statements in order.
	 */
	private String _strTypeName = "";
	private String _strSubTypeName = "";
	
	public final static String TAG = "brasaria_http";
	
	public Brasaria_Go_Http(Context con)
	{
		mErrorCode = 0;
		TimeOut = 0;
		mContext = con;
	}
	
	public void SetTimeOut(int timeout)
	{
		TimeOut = timeout;
	}
	
	/**
	 * Returns null for an empty URL, an encoding failure, any exception from the call, or any
	 * error code recorded earlier on this instance.
	 */
	@SuppressLint("DefaultLocale")
	public String Get_HttpString(String strUrl,String param_str,boolean des,boolean postparam,HashMap<String,String> mapheader,int actionid)
	{
		String strRet = null;
		byte[] b = null;
		
		if(strUrl== null || strUrl.equals("")){
			mErrorCode = mErrorUrl;
			Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode + ", url == " + strUrl);
			return strRet;
		}
		
		if(param_str != null)
		{
			Logs.i(TAG, "*********************Go_HttpConnect data********************");
			Logs.i(TAG, param_str);
			Logs.i(TAG, "************************************************************");
		}
		
		if(strUrl.toUpperCase().startsWith("HTTPS"))
			client = new Brasaria_SSLClientProxy_ex(mContext);
		else 
			client = new Brasaria_ClientProxy();	
		
		client.update(strUrl);
		
		// Only null selects GET; an empty string still makes a POST with a zero-length body.
		if (param_str == null) 
			client.SetGet();
		else 
		{
			try
			{
				byte[] r = param_str.getBytes("UTF-8");
				client.setPostValue(r);
			}
			catch (UnsupportedEncodingException ex)
			{
				ex.printStackTrace();
				mErrorCode = mErrorUnsupportedEncoding;
				Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode);
				return strRet;
			}
			
			// postparam chooses form-urlencoded, otherwise text/plain; a Content-Type in mapheader
			// is set afterwards.
			if(postparam)
				client.setHeader("Content-Type", "application/x-www-form-urlencoded");
			else
			{
				client.setHeader("Content-Type", "text/plain");
			}	
		}
		
		// Headers are applied in HashMap iteration order, which is unspecified.
		if(mapheader != null && mapheader.size()>0)
		{
			Set<String> s =mapheader.keySet();
			Iterator<String> it =s.iterator();  
			while(it.hasNext())  
			{     
			     String keyname=it.next();  
			     client.setHeader(keyname,mapheader.get(keyname));
			}
		}
		
		client.setHeader("workNetType", getNetType(mContext));
		client.setHeader("netWorkTypeName", _strTypeName);
		client.setHeader("networkSubType", _strSubTypeName);
		  
		// A TimeOut of 0 leaves the client's own timeout in place; only SetTimeOut changes it.
		if(TimeOut != 0)
		{
			Logs.i(TAG, "go_http, TimeOut == "+TimeOut);
			client.SetTimeOut(TimeOut);
		}
			
		try
		{
			b = client.call();
		}
		catch (UnknownHostException e) 
		{
			e.printStackTrace();
			mErrorCode = mErrorUnknownHost;
			Logs.e("msg", "e == "+e);
			client.isClose();
		}
		catch (SocketTimeoutException e)
		{
			e.printStackTrace();
			mErrorCode = mErrorTimeOut;
			Logs.e("msg", "e == "+e);
			client.isClose();
		}
	    catch (IOException e) 
	    {
	    	e.printStackTrace();
	    	mErrorCode = mErrorIO;
	    	Logs.e("msg", "e == "+e);
	    	client.isClose();
	    }
		catch (Exception e)
		{
			e.printStackTrace();
			mErrorCode = mErrorOther;
			Logs.e("msg", "e == "+e);
			client.isClose();
		}
	
		// The stored code, not b, decides the outcome, so a body received while an earlier code is
		// still set is dropped and null returned.
		if (mErrorCode != 0)
		{
			Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode + ", url == " + strUrl);
		}
		else if (b != null)
		{
			try
			{
				// trim strips leading and trailing whitespace, such as a trailing newline, from
				// the decoded body.
				strRet = new String(b, "UTF-8").trim();
			}
			catch (UnsupportedEncodingException ex)
			{
				ex.printStackTrace();
				mErrorCode = mErrorUnsupportedEncoding;
				Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode + ", url == " + strUrl);
				return strRet;
			}
		}
		
		if(strRet != null)
		{
			Logs.i(TAG, "**************************Go_HttpConnect结果******************");	
			Logs.i(TAG, strRet);	
			Logs.i(TAG, "**************************************************************");
		}
		return strRet;
	}
	
	/**
	 * Same request sequence as Get_HttpString, but it returns the raw bytes and forces null
	 * whenever an error code is set.
	 */
	@SuppressLint("DefaultLocale")
	public byte[] Get_HttpBytes(String strUrl,String param_str,boolean des,boolean postparam,HashMap<String,String> mapheader,int actionid)
	{
		byte[] b = null;
		if(strUrl== null || strUrl.equals("")){
			mErrorCode = mErrorUrl;
			Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode );
			return b;
		}
		
		if(param_str != null)
		{
			Logs.i(TAG, "*********************Go_HttpConnect data********************");
			Logs.i(TAG, param_str);
			Logs.i(TAG, "************************************************************");
		}
		if(strUrl.toUpperCase().startsWith("HTTPS"))
			client = new Brasaria_SSLClientProxy_ex(mContext);
		else 
			client = new Brasaria_ClientProxy();	
		client.update(strUrl);
		
		if(param_str == null)
			client.SetGet();
		else 
		{
			try
			{
				byte[] r = param_str.getBytes("UTF-8");
				client.setPostValue(r);
			}
			catch (UnsupportedEncodingException ex)
			{
				ex.printStackTrace();
				mErrorCode = mErrorUnsupportedEncoding;
				Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode);
				return b;
			}
			if(postparam)
				client.setHeader("Content-Type", "application/x-www-form-urlencoded");
			else
				client.setHeader("Content-Type", "text/plain");
		}
		if(mapheader != null && mapheader.size()>0)
		{
			Set<String> s =mapheader.keySet();
			Iterator<String> it =s.iterator();  
			while(it.hasNext())  
			{     
			     String keyname=it.next();  
			     client.setHeader(keyname,mapheader.get(keyname));
			}
		}
		client.setHeader("workNetType", getNetType(mContext));
		client.setHeader("netWorkTypeName", _strTypeName);
		client.setHeader("networkSubType", _strSubTypeName);
		if(TimeOut != 0)
		{
			Logs.i(TAG, "go_http, TimeOut == "+TimeOut);
			client.SetTimeOut(TimeOut);
		}
		
		try
		{
			b = client.call();
		}
		catch (UnknownHostException e) 
		{
			e.printStackTrace();
			mErrorCode = mErrorUnknownHost;
			client.isClose();
		}
		catch (SocketTimeoutException e)
		{
			e.printStackTrace();
			mErrorCode = mErrorTimeOut;
			client.isClose();
		}
	    catch (IOException e) 
	    {
	    	e.printStackTrace();
	    	mErrorCode = mErrorIO;
	    	client.isClose();
	    }
		catch (Exception e) 
		{
			e.printStackTrace();
			mErrorCode = mErrorOther;
			client.isClose();
		}
		if(mErrorCode != 0)
			{
				Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " +mErrorCode);
				b=null;
			}
		return b;
	}
	
	/**
	 * Streams the response into f through client.call(f, mHandler) and returns nothing. Failures
	 * are only logged and kept in mErrorCode. A POST with postparam false is sent as
	 * application/octet-stream.
	 */
	@SuppressLint("DefaultLocale")
	public void downLoadFiles(String strUrl,String param_str,boolean postparam,HashMap<String,String> mapheader,File f,final Handler mHandler,int actionid)
	{
		if(strUrl== null || strUrl.equals("")){
			mErrorCode = mErrorUrl;
			Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode );
			return;
		}
		
		if(param_str != null)
		{
			Logs.i(TAG, "*********************Go_HttpConnect data********************");
			Logs.i(TAG, param_str);
			Logs.i(TAG, "************************************************************");
		}
		if(strUrl.toUpperCase().startsWith("HTTPS"))
			client = new Brasaria_SSLClientProxy_ex(mContext);
		else 
			client = new Brasaria_ClientProxy();	
		client.update(strUrl);
		
		if(param_str == null)
			client.SetGet();
		else 
		{
			try
			{
				byte[] r = param_str.getBytes("UTF-8");
				client.setPostValue(r);
			}
			catch (UnsupportedEncodingException ex)
			{
				ex.printStackTrace();
				mErrorCode = mErrorUnsupportedEncoding;
				Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " + mErrorCode);
				return;
			}
			if(postparam)
				client.setHeader("Content-Type", "application/x-www-form-urlencoded");
			else
			    client.setHeader("Content-Type", "application/octet-stream");
		}
		if(mapheader != null && mapheader.size()>0)
		{
			Set<String> s =mapheader.keySet();
			Iterator<String> it =s.iterator();  
			while(it.hasNext())  
			{     
			     String keyname=it.next();  
			     client.setHeader(keyname,mapheader.get(keyname));
			}
		}
		client.setHeader("workNetType", getNetType(mContext));
		client.setHeader("netWorkTypeName", _strTypeName);
		client.setHeader("networkSubType", _strSubTypeName);
		if(TimeOut != 0)
		{
			Logs.i(TAG, "go_http, TimeOut == "+TimeOut);
			client.SetTimeOut(TimeOut);
		}
		try
		{
			client.call(f,mHandler);
		}		
		catch (UnknownHostException e) 
		{
			e.printStackTrace();
			mErrorCode = mErrorUnknownHost;
			client.isClose();
		}
		catch (SocketTimeoutException e)
		{
			e.printStackTrace();
			mErrorCode = mErrorTimeOut;
			client.isClose();
		}
	    catch (IOException e) 
	    {
	    	e.printStackTrace();
	    	mErrorCode = mErrorIO;
	    	client.isClose();
	    }
		catch (Exception e) 
		{
			e.printStackTrace();
			mErrorCode = mErrorOther;
			client.isClose();
		}
		if(mErrorCode != 0)
			Logs.e(TAG, "Brasaria_Go_Http, mErrorCode == " +mErrorCode);
	}
	
	
	/**
	 * Returns "1" for a connected Wi-Fi network, "2" for mobile, and "0" for other types, no
	 * connection, or a null context. When connected it also sets _strTypeName, and
	 * _strSubTypeName, which is "" on Wi-Fi. When not connected both keep their previous values,
	 * initially "".
	 */
	private String getNetType(Context context)
	{
		String netType = "0";

	    if (context != null)
	    {
	        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	        if (networkInfo != null && networkInfo.isConnected())
	        {
	            _strTypeName = networkInfo.getTypeName();

	            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
	            {
	                netType = "1";
	                _strSubTypeName = "";
	            }
	            else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
	            {
	                netType = "2";
	                _strSubTypeName = networkInfo.getSubtypeName();
	            }
	            else
	            {
	                _strSubTypeName = networkInfo.getSubtypeName();
	            }
	        }
	    }
		return netType;
	}
}
