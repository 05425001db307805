/*
 * Requests a WeChat Pay prepay response for a hotel booking from one fixed server endpoint. A
 * lazily created shared instance sends a single GET request. All booking details travel as request
 * headers, and extra tracking headers are added when App.openEmar is set. NetUtil reads the
 * response body, which is returned as a string. The connection is kept in an instance field and
 * disconnected after each call.
 */
package com.solravik.net;

import android.util.Log;

import com.solravik.App;
import com.solravik.util.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class WeixinPayNet {
	
	private HttpURLConnection hc = null;
	private static WeixinPayNet instance = null;
	private static final String TAG = "WeixinPayNet->";
	private static final String NET_URL = "https://app.example//WeixinPay";
	public boolean cancel=false;
	private WeixinPayNet(){}
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized WeixinPayNet getInstance(){
		if(instance==null)
			instance = new WeixinPayNet();
		return instance;
	}
	
	/**
	 * Returns the response body on HTTP 200, and an empty string on any other status or on any
	 * exception, which is logged rather than thrown, so callers cannot tell a failed request from
	 * an empty reply.
	 */
	public String getCheckInfo(String datein, String dateout,String lastarrtime,String mobile,
			String username,String productId,String roomInfo,String totalfee,String restcard,
			String gender,String imei,String EmarSource,String tmpprice) {
		String result = "";
		BufferedInputStream bis = null;
		// Logs part of the booking in query-string form; this is only a log line, as the request
		// itself sends these values as headers.
		Utility.system("getCheckInfo：", "checkInTime="+datein+"&departureTime="+dateout+
				"&lastarrtime="+lastarrtime+"&roominfo="+roomInfo+
				"&totalFee="+totalfee+"&restcard="+restcard+"&sex="+gender);
		try {
			
			URL url = new URL(NET_URL);
			hc = (HttpURLConnection) url.openConnection();
			hc.setRequestMethod("GET");
			hc.setConnectTimeout(25000);
			hc.setRequestProperty("Connection", "Keep-Alive");
			hc.setRequestProperty("WeixinPay-Action", "getPrePay");
			hc.setRequestProperty("TotalFee", totalfee);
			hc.setRequestProperty("HotelId", productId);
			hc.setRequestProperty("CheckInTime", datein);
			hc.setRequestProperty("DepartureTime", dateout);
			hc.setRequestProperty("Lastarrtime", lastarrtime);
			hc.setRequestProperty("Mobile", mobile);
			// Only the contact name is URL-encoded as UTF-8, so it can carry characters a raw
			// header value cannot; a null username makes encode throw, which the catch below turns
			// into an empty result.
			hc.setRequestProperty("Contactor", URLEncoder.encode(username,"UTF-8"));
			
			hc.setRequestProperty("Roominfo", roomInfo);
			hc.setRequestProperty("Restcard", restcard);
			//性别
			hc.setRequestProperty("Gender",gender);
			hc.setRequestProperty("Check", "new");
			
			// These extra headers are sent only while the app-wide openEmar flag is on.
			if(App.openEmar) {
				hc.setRequestProperty("webfrom", "YOUR_EMAR_WEBFROM_ID");
				hc.setRequestProperty("fbt", imei);
				hc.setRequestProperty("tc", EmarSource);
				hc.setRequestProperty("at", "android");
				hc.setRequestProperty("roomPriceSum", tmpprice);
			}
			
			hc.connect();
			if (hc.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = NetUtil.getInstance().getResult(bis, hc);
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} catch (Exception e){
			Log.e(TAG, e.getMessage());
		} finally {
			// Cleanup is best-effort: a failure here is only logged, and whatever result was
			// already read is still returned.
			try {
				if (bis != null)
					bis.close();
				if (hc != null)
					hc.disconnect();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
		
		return result;
	}
	
}
