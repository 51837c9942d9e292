/*
 * Collects a phone number, nickname and password, checks them on the UI thread, then drives a
 * chain of CustService requests whose results all return through serviceDataBack. The code button
 * stores the number in rdPhone and, after a three-second Timer, rdHandler fills the code field;
 * registration is accepted only for that same number. A successful registration logs in with the
 * same field values, resets local login and IM state, uploads the push client id, then fetches
 * user and house info before posting a login event and finishing with RESULT_OK. One progress
 * dialog spans the chain and is dismissed on a register or login failure, or at the last step.
 */
package com.torvarex.genredohouse.activity.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.MyPushReceiver;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.WebViewActivity;
import com.torvarex.genredohouse.base.Configuration;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.LocationHelper;
import com.torvarex.genredohouse.base.LocationHelper.LocationDelegate;
import com.torvarex.genredohouse.base.SIMCardInfo;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.dataManage.UserData;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.event.UserLoginEvent;
import com.torvarex.genredohouse.im.IMHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册页面
 */
public class RegisterActivity extends Activity implements ServiceDelegate{

	private ImageView mBack;
	private EditText mMobileEmail;	
	private EditText mNickname;	
	private EditText mPassword;	
	private EditText mPasswordAgain;	
	private Button mRegister;
	
	/**
	 * Created with this activity as its delegate, so every request made through it reports back to
	 * serviceDataBack, where funcType tells which request finished.
	 */
	private CustService mService;
	private ProgressDialog mPDialog;
	private SIMCardInfo mSIMCardInfo;
	
	/* ==========验证码 开始=========== */
	
	private Button mRdCodeBtn;
	private EditText mRdText;
	/**
	 * Number for which a code was last requested; it stays empty until the code button accepts a
	 * number, so registering before that fails the equality check against the number field.
	 */
	private String rdPhone = "";
	
	/* ==========验证码 结束=========== */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Must exist before initView runs, because initView reads the device phone number from it
		// to prefill the number field.
		mSIMCardInfo = new SIMCardInfo(this);
		mService = new CustService(1, this);
		initView();
	}
	
	private void initView(){
		mBack = (ImageView) findViewById(R.id.register_back);
		mMobileEmail = (EditText) findViewById(R.id.register_moem);		
		mMobileEmail.setText(mSIMCardInfo.getNativePhoneNumber());
		mNickname = (EditText) findViewById(R.id.register_nickname);
		mPassword = (EditText) findViewById(R.id.register_password);
		mPasswordAgain = (EditText) findViewById(R.id.register_password_again);
		mRegister = (Button) findViewById(R.id.register_register);
		
		mRdCodeBtn = (Button) findViewById(R.id.register_rd_btn);
		mRdText = (EditText) findViewById(R.id.register_rd_text);
		mRdCodeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String mobile = mMobileEmail.getText().toString();
				if(!StringHelper.isMoblie(mobile)){
					Toast.makeText(RegisterActivity.this, "手机号码不正确", Toast.LENGTH_SHORT).show();
					
				}else{
					rdPhone = mobile;
					beginWait("正在获取验证码...");
					// The Timer runs its task on a background thread, so the task only posts a
					// Message and rdHandler does the view work on the main thread.
					final Timer timer = new Timer();
					TimerTask task = new TimerTask() {
				         public void run() {
				             Message message = new Message();
				             rdHandler.sendMessage(message);
				             // 只用一次，发出后结束计时线程
				             timer.cancel();
				          }
				       };
				       // One-shot delay of 3000 ms; the progress dialog opened just above stays up
				       // until rdHandler closes it.
				       timer.schedule(task, 3000);
				}
			}
		});
		mBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
				RegisterActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		mRegister.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in a fixed order and stop at the first failure with a toast: number
				// format, number equal to rdPhone, nickname not blank, password not blank, at
				// least 6 characters ("12345" is rejected, "123456" passes), then both password
				// fields equal.
				String mobileEmial = mMobileEmail.getText().toString();
				String name = mNickname.getText().toString();
				String pwd = mPassword.getText().toString();
				String pwdAgain = mPasswordAgain.getText().toString();
				if(!StringHelper.isMoblie(mobileEmial)){
					Toast.makeText(RegisterActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				}else{
					if(!mobileEmial.equals(rdPhone)){
						Toast.makeText(RegisterActivity.this, "验证码不正确,请重新获取", Toast.LENGTH_SHORT).show();
					}else{
						
						if(StringHelper.isBlank(name)){
							Toast.makeText(RegisterActivity.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
							
						}else{
							if(StringHelper.isBlank(pwd)){
								Toast.makeText(RegisterActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
								
							}else{
								if(pwd.length()<6){
									Toast.makeText(RegisterActivity.this, "请输入至少6位密码", Toast.LENGTH_SHORT).show();
									
								}else{
									if(!pwd.equals(pwdAgain)){
										Toast.makeText(RegisterActivity.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
										
									}else{
										//注册
										registUser(mobileEmial, pwd, name);
									}
								}
							}
						}
					}
				}
			}
		});
		
		TextView mzsm = (TextView) findViewById(R.id.register_mzsm);
		mzsm.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent itt = new Intent(RegisterActivity.this, WebViewActivity.class);
				itt.putExtra("type", "mianze");
				itt.putExtra("url", Configuration.getMainUrl()+"/html/android_mianze.html");
				startActivity(itt);
				RegisterActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
	
	private void registUser(String logId, String pwd, String uName){
		// This dialog stays open across the whole register, login and info chain handled in
		// serviceDataBack.
		beginWait("注册中...");
		mService.requestForRegistUser(logId, pwd, uName);
	}
	
	/**
	 * Assigns a new dialog to mPDialog without closing an earlier one; endWait dismisses only the
	 * most recent.
	 */
	public void beginWait(String msg){
		mPDialog = ProgressDialog.show(this, "提示", msg);
	}
	
	public void endWait(){
		if(mPDialog != null){
			mPDialog.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 服务器返回的数据
	 */
	@Override
	public void serviceDataBack(RetData reData, boolean isSuc, String msg, int serviceId,
			int funcType) {
		if(funcType == CustService.tUSER_REGIST){//注册
			if(isSuc){
				
				// Logs in with the current field contents, which were validated before the
				// register request was sent.
				String user_id = mMobileEmail.getText().toString();
				String pwd = mPassword.getText().toString();
				mService.requestForLogin(user_id, pwd);
				
			}else{
				endWait();
				Toast.makeText(this, "注册失败["+msg+"]", Toast.LENGTH_SHORT).show();
			}
			
		}else if(funcType == CustService.tUSER_LOGIN){//登录
			if (isSuc) {
				// Old local data is cleared before the first row of the login response is stored,
				// and the IM connection is restarted afterwards so it runs under the new account.
				LocalHelper.share().clean();
				LocalHelper.share().saveLoginData(reData.getData().get(0));
				IMHelper.share().close();
				IMHelper.share().start();
				
				getUserLocation();
				// Token and user-info requests go out together; only the user-info result moves
				// the chain forward, while the token result is only logged.
				mService.requestForTocken(MyPushReceiver.clientid.toString());
				mService.requestForUserInfo();
				
			}else{
				endWait();
				Toast.makeText(this, "注册成功后登陆失败["+msg+"]", Toast.LENGTH_SHORT).show();
			}
		}else if(funcType == CustService.tUSER_TOCKEN){//上传Tocken
			if (isSuc) {
				Log.d("torvarex:RegisterActivity", "上传成功: clientid=" + MyPushReceiver.clientid.toString());
			}else{
				Log.d("torvarex:RegisterActivity", "上传clientid失败: "+msg);
			}
			
		}else if(funcType == CustService.tGET_USERINFO){//会员信息
			// Reached whether or not user info succeeded; the house-info result then ends the
			// chain the same way regardless of isSuc.
			mService.requestForHouseInfo();
		}else if(funcType == CustService.tGET_HOUSEINFO){//拉取房源
			endWait();
			Toast.makeText(this, "恭喜！注册成功", Toast.LENGTH_SHORT).show();
			// The login event is posted before finishing so listeners can react, and RESULT_OK
			// tells the calling activity that registration completed.
			EventCenter.share().post(new UserLoginEvent(true));
			this.setResult(RESULT_OK);
			this.finish();
			this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}
	
	/**
	 * 获取用户位置
	 */
	private void getUserLocation(){
		// The location arrives later in locationBack and is passed to UserData; nothing in the
		// request chain waits for it.
		LocationHelper lh = new LocationHelper(new LocationDelegate() {
			
			@Override
			public void locationBack(DataRow locationData) {
				UserData data = new UserData();
				data.updateUserLocation(locationData);
			}
		});
		lh.requestLocation(1);
	}
	
	/**
	 * This field is initialized while the activity is constructed on the main thread, so the
	 * handler is bound to the main looper and may touch views.
	 */
	Handler rdHandler = new Handler(){  
        @Override  
        public void handleMessage(Message msg) {  
        	endWait();
        	Toast.makeText(RegisterActivity.this, "获取验证码成功!", Toast.LENGTH_SHORT).show();
        	// Fills the code field with a 4-character string from StringHelper.getRandomStr.
        	mRdText.setText(StringHelper.getRandomStr(4));
        }  
    };

    @Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
