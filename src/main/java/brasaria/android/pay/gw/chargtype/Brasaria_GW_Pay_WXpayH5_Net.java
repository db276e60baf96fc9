/*
 * Obtains a WeChat H5 payment deeplink for an order in two HTTP steps and reports the outcome
 * through Pay_WXpayH5_Net_callback. GetWeichatH5Deeplink checks the URL, then on a new thread
 * GetData fetches the payment page with the caller's Referer and the stored User-Agent. It then
 * posts the URL-encoded page body and the order id to the billing getDeepLink.do endpoint and
 * decrypts the reply. The result travels as a Message through Brasaria_Handler, whose callback
 * calls Response, which picks Success or Fail. The worker thread uses mBrasaria_Handler, which is
 * assigned only once the runnable queued on the UI thread in the constructor has run.
 */
package brasaria.android.pay.gw.chargtype;

import android.content.Context;
import android.os.Message;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Handler;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.sdkjni.brasaria_android_SdkJni;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;

public class Brasaria_GW_Pay_WXpayH5_Net {
	protected Pay_WXpayH5_Net_callback mCallback;
	/**
	 * Holds the default user URL from the constructor, is replaced by the caller's URL, and is
	 * then overwritten inside GetData with the billing URL.
	 */
	protected String Url;	
	protected Context mContext;
	protected String message;

	private Brasaria_Handler mBrasaria_Handler;	
	
	public interface Pay_WXpayH5_Net_callback{
		public void Success(String data);
		public void Fail(int ErrorCode,String tip);
	}
	
	public Brasaria_GW_Pay_WXpayH5_Net(Context context, Pay_WXpayH5_Net_callback callback) {
		this.mCallback = callback;
		this.mContext = context;		
		
		this.Url = Brasaria_Entry_Model.getInstance().netInitData.getUser_url();	
		
		Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {				
				mBrasaria_Handler = new Brasaria_Handler();
			}
		});		
	}
		
	/**
	 * Returns false after reporting Fail code 100 with a localized tip, so callers must stop as
	 * soon as it returns false.
	 */
	protected boolean IsUrl(){
		if(Url == null || Url.equals("")){
			mCallback.Fail(100, mContext.getString(Brasaria_GetResId.GetId(mContext, "brasaria_tip_payurlerror", "string")));
			return false;
		}
		return true;
	}
	
	/**
	 * The url argument replaces Url before validation, so a null or empty url fails with code 100
	 * and no thread is started.
	 */
	public  void GetWeichatH5Deeplink(String url,final String orderId,String Referer){
		this.Url = url;
		if(IsUrl() == false)return;
		Logs.i("info", "GetWeichatH5Deeplink  Referer = " + Referer);
		final String ref = Referer;
		new Thread( new Runnable(){
			@Override
			public void run() {			
				String data = GetData(orderId, ref);
				
				Message msg = new Message();
				msg.obj = data;					
				
				// The handler callback is set again on every call, so Response is routed to this
				// instance's callback just before the message is sent.
				mBrasaria_Handler.setHandlerCallback(new Brasaria_Handler.Brasaria_HandlerCallBack() {						
					@Override
					public void handlerCallBack(String data) {							
						Response(data);
					}
				});			
				mBrasaria_Handler.sendMessage(msg);				
			}
		}).start();		
	}	
			
	/**
	 * Any non-empty string counts as success; null, which GetData returns after any exception, or
	 * "" gives Fail code 106.
	 */
	protected boolean Response(String data){		
		Logs.i("info","Pay_WXpayH5_Net Response  data = " + data);					
		if(data != null && data.length()>0){			
			mCallback.Success(data);				
			return true;
		}	
		mCallback.Fail(106,Brasaria_GetResId.GetString(mContext, "brasaria_tip_prasecharginfoerror"));
		return false;		
	}
	
	private  String GetData(String orderId,String Referer){
		try {
			Brasaria_Go_Http http= new Brasaria_Go_Http(mContext);	
						
			HashMap<String, String> mHashMap_Header = new HashMap<String, String>();
			mHashMap_Header.put("Content-Type", "text/plain");
			
			//获取用户浏览器信息 UserAgent
			String strUseAgent = Brasaria_Statics.mMapPhoneInfo.get("p_info_ua");		
			if(!Brasaria_Statics.IsNull(strUseAgent)){
				mHashMap_Header.put("User-Agent", strUseAgent);
			}			
			//获取浏览器referer
			mHashMap_Header.put("Referer", Referer);
			// This first request posts an empty body, because "" is not null. The header map is
			// applied after the form Content-Type chosen by postparam=true, so its text/plain
			// value is set last.
			String result = http.Get_HttpString(Url, "", false, true, mHashMap_Header, 0);
			
			// Url is overwritten here, so a later IsUrl check or request on this instance sees the
			// billing URL rather than the caller's.
			Url  = Brasaria_Entry_Model.getInstance().netInitData.getBilling_Url()+ "/palmBilling/weixinH5/getDeepLink.do";
			Logs.i("info", " wechat this.Url = " + Url);
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("orderId", orderId);
						
			// If the first request returned null, URLEncoder.encode throws NullPointerException,
			// which is caught below and turned into a null result.
			String param = URLEncoder.encode(result,"UTF-8");
			jsonObj.put("param", param);
			
			// The same http instance is reused, so an error code left by the first request also
			// makes this call return null.
			String data = http.Get_HttpString(Url, jsonObj.toString(), false, true, Brasaria_Statics.getHeader(), 0);
			
			if(null != data){
				data = brasaria_android_SdkJni.DecryptByDESFromKey(data);
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
