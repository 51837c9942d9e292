/*
 * Signs a user in with an account id and password or through QQ, then runs a chain of server
 * requests before opening the main screen. Both paths end in a CustService login request, and its
 * answer arrives in serviceDataBack. On success that method stores the login row, restarts IM,
 * uploads the push client id and asks for user info. The user-info reply sends the house-info and
 * concern-list requests, and the house-info reply opens MainContentActivity. The QQ path first
 * runs the login listener and then the user-info listener, which fill the qq fields that doQQLogin
 * forwards, while one progress dialog held in pd stays up across the chain.
 */
package com.torvarex.genredohouse.activity.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.MyPushReceiver;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.LocationHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.dataManage.UserData;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.event.UserLoginEvent;
import com.torvarex.genredohouse.im.IMHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements ServiceDelegate{
    private ImageView mBack;
    private TextView mRegister;
    private Button mLogin;
    private EditText mLoginIdText, mLoginPwdText;
    /**
     * Created with this activity as its delegate, so every request reply comes back through
     * serviceDataBack.
     */
    CustService service;
    private ProgressDialog pd;
    Tencent mTencent;//qq登录对象
    /**
     * Set when a QQ login answer starts being processed; while it is true, further onComplete
     * calls on the login listener are ignored, and each error, cancel or finished user-info step
     * clears it.
     */
    boolean isQQLogining=false;//判断是否正在登录
    UserInfo qqUserInfo = null;//qq用户信息
    /**
     * These four start empty and are filled by the two QQ listeners; doQQLogin sends nothing until
     * the open id and nickname are non-empty.
     */
    String qqOpenId = "";
    String qqNickName = "";
    String qqFace = "";
    String qqSex = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        service = new CustService(1, this);

        mLoginIdText = (EditText) findViewById(R.id.login_name);
        mLoginPwdText = (EditText) findViewById(R.id.login_password);

        mBack = (ImageView) findViewById(R.id.login_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                LoginActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        mRegister = (TextView) findViewById(R.id.login_register);
        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(LoginActivity.this.mLoginPwdText.getWindowToken(), 0);
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // Started with request code 1; a RESULT_OK coming back from the register screen
                // makes onActivityResult jump straight to the main screen.
                LoginActivity.this.startActivityForResult(intent, 1);
                LoginActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        mLogin = (Button) findViewById(R.id.login_login);
        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so leading or trailing spaces are never sent to the
                // server.
                String loginId = mLoginIdText.getText().toString().trim();
                String pwd = mLoginPwdText.getText().toString().trim();
                doLogin(loginId, pwd);
            }
        });

        //qq登录
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",getApplicationContext());
        ImageView qqBtn = (ImageView) findViewById(R.id.login_qq_btn);
        qqBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scope string lists the QQ permissions asked for; the outcome reaches
                // qqLoginListener directly or through onActivityResult.
                mTencent.login(LoginActivity.this, "get_user_info,get_simple_userinfo,get_user_profile", qqLoginListener);
            }
        });

    }

    /**
     * 登录程序
     */
    public void doLogin(String userId, String pwd) {
        // A blank id or password only shows a toast, and no request is sent and no dialog is
        // shown.
        if (!StringHelper.isEmpty(userId) && !StringHelper.isEmpty(pwd)) {
            //隐藏键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(LoginActivity.this.mLoginPwdText.getWindowToken(), 0);
            // This dialog stays open across the whole login chain and closes only on a failed
            // login or when the house-info reply arrives.
            beginWait("登录中...");
            service.requestForLogin(userId, pwd);
        } else {
            Toast.makeText(this, "用户名和密码不可留空", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * qq登录结束后转登录入口
     */
    public void doQQLogin() {
        if (!StringHelper.isEmpty(qqOpenId) && !StringHelper.isEmpty(qqNickName)) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(LoginActivity.this.mLoginPwdText.getWindowToken(), 0);
            beginWait("登录中...");
            // Sends the QQ open id, the fixed value "1" and the profile fields; the reply comes
            // back with funcType tUSER_LOGIN_OPEN and follows the same path as a password login.
            service.requestForLoginOpen(qqOpenId, "1",qqNickName,qqFace,qqSex);
        } else {
            Toast.makeText(this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
            // Also closes the dialog that the QQ login listener opened.
            endWait();
        }
    }

    //qq登录回调监听
    private IUiListener qqLoginListener = new IUiListener() {
        @Override
        public void onError(UiError error) {
            isQQLogining = false;
            Toast.makeText(LoginActivity.this, "登陆没有成功["+error.errorDetail+"]",
                    Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onComplete(Object value) {
            if (value != null) {
                Log.i("QQ登录", "QQ登录返回：" + value.toString());
                // Keeps a second completion from starting another user-info request while one QQ
                // login is still being handled.
                if(!isQQLogining){
                    isQQLogining=true;
                    // Only a JSONObject payload is read, and any other type is dropped.
                    if(value.getClass()== JSONObject.class){
                        JSONObject json=(JSONObject) value;
                        try {
                            int ret = json.getInt("ret");
                            // A ret of 0 marks a successful QQ login, and any other value ends
                            // handling without a message.
                            if(ret==0){
                                qqOpenId = json.getString("openid");
                                String accessToken = json.getString("access_token");
                                String expires = json.getString("expires_in");
                                // Set before getQQToken is read, so the token handed to UserInfo
                                // carries this open id and access token.
                                mTencent.setOpenId(qqOpenId);
                                mTencent.setAccessToken(accessToken, expires);
                                qqUserInfo = new UserInfo(LoginActivity.this, mTencent.getQQToken());
                                qqUserInfo.getUserInfo(qqUserInfoListener);
                                // Replaced later by the dialog doQQLogin opens, because beginWait
                                // first dismisses the current one.
                                beginWait("登录中....");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }

        @Override
        public void onCancel() {
            isQQLogining=false;
            Toast.makeText(LoginActivity.this, "您取消了登陆",
                    Toast.LENGTH_SHORT).show();
        }

    };
    //--qq用户信息监听
    private IUiListener qqUserInfoListener=new IUiListener() {
        @Override
        public void onError(UiError error) {
            isQQLogining=false;
            endWait();
            Toast.makeText(LoginActivity.this, "登陆没有成功["+error.errorDetail+"]",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Object response) {

            if (response != null) {
                Log.i("QQ登录", "QQ用户信息返回：" + response.toString());
                try {
                    JSONObject jo = (JSONObject) response;
                    // The value is unused, but getInt throws if "ret" is missing, and the catch
                    // then skips the profile fields and doQQLogin.
                    jo.getInt("ret");
                    qqNickName=jo.getString("nickname");
                    qqFace=jo.getString("figureurl_qq_2");
                    qqSex=jo.getString("gender");
                    // Hands off to the same login request path as the password form, and the flag
                    // is cleared only after this call returns.
                    doQQLogin();

                    isQQLogining=false;
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onCancel() {
            isQQLogining=false;
            endWait();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before the QQ case, so any request that returns RESULT_OK, such as the register
        // screen, opens the main screen with jumpToUserInfoAct set and closes this one.
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(LoginActivity.this, MainContentActivity.class);
            intent.putExtra("jumpToUserInfoAct", true);
            startActivity(intent);
            LoginActivity.this.finish();
            LoginActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        else if (requestCode == 10100 && resultCode == 10101) {
            // For request 10100 with result 10101, the data goes to Tencent so that
            // qqLoginListener receives the outcome.
            Tencent.handleResultData(data,qqLoginListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void serviceDataBack(RetData reData, boolean isSuc, String msg, int serviceId, int funcType) {
        if(funcType == CustService.tUSER_LOGIN || funcType == CustService.tUSER_LOGIN_OPEN){
            if(isSuc){

                // Old cached data is cleared before the first returned row is saved as the new
                // login.
                LocalHelper.share().clean();
                LocalHelper.share().saveLoginData(reData.getData().get(0));

                // Closing before starting reconnects IM under the account just stored.
                IMHelper.share().close();
                IMHelper.share().start();

                getUserLocation();

                // The push client id upload and the user-info request run independently, and only
                // the user-info reply moves the chain forward.
                service.requestForTocken(MyPushReceiver.clientid.toString());
                //-- 获取用户信息，返回后关闭登录窗口
                service.requestForUserInfo();
            }
            else{
                endWait();
                Toast.makeText(this, "登录没有成功[" + msg + "]", Toast.LENGTH_SHORT)
                        .show();
            }
        }
        else if(funcType == CustService.tUSER_TOCKEN){
            if(isSuc){
                Log.d("torvarex:LoginActivity", "上传成功: clientid=" + MyPushReceiver.clientid.toString());
            }
            else{
                Log.d("torvarex:LoginActivity", "上传clientid失败: " + msg);
            }
        }
        else if(funcType == CustService.tGET_HOUSEINFO){
            // The last step of the chain, reached after the user-info reply has requested house
            // info.
            endWait();
            Toast.makeText(this, "登陆成功", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, MainContentActivity.class);
            DataRow userInfoData = LocalHelper.share().userInfoData;
            
            // Any empty field among nick_name, face_url, sex and user_state makes the main screen
            // open the user-info page; for example, a row with nick_name filled but face_url empty
            // sets the flag.
            if (StringHelper.isEmpty(userInfoData.getString("nick_name"))
            		|| StringHelper.isEmpty(userInfoData.getString("face_url"))
					|| StringHelper.isEmpty(userInfoData.getString("sex"))
					|| StringHelper.isEmpty(userInfoData.getString("user_state"))) {
            	intent.putExtra("jumpToUserInfoAct", true);
			}
            startActivity(intent);
            LoginActivity.this.finish();
            LoginActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            // Posted after this screen finishes, so other listeners learn that a login happened.
            EventCenter.share().post(new UserLoginEvent(true));
        }
        else if(funcType == CustService.tGET_USERINFO){
            // Both requests go out together, and only the house-info reply is handled to close
            // this screen.
            service.requestForHouseInfo();
            service.requestForGetConcernList();
        }
    }

    private void getUserLocation(){
        LocationHelper mLocationHelper = new LocationHelper(new LocationHelper.LocationDelegate() {
            @Override
            public void locationBack(DataRow locationData) {
                UserData data = new UserData();
                // Each location result is passed to a new UserData, which updates the user's
                // stored location.
                data.updateUserLocation(locationData);
            }
        });
        mLocationHelper.requestLocation(1);
    }
    /**
     * 等待窗口操作
     * @param msg
     */
    public void beginWait(String msg) {
        // Dismisses any dialog already shown, so repeated calls such as the two on the QQ path
        // leave only one on screen.
        endWait();
        pd = ProgressDialog.show(this, "提示", msg);
    }

    public void endWait() {
        if (pd != null) {
            pd.dismiss();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        LoginActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
    @Override
    protected void onDestroy() {
        // Logs the QQ session out when the screen is destroyed, whether or not a QQ login took
        // place.
        if(mTencent!=null)
        {
            mTencent.logout(this);
        }
        super.onDestroy();
    }

}
