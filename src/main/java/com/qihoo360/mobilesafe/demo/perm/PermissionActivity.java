/*
 * Shows, for six permission kinds numbered 1 to 6 (root, trust, autostart, floating window,
 * notification bar, privacy), what the current ROM adapter reports, and lets the user change each
 * one. onCreate binds the views, gets the adapter and reads a first permission table. onResume
 * calls refresh, which reloads the adapter, reads a new table and redraws every row through
 * updateViews. Each row has two buttons: the first toggles the permission through the adapter when
 * flag bit 1 is set, and the second starts the adapter's settings action when flag bit 2 is set.
 * onClick maps the pressed button to a type number and a bit, then acts on the current table.
 */
package com.qihoo360.mobilesafe.demo.perm;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.mobilesafe.lib.adapter.service.ActionCallback;

import magic.AccessibilityAdapterFactory;
import magic.AccessibilityHelper;
import magic.PermissionState;
import magic.PermissionStatus;
import magic.PermissionTable;
import com.qihoo.magic.xposek.R;

/**
 * The activity registers itself as the click listener of all twelve buttons, so one onClick method
 * handles every row.
 */
public class PermissionActivity extends Activity implements View.OnClickListener {

    /**
     * Holds whether an adapter exists for the current ROM and, if so, its description; the six
     * text views below hold one permission row each.
     */
    TextView statusText;
    TextView rootText;
    TextView trustText;
    TextView autostartText;
    TextView floatText;
    TextView notificationText;
    TextView privacyText;

    /**
     * In each pair, button 1 toggles the permission directly and button 2 opens the system
     * settings; updateViews sets their labels and enabled state.
     */
    Button rootButton1;
    Button rootButton2;
    
    Button trustButton1;
    Button trustButton2;
    
    Button autostartButton1;
    Button autostartButton2;
    
    Button floatButton1;
    Button floatButton2;
    
    Button notificationButton1;
    Button notificationButton2;
    
    Button privacyButton1;
    Button privacyButton2;
    
    /**
     * Null when the factory returns no adapter, which the status line reports as an unsupported
     * ROM.
     */
    AccessibilityHelper romManager = null;
    /**
     * Assigned only from romManager, so a non-null table implies a non-null adapter; onClick
     * relies on this when it checks only the table.
     */
    PermissionTable permissionList = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before the findViewById calls below, or they return null and the
		// setOnClickListener calls throw.
		setContentView(R.layout.permission_layout);
		
		statusText = (TextView) findViewById(R.id.tv_permission);
		
		// root权限显示
		rootText = (TextView) findViewById(R.id.permission_root);
		rootButton1 = (Button) findViewById(R.id.permission_root_btn1);
		rootButton1.setOnClickListener(this);
		rootButton2 = (Button) findViewById(R.id.permission_root_btn2);
		rootButton2.setOnClickListener(this);
		
		// 受信任权限显示
        trustText = (TextView) findViewById(R.id.permission_trust);
        trustButton1 = (Button) findViewById(R.id.permission_trust_btn1);
        trustButton1.setOnClickListener(this);
        trustButton2 = (Button) findViewById(R.id.permission_trust_btn2);
        trustButton2.setOnClickListener(this);
        
        // 自启权限显示
        autostartText = (TextView) findViewById(R.id.permission_autostart);
        autostartButton1 = (Button) findViewById(R.id.permission_autostart_btn1);
        autostartButton1.setOnClickListener(this);
        autostartButton2 = (Button) findViewById(R.id.permission_autostart_btn2);
        autostartButton2.setOnClickListener(this);
        
        // 悬浮窗权限显示
        floatText = (TextView) findViewById(R.id.permission_float);
        floatButton1 = (Button) findViewById(R.id.permission_float_btn1);
        floatButton1.setOnClickListener(this);
        floatButton2 = (Button) findViewById(R.id.permission_float_btn2);
        floatButton2.setOnClickListener(this);
        
        // 通知栏权限显示
        notificationText = (TextView) findViewById(R.id.permission_notification);
        notificationButton1 = (Button) findViewById(R.id.permission_notification_btn1);
        notificationButton1.setOnClickListener(this);
        notificationButton2 = (Button) findViewById(R.id.permission_notification_btn2);
        notificationButton2.setOnClickListener(this);
        
        // 隐私权限显示
        privacyText = (TextView) findViewById(R.id.permission_privacy);
        privacyButton1 = (Button) findViewById(R.id.permission_privacy_btn1);
        privacyButton1.setOnClickListener(this);
        privacyButton2 = (Button) findViewById(R.id.permission_privacy_btn2);
        privacyButton2.setOnClickListener(this);
		
        // The table read here is replaced on the first onResume, which runs after onCreate and
        // calls refresh; no row is drawn until then.
        romManager = AccessibilityAdapterFactory.getRomAdapter(getApplicationContext());
        if (romManager != null) {
        	permissionList = romManager.getState(true);
        }
	}

    /**
     * Calls reload before getState(false) so that the redraw uses a newly read table. With no
     * adapter, the table stays null and only the status line is drawn.
     */
    private void refresh()
    {
    	if (romManager != null) {
    		romManager.reload();
    		permissionList = romManager.getState(false);
    	}
    	
    	updateViews();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        refresh();
    }
    
    // Flag bit 1: can be changed directly; flag bit 2: can jump to the system settings.
    private void updateViews()
    {
    	// The status line is rebuilt on every call; with no adapter it holds only the support line
    	// ending in false.
    	StringBuilder sb = new StringBuilder();
    	sb.append("是否支持当前Rom:" + (romManager != null) + "\n");
    	if (romManager != null)
    	{
        	sb.append("当前Rom类型为:" + romManager.getDescription() + "\n");
        	sb.append("----权限列表----\n");
    	}

    	statusText.setText(sb.toString());
    	
    	// With no table the six rows are left untouched, so they keep whatever the layout or an
    	// earlier call gave them.
    	if (permissionList != null)
        {
            // Root权限相关
            PermissionState rootPermission = permissionList.getPermission(1);
            String flagsText1 = "Root权限支持情况:" + describeFlags(rootPermission.flags) + "\n"; 
            String currentState1 = "当前Root权限设置:" + describeState(rootPermission.state);
            rootText.setText("1.Root:\n" + flagsText1 + currentState1);
            
            // Button 1 offers the opposite of the current state: ALLOWED shows a forbid label and
            // FORBIDDEN an allow label. Any other state, such as ASKED, or a clear bit 1 disables
            // it.
            if ((rootPermission.flags & 1) != 0) {
            	if (rootPermission.state == PermissionStatus.ALLOWED) {
            		rootButton1.setText("禁止获取");
            		rootButton1.setEnabled(true);
            	} else if (rootPermission.state == PermissionStatus.FORBIDDEN) {
            		rootButton1.setText("允许获取");
            		rootButton1.setEnabled(true);
            	} else {
            		rootButton1.setText("无法设置");
            		rootButton1.setEnabled(false);
            	}
            } else {
        		rootButton1.setText("无法设置");
        		rootButton1.setEnabled(false);
            }
            // Only the label is set when bit 2 is present; the enabled state is left as it was.
            if ((rootPermission.flags & 2) != 0) {
            	rootButton2.setText("去系统设置>>");
            } else {
        		rootButton2.setText("无法设置");
        		rootButton2.setEnabled(false);
            }
            
            // 受信任权限相关
            PermissionState trustPermission = permissionList.getPermission(2);
            String flagsText2 = "“受信任”权限支持情况:" + describeFlags(trustPermission.flags) + "\n"; 
            String currentState2 = "当前“受信任”权限设置:" + describeState(trustPermission.state);
            trustText.setText("2.受信任权限:\n" + flagsText2 + currentState2);
            
            if ((trustPermission.flags & 1) != 0) {
            	if (trustPermission.state == PermissionStatus.ALLOWED) {
            		trustButton1.setText("去掉信任");
            		trustButton1.setEnabled(true);
            	} else if (trustPermission.state == PermissionStatus.FORBIDDEN) {
            		trustButton1.setText("设置受信");
            		trustButton1.setEnabled(true);
            	} else {
            		trustButton1.setText("无法设置");
            		trustButton1.setEnabled(false);
            	}
            } else {
        		trustButton1.setText("无法设置");
        		trustButton1.setEnabled(false);
            }
            if ((trustPermission.flags & 2) != 0) {
            	trustButton2.setText("去系统设置>>");
            } else {
        		trustButton2.setText("无法设置");
        		trustButton2.setEnabled(false);
            }
            
            // 自启权限相关
            PermissionState autostartPermission = permissionList.getPermission(3);
            String flagsText3 = "自启权限支持情况:" + describeFlags(autostartPermission.flags) + "\n"; 
            String currentState3 = "当前自启权限设置:" + describeState(autostartPermission.state);
            autostartText.setText("3.自启权限:\n" + flagsText3 + currentState3);
            
            if ((autostartPermission.flags & 1) != 0) {
            	if (autostartPermission.state == PermissionStatus.ALLOWED) {
            		autostartButton1.setText("禁止自启");
            		autostartButton1.setEnabled(true);
            	} else if (autostartPermission.state == PermissionStatus.FORBIDDEN) {
            		autostartButton1.setText("允许自启");
            		autostartButton1.setEnabled(true);
            	} else {
            		autostartButton1.setText("无法设置");
            		autostartButton1.setEnabled(false);
            	}
            } else {
        		autostartButton1.setText("无法设置");
        		autostartButton1.setEnabled(false);
            }
            if ((autostartPermission.flags & 2) != 0) {
            	autostartButton2.setText("去系统设置>>");
            } else {
        		autostartButton2.setText("无法设置");
        		autostartButton2.setEnabled(false);
            }
            
            // 悬浮窗权限相关
            PermissionState floatPermission = permissionList.getPermission(4);
            String flagsText4 = "悬浮窗支持情况:" + describeFlags(floatPermission.flags) + "\n"; 
            String currentState4 = "当前悬浮窗权限设置:" + describeState(floatPermission.state);
            floatText.setText("4.悬浮窗权限:\n" + flagsText4 + currentState4);
            
            if ((floatPermission.flags & 1) != 0) {
            	if (floatPermission.state == PermissionStatus.ALLOWED) {
            		floatButton1.setText("禁止悬浮窗");
            		floatButton1.setEnabled(true);
            	} else if (floatPermission.state == PermissionStatus.FORBIDDEN) {
            		floatButton1.setText("允许悬浮窗");
            		floatButton1.setEnabled(true);
            	} else {
            		floatButton1.setText("无法设置");
            		floatButton1.setEnabled(false);
            	}
            } else {
        		floatButton1.setText("无法设置");
        		floatButton1.setEnabled(false);
            }
            if ((floatPermission.flags & 2) != 0) {
            	floatButton2.setText("去系统设置>>");
            } else {
        		floatButton2.setText("无法设置");
        		floatButton2.setEnabled(false);
            }
            
            // 通知栏权限相关
            PermissionState noticePermission = permissionList.getPermission(5);
            String flagsText5 = "通知栏支持情况:" + describeFlags(noticePermission.flags) + "\n"; 
            String currentState5 = "当前通知栏权限设置:" + describeState(noticePermission.state);
            notificationText.setText("5.通知栏权限:\n" + flagsText5 + currentState5);
            
            if ((noticePermission.flags & 1) != 0) {
            	if (noticePermission.state == PermissionStatus.ALLOWED) {
            		notificationButton1.setText("禁止通知栏");
            		notificationButton1.setEnabled(true);
            	} else if (noticePermission.state == PermissionStatus.FORBIDDEN) {
            		notificationButton1.setText("允许通知栏");
            		notificationButton1.setEnabled(true);
            	} else {
            		notificationButton1.setText("无法设置");
            		notificationButton1.setEnabled(false);
            	}
            } else {
        		notificationButton1.setText("无法设置");
        		notificationButton1.setEnabled(false);
            }
            if ((noticePermission.flags & 2) != 0) {
            	notificationButton2.setText("去系统设置>>");
            } else {
        		notificationButton2.setText("无法设置");
        		notificationButton2.setEnabled(false);
            }
            
            // 隐私权限
            PermissionState privacyPermission = permissionList.getPermission(6);
            String flagsText6 = "隐私支持情况:" + describeFlags(privacyPermission.flags) + "\n"; 
            String currentState6 = "当前隐私权限设置:" + describeState(privacyPermission.state);
            privacyText.setText("6.隐私权限:\n" + flagsText6 + currentState6);
            
            if ((privacyPermission.flags & 1) != 0) {
            	if (privacyPermission.state == PermissionStatus.ALLOWED) {
            		privacyButton1.setText("禁止隐私权限");
            		privacyButton1.setEnabled(true);
            	} else if (privacyPermission.state == PermissionStatus.FORBIDDEN) {
            		privacyButton1.setText("允许隐私权限");
            		privacyButton1.setEnabled(true);
            	} else {
            		privacyButton1.setText("无法设置");
            		privacyButton1.setEnabled(false);
            	}
            } else {
        		privacyButton1.setText("无法设置");
        		privacyButton1.setEnabled(false);
            }
            if ((privacyPermission.flags & 2) != 0) {
            	privacyButton2.setText("去系统设置>>");
            } else {
        		privacyButton2.setText("无法设置");
        		privacyButton2.setEnabled(false);
            }
        }
    }
    
    /**
     * Lists bit 2 before bit 1, and each entry ends in a '|' separator. For example, bitmask 3
     * gives the settings text and then the direct-change text, each with a trailing bar, while 0
     * gives an empty string. All other bits are ignored.
     */
    private String describeFlags(int bitmask) 
    {
        StringBuilder sb = new StringBuilder();
        
        if ((bitmask & 2) != 0) {
        	sb.append("支持跳转系统设置|");
        }
        
        if ((bitmask & 1) != 0) {
        	sb.append("支持直接修改|");
        }
        
        return sb.toString();
    }
    
    /**
     * Maps ALLOWED, FORBIDDEN and ASKED to labels; any other value, including null, falls through
     * to the unknown label.
     */
    private String describeState(PermissionStatus state)
    {
        return (state == PermissionStatus.ALLOWED ? "已允许获得" : 
        		state == PermissionStatus.FORBIDDEN ? "禁止获取" :
                state == PermissionStatus.ASKED ? "需要用户确认获取" :
                "未知");
    }
    
	@Override
	public void onClick(View v) {
		// A view that matches none of the twelve buttons leaves flag at 0, which matches neither
		// branch below.
		int flag = 0;
		int type = 0;
		
		// The type follows the row number used in updateViews; flag 1 means the direct-toggle
		// button and flag 2 the settings button.
		if (v.equals(rootButton1)) {
			type = 1;
			flag = 1;
		} else if (v.equals(rootButton2)) {
			type = 1;
			flag = 2;
		} else if (v.equals(trustButton1)) {
			type = 2;
			flag = 1;
		} else if (v.equals(trustButton2)) {
			type = 2;
			flag = 2;
		}  else if (v.equals(autostartButton1)) {
			type = 3;
			flag = 1;
		}  else if (v.equals(autostartButton2)) {
			type = 3;
			flag = 2;
		}  else if (v.equals(floatButton1)) {
			type = 4;
			flag = 1;
		}  else if (v.equals(floatButton2)) {
			type = 4;
			flag = 2;
		}  else if (v.equals(notificationButton1)) {
			type = 5;
			flag = 1;
		}  else if (v.equals(notificationButton2)) {
			type = 5;
			flag = 2;
		} else if (v.equals(privacyButton1)) {
			type = 6;
			flag = 1;
		}  else if (v.equals(privacyButton2)) {
			type = 6;
			flag = 2;
		} 
		
		// Covers the unsupported-ROM case; because the table is set only when romManager exists,
		// this check also covers the romManager calls below.
		if (permissionList == null) {
			return;
		}
        // Flags and state are read again from the current table rather than taken from the button
        // label.
        PermissionState permission = permissionList.getPermission(type);
        // Example: root with flags 3 and state ALLOWED, after rootButton1 is pressed, calls
        // handleCallback(1, FORBIDDEN) and then refreshes. A state other than ALLOWED or FORBIDDEN
        // makes no call, but refresh still runs.
        if ((permission.flags & 1) != 0 && flag == 1)
        {
            if (permission.state == PermissionStatus.ALLOWED) {
            	romManager.handleCallback(type, PermissionStatus.FORBIDDEN);
            }
            else if (permission.state == PermissionStatus.FORBIDDEN) {
            	romManager.handleCallback(type, PermissionStatus.ALLOWED);
            }
            refresh();
        }
        else if ((permission.flags & 2) != 0 && flag == 2)
        {
        	// No callback is passed and refresh is not called here; the views are redrawn by
        	// onResume when the activity comes back to the foreground.
        	romManager.handleAction(type, (ActionCallback) null);
			// The toast is shown after handleAction returns, and its message is the permission's
			// own description text.
			if (!TextUtils.isEmpty(permission.description)) {
				// No toast is shown when the description is null or empty.
				Toast.makeText(this, permission.description, Toast.LENGTH_LONG).show();
			}
        }
	}

}
