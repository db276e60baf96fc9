/*
 * Inflates the in-game test layout into this view, and onClick dispatches taps on its eleven
 * buttons to the Brasaria_Entry and Brasaria_OpService_Entry calls by comparing view references.
 * Every payment button ends in the four-argument Pay, which forwards product, price and currency
 * strings to Brasaria_Pay. Switch account, logout and user center are gated by static flags on
 * MainActivity that are read at tap time, and show a toast when a flag is false. Most calls,
 * dialogs and toasts use the static MainActivity.mMainActivity rather than the context passed to
 * the constructor.
 */
package com.brasaria.lingzhu.uc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import brasaria.android.callback.Brasaria_GiftExchangeCallBack;
import brasaria.android.callback.Brasaria_PaymentCallBack;
import brasaria.android.opservice.Brasaria_OpService_Entry;
import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.tools.android.logs.Logs;

public class PayView extends LinearLayout implements View.OnClickListener {
	/**
	 * Used only by init to get the layout inflater, so the layout is inflated with the
	 * constructor's context.
	 */
	private Context mContext;
	private Button mButton_pay1;
	private Button mButton_pay2;
	private Button mButton_pay3;
	private Button mButton_logout;
	private Button mButton_switchaccount;
	private Button mButton_ucenter;
	private Button mButton_question;
	private Button mButton_exit;
	private Button mButton_ShareMsg;
	private Button mButton_ShareImage;
	private Button mButton_giftcode;

	public PayView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	private void init() {
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view as the root is what lets the findViewById calls below resolve
		// every button id.
		mInflater.inflate(R.layout.brasaria_demo_ingame, this);

		mButton_pay1 = findViewById(R.id.ouralm_demo_button_pay_1);
		mButton_pay1.setOnClickListener(this);
		mButton_pay2 = findViewById(R.id.ouralm_demo_button_pay_2);
		mButton_pay2.setOnClickListener(this);
		mButton_pay3 = findViewById(R.id.ouralm_demo_button_pay_3);
		mButton_pay3.setOnClickListener(this);

		mButton_switchaccount = findViewById(R.id.brasaria_demo_button_switchaccount);
		mButton_switchaccount.setOnClickListener(this);

		mButton_logout = findViewById(R.id.brasaria_demo_button_logout);
		mButton_logout.setOnClickListener(this);

		mButton_ucenter = findViewById(R.id.brasaria_demo_button_gocenter);
		mButton_ucenter.setOnClickListener(this);

		mButton_question = findViewById(R.id.brasaria_demo_button_question);
		mButton_question.setOnClickListener(this);

		mButton_exit = findViewById(R.id.brasaria_demo_button_exit);
		mButton_exit.setOnClickListener(this);
		
		mButton_ShareMsg= findViewById(R.id.brasaria_demo_button_sharemsg);
		mButton_ShareMsg.setOnClickListener(this);
		
		mButton_ShareImage= findViewById(R.id.brasaria_demo_button_shareimage);
		mButton_ShareImage.setOnClickListener(this);
		
		mButton_giftcode = findViewById(R.id.brasaria_demo_button_giftcode);
		mButton_giftcode.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each branch matches one button by reference, and a view that matches none of them is
		// ignored.
		if (v == mButton_pay1) {
			// Fixed-price items go through the three-argument Pay, so the currency type is "1".
			// For example, this tap sends price "100" with count "10".
			Pay("元宝", "10", "100");
		} else if (v == mButton_pay2) {
			Pay("月卡", "1", "600");
		} else if (v == mButton_pay3) {
			// The dialog content is inflated with a null root because the AlertDialog, not this
			// view, becomes its parent.
			LayoutInflater mInflater = (LayoutInflater) MainActivity.mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view_inputprice = mInflater.inflate(R.layout.brasaria_demo_inputprice_dialog, null);
			final EditText edit = view_inputprice.findViewById(R.id.editText_price);
			final Spinner spinner = view_inputprice.findViewById(R.id.brasaria_spinner1);
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mMainActivity);
			builder.setTitle("请输入价格");
			builder.setView(view_inputprice);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Logs.e("info", " spinner = " + spinner);
					// The currency type is the spinner position plus one: the first item gives "1"
					// and the third gives "3". The price text is passed as typed, without parsing,
					// so an empty field sends an empty string.
					Pay("自定义价格商品", "1", edit.getText().toString(), String.valueOf(spinner.getSelectedItemPosition()+1));
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			// Consuming Back, Menu and Search works together with setCancelable(false), so the
			// dialog closes only through its confirm or cancel button.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_MENU:
					case KeyEvent.KEYCODE_SEARCH:
					case KeyEvent.KEYCODE_BACK:
						return true;
					default:
						return false;
					}
				}
			});
			builder.setCancelable(false);
			builder.show();
		} else if (v == mButton_exit) {
			Brasaria_Entry.getInstance(MainActivity.mMainActivity).Brasaria_ExitGame(true);
		} else if (v == mButton_switchaccount) {
			if (MainActivity.canswitchaccount) {
				Brasaria_Entry.getInstance(MainActivity.mMainActivity).Brasaria_SwitchAccount();
			} else {
				Toast.makeText(MainActivity.mMainActivity, "当前渠道SDK不需要切换账号功能", Toast.LENGTH_SHORT).show();
			}
		} else if (v == mButton_logout) {
			// Like the other gated actions, logout is attempted only when MainActivity.canlogout
			// is true; otherwise only a toast appears and nothing is sent to Brasaria_Entry.
			if (MainActivity.canlogout) {
				Brasaria_Entry.getInstance(MainActivity.mMainActivity).Brasaria_Logout();
			} else {
				Toast.makeText(MainActivity.mMainActivity, "当前渠道SDK不需要账号注销功能", Toast.LENGTH_SHORT).show();
			}

		} else if (v == mButton_ucenter) {
			if (MainActivity.cangocenter) {
				Brasaria_Entry.getInstance(MainActivity.mMainActivity).Brasaria_GoCenter();
			} else {
				Toast.makeText(MainActivity.mMainActivity, "当前渠道SDK不需要用户中心或者论坛功能", Toast.LENGTH_SHORT).show();
			}

		} else if (v == mButton_question) {
			// 进入客服页面
			Brasaria_OpService_Entry.getInstance().EnterServiceQuestion();
		} else if(v== mButton_ShareMsg){
			// The text field is built in code rather than from a layout, and its text is read only
			// when the positive button is pressed, so edits up to that moment count.
			final EditText edit_sharemsg = new EditText(MainActivity.mMainActivity);
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mMainActivity);
			builder.setTitle("twitter分享分享分享分享").setIcon(android.R.drawable.ic_dialog_info).setView(edit_sharemsg).setNegativeButton("Cancel", null);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
						// This entry point is obtained for Brasaria_Entry_Model.mActivity, unlike
						// the other calls in this class.
						Brasaria_Entry.getInstance(Brasaria_Entry_Model.mActivity).Brasaria_Channel_Spreads("share", edit_sharemsg.getText().toString());
				}
			});
			builder.show();
		}
		else if(v== mButton_ShareImage){
			Intent intent = new Intent();
			// 只能选择图片
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// The picked image comes back to MainActivity.mMainActivity's onActivityResult under
			// request code 12345, not to this view, so that handler has to check the same code.
			MainActivity.mMainActivity.startActivityForResult(intent, 12345);
		}
		else if(v==mButton_giftcode){
			final EditText edit_giftcode = new EditText(MainActivity.mMainActivity);
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mMainActivity);
			builder.setTitle("礼包码").setView(edit_giftcode).setNegativeButton("取消", null);
			builder.setPositiveButton("激活", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					Logs.i("info", " 礼包码 用户输入项 =  " + edit_giftcode.getText().toString());
					// The typed code is sent unchanged, together with a fixed callback URL and the
					// extra string "hi". A success only shows a toast, while a failure only logs
					// the code, so the user sees nothing when an exchange fails.
					Brasaria_Entry.getInstance(Brasaria_Entry_Model.mActivity).Brasaria_GiftExchange(edit_giftcode.getText().toString() , "http://pay.example/Pay_Accept/ResponseDeliver?ssid=2013030715493703719999", "hi" , new Brasaria_GiftExchangeCallBack(){

						@Override
						public void Brasaria_Success(String packageId,String extendParams) {
							Toast.makeText(MainActivity.mMainActivity, "兑换成功", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void Brasaria_Fail(int code) {
							Logs.i("info", " 礼包码 兑换失败 code =  " + code);
						}
						
					});
				}
			});
			builder.show();
		}

	}

	/**
	 * Supplies the default currency type "1" for the fixed-price buttons, so only the custom-price
	 * dialog can choose another currency.
	 */
	private void Pay(String productName, String productCount, String price) {
		Pay(productName, productCount, price, "1");
	}

	/**
	 * All amounts are strings handed straight to Brasaria_Pay. The product id is always "0001". The
	 * callbacks only log and show a toast, and an order success is reported separately from a
	 * payment success.
	 */
	private void Pay(String productName, String productCount, String price, String currencyType) {

		// Logging here records the exact price string sent, including any value typed in the
		// custom-price dialog.
		Logs.i("gw_dialog", " Pay price =  " + price);
		// 支付系统调用
		Brasaria_Entry.getInstance(MainActivity.mMainActivity).Brasaria_Pay("0001", // 商品标识
				price, // 商品价格
				currencyType, // 货币类型
				productName, // 商品名称
				productCount, // 商品数量
				"测试-商品描述", // 商品描述
				"", // 扩展属性
				"测试-我是扩展参数", // 扩展属性

				new Brasaria_PaymentCallBack() {

					// Each callback shows its toast on MainActivity.mMainActivity, so the toasts
					// depend on that static activity and not on this view's context.
					@Override
					public void Brasaria_PaymentSuccess(int code, String ssid, String pbid) {

						Logs.i("info", "Brasaria_PaymentSuccess, code = " + code + " ,ssid = " + ssid + " ,pbid = " + pbid);
						Toast.makeText(MainActivity.mMainActivity, "DEMO,花钱成功了。。。*_*", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void Brasaria_PaymentFail(int code, String ssid, String pbid) {
						Logs.i("info", "Brasaria_PaymentFail, code = " + code + " ,ssid = " + ssid + " ,pbid = " + pbid);
						Toast.makeText(MainActivity.mMainActivity, "DEMO,支付失败了", Toast.LENGTH_SHORT).show();

					}

					@Override
					public void Brasaria_OrderSuccess(int code, String ssid, String pbid) {
						Logs.i("info", "Brasaria_OrderSuccess, code = " + code + " ,ssid = " + ssid + " ,pbid = " + pbid);
						Toast.makeText(MainActivity.mMainActivity, "DEMO,下单成功了", Toast.LENGTH_SHORT).show();
					}
				},
				
				"",
				"");
	}

}
