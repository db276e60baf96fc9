/*
 * Shows a role-selection screen for the logged-in account. Three check boxes serve as slots for
 * role names stored in a per-account file. init fills the slots through
 * MainActivity.GetDataFromPhone, and the create button appends a name through
 * MainActivity.SaveDataToPhone, so the file holds text such as "a|b|". roleCount tracks how many
 * slots are used and picks the slot for the next role. Creating a role and entering the game both
 * report to Brasaria_Entry.Brasaria_SetGameInfo, and entering also hands control back to the host
 * through InGameCallback.
 */
package com.brasaria.lingzhu.uc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import brasaria.android.pay.Brasaria_Entry;

public class CreatUserView extends LinearLayout implements android.view.View.OnClickListener  {
	
	private Context				mContext;
	private InGameCallback mInGameCallback;
	/**
	 * Holds the number of records read from the file and rises by one on each saved creation. It
	 * picks the slot for a new role, and its new value becomes the reported role id: 0 fills slot
	 * one and reports id "1".
	 */
	private int roleCount = 0 ;
	private CheckBox mCheckBox_role1 , mCheckBox_role2 , mCheckBox_role3 ;
	private Button mButton_createrole , mButton_entergame;
	
	/**
	 * The host implements this to switch screens once a role has been reported; it is called only
	 * from the enter-game branch of onClick.
	 */
	public interface InGameCallback
	{
		void InGame();
	}
	
	
	public CreatUserView(Context context ,InGameCallback inGameCallback ) {
		super(context);
		mInGameCallback = inGameCallback;
		mContext = context;
		roleCount = 0;
		init();
	}

	
	/**
	 * The listeners are attached before any setChecked call, so the one-checked rule already
	 * applies when role one is checked at the end of this method.
	 */
	private void init() {
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.brasaria_demo_chooserole, this);
		
		mCheckBox_role1 = findViewById(R.id.brasaria_demo_role_1);
		// When a box becomes checked, its listener unchecks the other two, so the boxes act as a
		// radio group. Unchecking fires the listeners with isChecked false, which does nothing, so
		// there is no loop.
		mCheckBox_role1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					mCheckBox_role2.setChecked(false);
					mCheckBox_role3.setChecked(false);
				}
			}
		});
		mCheckBox_role2 = findViewById(R.id.brasaria_demo_role_2);
		mCheckBox_role2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					mCheckBox_role1.setChecked(false);
					mCheckBox_role3.setChecked(false);
				}
			}
		});
		mCheckBox_role3 = findViewById(R.id.brasaria_demo_role_3);
		mCheckBox_role3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					mCheckBox_role1.setChecked(false);
					mCheckBox_role2.setChecked(false);
				}
			}
		});
		
		mButton_createrole = findViewById(R.id.brasaria_demo_button_createrole);
		mButton_createrole.setOnClickListener(this);
		mButton_entergame = findViewById(R.id.brasaria_demo_button_entergame);
		mButton_entergame.setOnClickListener(this);
		
		
		// The file name includes Brasaria_UserId, so each account has its own role list. A null id
		// becomes the literal text "null" in the name. A null result means no file, an empty file
		// or a read error, and all three leave every label as laid out.
		byte[] b_roleInfo = MainActivity.GetDataFromPhone(MainActivity.mMainActivity, "brasaria_demo_role_info_"+MainActivity.Brasaria_UserId);
		try {
			//判断是否已经拥有角色
			if(b_roleInfo != null)
			{
				// split drops trailing empty strings, so the stored text "a|b|" gives ["a","b"]
				// and a roleCount of 2. UTF-8 is always supported, so the catch below is not
				// expected to run.
				String[] ss_roleInfo = new String(b_roleInfo,"UTF-8").split("\\|");
				roleCount = ss_roleInfo.length;
				switch (roleCount) {
				//根据记录显示已经创建的角色
				case 1:
					mCheckBox_role1.setText(ss_roleInfo[0]);
					break;
				case 2:
					mCheckBox_role1.setText(ss_roleInfo[0]);
					mCheckBox_role2.setText(ss_roleInfo[1]);
					break;
				case 3:
					mCheckBox_role1.setText(ss_roleInfo[0]);
					mCheckBox_role2.setText(ss_roleInfo[1]);
					mCheckBox_role3.setText(ss_roleInfo[2]);
					break;
				// With more than three records no label changes, but roleCount keeps the larger
				// count and role one is still checked.
				default:
					break;
				}
				//默认显示第一个角色
				mCheckBox_role1.setChecked(true);	
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}



	@Override
	public void onClick(View view) {
		if(view == mButton_createrole)
		{
			//假设最多有2个角色 判断角色总数是否已经凑齐2个
			if(roleCount>=2)
			{
				//此时不能再创建角色
				Toast.makeText(MainActivity.mMainActivity, "已拥有2个角色不能继续创建", Toast.LENGTH_LONG).show();		
			}
			else
			{
				//创建角色 弹出dialog 录入角色相关信息
				LayoutInflater inflater = (LayoutInflater) MainActivity.mMainActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A null parent is used because setView attaches the inflated layout to the
				// dialog.
				View view_createrole = inflater.inflate(R.layout.brasaria_demo_createrole_dialog,
						null);
				final EditText edit_rolename = view_createrole
						.findViewById(R.id.editText_libaoma);
				final EditText edit_rolelv = view_createrole
						.findViewById(R.id.editText_rolelv);
				final EditText edit_roleVIPlv = view_createrole
						.findViewById(R.id.editText_roleviplv);
				final EditText edit_roleserver= view_createrole
						.findViewById(R.id.editText_roleserver);
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mMainActivity);
				builder.setTitle("请输入角色名称");
				builder.setView(view_createrole);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									// toString never returns null here; a name is rejected when it is
									// empty or holds the record separator "|". The level, VIP and
									// server fields are taken unchecked and may be empty.
									if (edit_rolename.getText().toString() != null
											&& !"".equals(edit_rolename.getText().toString())
											&& !edit_rolename.getText().toString().contains("|")) {
										//录入的角色信息保存到本地
										String rolename = edit_rolename.getText().toString(); 
										// These shared statics are written before the save is
										// tried. The enter-game report later reads whatever values
										// were last stored here.
										MainActivity.RoleLv = edit_rolelv.getText().toString();
										MainActivity.RoleVipLv = edit_roleVIPlv.getText().toString();
										MainActivity.ServerId = edit_roleserver.getText().toString();
										
										boolean isok ;
										// Each record ends with the separator. Because the file is
										// opened in append mode, a second role turns "a|" into
										// "a|b|".
										String record = rolename + "|";
										isok = MainActivity.SaveDataToPhone(MainActivity.mMainActivity, record.getBytes("UTF-8"), "brasaria_demo_role_info_" + MainActivity.Brasaria_UserId);
										if (isok) {
											// 保存成功
											switch (roleCount) {
											// roleCount is below two on this path, so the new name
											// fills the first free slot. With one saved role it
											// fills and checks role two, which unchecks role one.
											case 0:
												mCheckBox_role1.setText(rolename);
												mCheckBox_role1.setChecked(true);	
												
												break;
											case 1:
												mCheckBox_role2.setText(rolename);
												mCheckBox_role2.setChecked(true);	
												
												break;
											case 2:
												mCheckBox_role3.setText(rolename);
												mCheckBox_role3.setChecked(true);	
												break;

											default:
												break;
											}
											//更新当前拥有的角色数量
											roleCount++;
											//直接把角色数量当做角色id 上报
											String roleid = String.valueOf(roleCount);
											// The report uses code 1, and roleid equals the new
											// count, which is the number of the slot just filled.
											Brasaria_Entry.getInstance(MainActivity.mMainActivity).Brasaria_SetGameInfo(1, 
													MainActivity.ServerName,
													MainActivity.ServerId, rolename, roleid, MainActivity.RoleLv, MainActivity.RoleVipLv);
											
						
										} else { // 保存失败 不允许继续游戏
											Toast.makeText(MainActivity.mMainActivity, "创建角色失败", Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(MainActivity.mMainActivity, "请输入角色名称",Toast.LENGTH_LONG).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(MainActivity.mMainActivity, "创建角色失败", Toast.LENGTH_LONG).show();	
								}		
							}
						});

				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							
							}
						});
				// Back, menu and search are consumed. Together with setCancelable(false), this
				// means the dialog closes only through its two buttons.
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						switch (keyCode)
					       {    
					          case KeyEvent.KEYCODE_BACK:    
					          case KeyEvent.KEYCODE_MENU:
					          case KeyEvent.KEYCODE_SEARCH:
					               return true;   
					          default:
					               return false;   
					       }  
					}
				});
				builder.setCancelable(false);
				builder.show();					
			}

		}
		else if(view == mButton_entergame)
		{
			//先获取选取的角色信息 再进入游戏 进入游戏前把角色信息上报
			String rolename;String roleid;
			// The first checked box wins. A checked box whose label is the text "空" counts as an
			// empty slot and blocks entry.
			if(mCheckBox_role1.isChecked())
			{
				if(mCheckBox_role1.getText()== null || "空".equals(mCheckBox_role1.getText().toString()))
				{
					Toast.makeText(MainActivity.mMainActivity, "请选择角色进入游戏", Toast.LENGTH_LONG).show();
					return;
				}else{
					rolename = mCheckBox_role1.getText().toString() ;
					// The role id is the slot number, which matches the id reported when that
					// slot's role was created.
					roleid = "1";
				}
			}
			else if(mCheckBox_role2.isChecked())
			{
				if(mCheckBox_role2.getText()== null || "空".equals(mCheckBox_role2.getText().toString()))
				{
					Toast.makeText(MainActivity.mMainActivity, "请选择角色进入游戏", Toast.LENGTH_LONG).show();
					return;
				}else{
					rolename = mCheckBox_role2.getText().toString() ;
					roleid = "2";
				}
			}
			else if(mCheckBox_role3.isChecked())
			{
				if(mCheckBox_role3.getText()== null || "空".equals(mCheckBox_role3.getText().toString()))
				{
					Toast.makeText(MainActivity.mMainActivity, "请选择角色进入游戏", Toast.LENGTH_LONG).show();
					return;
				}else{
					rolename = mCheckBox_role3.getText().toString() ;
					roleid = "3";
				}
			}
			else
			{
				// Only when a named slot is checked does control reach the code-2 report below and
				// then InGame. InGame comes last because the host replaces and clears this view.
				Toast.makeText(MainActivity.mMainActivity, "请选择角色进入游戏", Toast.LENGTH_LONG).show();
				return;
			}
			//角色信息准备完毕 把角色信息上报
			 Brasaria_Entry.getInstance(MainActivity.mMainActivity).Brasaria_SetGameInfo(2, 
					MainActivity.ServerName,
					MainActivity.ServerId, rolename, roleid, MainActivity.RoleLv, MainActivity.RoleVipLv);
			 //退出设置game信息界面 转到游戏界面
			 mInGameCallback.InGame();
		}
	}
}
