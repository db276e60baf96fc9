/*
 * Inflates the login layout into this view and routes taps on its two buttons to Brasaria_Entry.
 * One starts login. The other switches account only when MainActivity.canswitchaccount is true,
 * and otherwise shows a toast.
 */
package com.brasaria.lingzhu.uc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import brasaria.android.pay.Brasaria_Entry;

/**
 * Login screen whose buttons call into the Brasaria_Entry singleton, always fetched for
 * MainActivity.mMainActivity rather than the context passed here.
 */
public class MainView extends LinearLayout implements View.OnClickListener {
	private Context mContext;
	private Button mButton_login;
	private Button mButton_loginswittch;

	public MainView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	private void init() {
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the layout's children to this LinearLayout, so the
		// findViewById calls below can find the buttons.
		mInflater.inflate(R.layout.brasaria_demo_login, this);
		mButton_login = findViewById(R.id.button_login);
		mButton_login.setOnClickListener(this);
		mButton_loginswittch = findViewById(R.id.button_swittch);
		mButton_loginswittch.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mButton_login) {
			Brasaria_Entry.getInstance(MainActivity.mMainActivity).Brasaria_Login();
		} else if (v == mButton_loginswittch) {
			// The flag is read on every tap, so a change to MainActivity.canswitchaccount made
			// after this view is built still takes effect.
			if (MainActivity.canswitchaccount) {
				Brasaria_Entry.getInstance(MainActivity.mMainActivity).Brasaria_SwitchAccount();
			} else {
				Toast.makeText(MainActivity.mMainActivity, "当前渠道SDK不需要切换账号功能", Toast.LENGTH_SHORT).show();
			}

		}
	}
}
