/*
 * Runs the demo game's flow in one activity by swapping the content view among a login screen, the
 * role screen and an in-game screen. Brasaria_Entry callbacks registered in onCreate drive the
 * moves: login or an account switch leads to role choice, logout leads back to login, and the role
 * screen's InGame callback leads to PayView. Static fields carry the activity, the account id and
 * the role values that CreatUserView shares. Lifecycle events, the back key and activity results
 * are forwarded to Brasaria_Entry, and two static helpers append to and read back private files.
 */
package com.brasaria.lingzhu.uc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.callback.Brasaria_CallBackListener;
import brasaria.android.callback.Brasaria_SpreadsCallBack;
import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.tools.android.logs.Logs;

public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Set first in onCreate. CreatUserView and the callbacks use it for toasts, dialogs and file
	 * access, so it must be assigned before any screen is built.
	 */
	public static Activity mMainActivity;
	private MainView mMainView;
	private PayView mPayView;
	private CreatUserView mCreatUserView;
	
	private static final String gameVer = "1.0.0" ;
	private static final String gameResVer = "1" ;
	
    public static final String ServerName = "DEMO测试";
	/**
	 * ServerId, RoleLv and RoleVipLv start with demo values and are overwritten by CreatUserView
	 * when a role is created. Every later SetGameInfo report reads them from here.
	 */
	public static String ServerId = "10";
	//角色等级
	public static String RoleLv = "100";
	//VIP等级
	public static String RoleVipLv = "6";
	/**
	 * Set from the SDK's enabled-interface answer in onCreate; code in this class only ever
	 * changes them from false to true.
	 */
	public static boolean cangocenter = false;
	public static boolean canswitchaccount = false;
	public static boolean canlogout = false;
	
	/**
	 * Parsed from the login or switch-account JSON before the role screen opens, because
	 * CreatUserView builds its role file name from this value.
	 */
	public static String Brasaria_UserId;
	public static String Brasaria_UserName;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMainActivity = this;
		// requestWindowFeature has to run before any content view is set, which is why it comes
		// before the first initGameLogin call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Brasaria_Entry.getInstance(this).SetLogs(BuildConfig.DEBUG);
		
		//处理启动Intent中携带的数据
		Uri data = this.getIntent().getData();
		Logs.i("info"," onCreate  data = " + data);
		if(data!=null){
			String scheme = data.getScheme();
			String Host = data.getHost();
			Logs.i("info"," onCreate  scheme = " + scheme + "  Host = " + Host);
			// The segments are joined with no separator, so a path /a/b gives "ab".
			List<String> params = data.getPathSegments();
			String PathSegments = "";
			for(int i = 0; i < params.size(); i++){
				PathSegments = PathSegments + params.get(i);
			}
			Logs.i("info"," onCreate  PathSegments = " + PathSegments);
			Toast.makeText(this, "scheme = " + scheme + "  Host = " + Host + " " + PathSegments, Toast.LENGTH_LONG).show();
		}
		
			// 初始化
			Brasaria_Entry.getInstance(this).Brasaria_Init(gameResVer,gameVer,"1",new Brasaria_CallBackListener() {
				
				@Override
				public void Brasaria_LogoutSuccess() {
					// 注销成功
					Toast.makeText(MainActivity.this, "注销成功",
							Toast.LENGTH_LONG).show();
					// 重新回到游戏登陆界面，
					initGameLogin();	
				}
				
				@Override
				public void Brasaria_LogoutFail(int ReturnCode) {
					// 注销失败 ReturnCode 返回code值
					Toast.makeText(MainActivity.this, "注销失败, code == " + ReturnCode,
							Toast.LENGTH_LONG).show();			

				}
				
				@Override
				public void Brasaria_LoginSuccess(String tokenId, String data) {
					Logs.i("info", "MainActivity, Brasaria_LoginSuccess");
					try {
						// If parsing fails or "userId" is missing, Brasaria_UserId keeps its
						// earlier value (or null). The role screen still opens, so roles are then
						// read and saved under that value.
						JSONObject json = new JSONObject(data);
						Brasaria_UserId = json.getString("userId");
						Brasaria_UserName = json.getString("userName");
						Logs.i("info", "Brasaria_UserName == " + Brasaria_UserName + ", Brasaria_UserId == "+ Brasaria_UserId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// 登陆成功 重新回到选择角色界面，等待选择角色 进入游戏
					Toast.makeText(MainActivity.this, "登陆成功",
							Toast.LENGTH_LONG).show();	
					initGameChooseRole();
				}
				
				@Override
				public void Brasaria_LoginFail(int ReturnCode) {
					// 登陆失败 ReturnCode 返回code值
					Toast.makeText(MainActivity.this, "登陆失败, code == " + ReturnCode,
							Toast.LENGTH_LONG).show();	
				}
				
				@Override
				public void Brasaria_InitSuccess() { 
					// 初始化成功 不在此处 应用登陆接口或者支付接口
					Toast.makeText(MainActivity.this, "初始化成功",
							Toast.LENGTH_LONG).show();	
				}
				
				@Override
				public void Brasaria_InitFail(int ReturnCode) {
					// 初始化失败 不允许进行登陆 支付等任何操作
					Toast.makeText(MainActivity.this, "登陆失败 code= " + ReturnCode,
							Toast.LENGTH_LONG).show();
				}
				
				@Override
				public void Brasaria_ExitGame() {
					// 用户点击返回键 弹框提示确认退出游戏 确认推出游戏
					MainActivity.this.finish();
				}

				//用户切换账号
				@Override
				public void Brasaria_SwitchingAccount(boolean Success,String tokenId,String userInfo)
				{  

					// On failure the current screen and account fields stay as they are. On
					// success the login parsing is repeated and the flow returns to role choice.
					if (Success) {
						// 切换成功
						Logs.i("info", "MainActivity, userInfo == " + userInfo);
						try {
							JSONObject json = new JSONObject(userInfo);
							Brasaria_UserId = json.getString("userId");
							Brasaria_UserName = json.getString("userName");
							Logs.i("info", "Brasaria_UserName == " + Brasaria_UserName + ", Brasaria_UserId == "+ Brasaria_UserId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Toast.makeText(MainActivity.this, "切换账号成功",
								Toast.LENGTH_LONG).show();	
						// 回到选择角色界面，等待选择角色 进入游戏
						initGameChooseRole();
					} else {
						// 切换失败
						Toast.makeText(MainActivity.this, "切换账号失败",
								Toast.LENGTH_LONG).show();	
					}
				}


				@Override
				public void Brasaria_PayInventorySuccess(String ssid, String pbid) {
					Toast.makeText(MainActivity.this, "补单成功 ssid= " + ssid + "  pbid= " + pbid,
							Toast.LENGTH_LONG).show();	
				}
	      });
	        // The answer is read right after Brasaria_Init returns. getString throws when a key is
	        // missing, which skips the checks after it: if "UserCenter" is absent, none of the
	        // three flags is set.
	        String enable = Brasaria_Entry.getInstance(this).Brasaria_GetEnableInterface();
			Logs.i("info", "enable == " + enable);
			try {
				JSONObject json = new JSONObject(enable);
				if ("Enabled".equals(json.getString("UserCenter"))) {
					// 个人中心可用
					cangocenter=true;
				}
				if ("Enabled".equals(json.getString("SwitchAccount"))) {
					// 切换账号可用
					canswitchaccount = true;
				}
				if ("Enabled".equals(json.getString("Logout"))) {
					// 注销账号可用
					canlogout = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    
	 // 回到登陆界面
		initGameLogin();

		// 传播接口
		Brasaria_Entry.getInstance(this).Brasaria_SetSpreadsCallBack(new Brasaria_SpreadsCallBack() {
			@Override
			public void Brasaria_Spreads(String eid, String... extend) {
			}
		});
	}
	
	/**
	 * Each screen builder follows the same order: build and show the new view, then empty the
	 * other two and drop them, so only the shown screen stays referenced. This one shows login,
	 * first from onCreate and again after logout.
	 */
	private void initGameLogin(){
		System.gc();
		mMainView = new MainView(this);
		setContentView(mMainView);
		if (mPayView != null) {
			mPayView.removeAllViews();
			mPayView = null;
		}
		if(mCreatUserView!=null)
		{
			mCreatUserView.removeAllViews();
			mCreatUserView = null;
		}
	}
	
	private void initGameChooseRole()
	{
		System.gc();
		// The callback fires when the player enters the game and moves to the PayView screen.
		mCreatUserView = new CreatUserView(this, new CreatUserView.InGameCallback() {		
			@Override
			public void InGame() {
				initInGame();		
			}
		});
		setContentView(mCreatUserView);
		
		if (mPayView != null) {
			mPayView.removeAllViews();
			mPayView = null;
		}
		if (mMainView != null) {
			mMainView.removeAllViews();
			mMainView = null;
		}
	}

	
	private void initInGame() {
		System.gc();
		mPayView = new PayView(this);
		setContentView(mPayView);
		
		if (mMainView != null) {
			mMainView.removeAllViews();
			mMainView = null;
		}
		if(mCreatUserView!=null)
		{
			mCreatUserView.removeAllViews();
			mCreatUserView = null;
		}
		
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logs.i("info","onKeyDown  keyCode = " + keyCode + " event getRepeatCount = " + event.getRepeatCount());
		// Back goes to the SDK exit flow. That flow calls Brasaria_ExitGame, which finishes the
		// activity. Returning true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 返回键交给退出游戏接口处理
			Brasaria_Entry.getInstance(this).Brasaria_ExitGame(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
	
	}
	
	//保存文件
	public static boolean SaveDataToPhone(Context context, byte[] b, String fileName) {
		// MODE_APPEND adds the bytes after any earlier saves instead of replacing them. The method
		// returns true only when the write and both closes succeed; any exception gives false.
		try {
			FileOutputStream fos = context.openFileOutput(fileName,
					Context.MODE_APPEND);
			DataOutputStream dos = new DataOutputStream(fos);
			try {

				dos.write(b);
				dos.close();
				fos.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				Logs.i("info", "SaveDataToPhone is err , e == " + e);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Logs.i("info", "SaveDataToPhone is err , e == " + e);
		}
		return false;
	}
	
	
	//读取文件
	public static byte[] GetDataFromPhone(Context context, String fileName) {
		// Reads one byte at a time until end of stream. A missing file, a zero-length file and a
		// read error all return null, so callers cannot tell them apart.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			FileInputStream fis = context.openFileInput(fileName);
			DataInputStream dis = new DataInputStream(fis);
			try {
				int c;
				while ((c = dis.read()) != -1) {
					bos.write(c);
				}
				byte[] b = null;
				if (bos.size() > 0) {
					b = bos.toByteArray();
				}
				bos.close();
				dis.close();
				fis.close();
				return b;
			} catch (IOException e) {
				e.printStackTrace();
				Logs.i("info", "GetDataFromPhone is err , e == " + e);
			}

		} catch (FileNotFoundException e) {
			Logs.i("info", "GetDataFromPhone is err , e == " + e);
		}
		return null;
	}
	/**
	 * Each lifecycle override calls the superclass first, logs, and then passes the event to the
	 * matching Brasaria_Entry method.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Logs.i("info", "onPause");
		Brasaria_Entry.getInstance(this).Brasaria_onPause();
	}
	@Override
	protected void onRestart() {
        super.onRestart();
        Logs.i("info", "onRestart");
		Brasaria_Entry.getInstance(this).Brasaria_onRestart();
    }
	@Override
	protected void onResume() {
		super.onResume();
		Logs.i("info", "onResume");
		Brasaria_Entry.getInstance(this).Brasaria_onResume();
	}
	@Override
	protected void onStart() {
		super.onStart();
		Logs.i("info", "onStart");
		Brasaria_Entry.getInstance(this).Brasaria_onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logs.i("info", "onStop");
		Brasaria_Entry.getInstance(this).Brasaria_onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logs.i("info", "onDestroy");
		// After the SDK cleanup the whole process is killed, so static fields such as the user id
		// and role values start fresh on the next launch.
		Brasaria_Entry.getInstance(this).Brasaria_onDestroy();
		// 退出游戏清理虚拟机
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logs.i("info", "onActivityResult");
		// Request code 12345 with RESULT_OK is handled here and not forwarded to the SDK: the
		// returned URI becomes a path through ImagePath.getPath and is shared. Every other result,
		// including 12345 without RESULT_OK, goes to Brasaria_onActivityResult.
		if (requestCode == 12345 && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			Logs.i("info", " uri =  " + ImagePath.getPath(this, uri));
			 
			PhotoShare(ImagePath.getPath(MainActivity.this, uri));
		}else{
			Logs.i("info", "onActivityResult");
			Brasaria_Entry.getInstance(this).Brasaria_onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void PhotoShare(String imagepath){
		// Uses the activity held in Brasaria_Entry_Model.mActivity, not this one, and passes the
		// image path as the last argument.
		Brasaria_Entry.getInstance(Brasaria_Entry_Model.mActivity).Brasaria_Channel_Spreads("share", "tttttttttt", imagepath);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logs.i("info",  "onConfigurationChanged");
		Brasaria_Entry.getInstance(this).Brasaria_onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logs.i("info", "onNewIntent");
		Brasaria_Entry.getInstance(this).Brasaria_onNewIntent(intent);
	}
}
