/*
 * Lets a signed-in user change the password: the form checks three fields locally, then sends the
 * old and new passwords through CustService. The reply in serviceDataBack closes the progress
 * dialog and either leaves the screen or shows the server message.
 */
package com.torvarex.genredohouse.activity.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;

/**
 * Acts as its own click listener for both buttons and as the delegate that receives service
 * replies.
 */
public class ModifyPwdActivity extends Activity implements View.OnClickListener, ServiceDelegate{

    private ImageView backBtn;

    private Button mBtn;

    private EditText oldPwdText,newPwdText,confPwdText;

    CustService service;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_pwd);

        service = new CustService(1, this);

        backBtn = (ImageView) findViewById(R.id.modify_pwd_back);
        backBtn.setOnClickListener(this);

        mBtn = (Button) findViewById(R.id.modify_pwd_btn);
        mBtn.setOnClickListener(this);

        oldPwdText = (EditText) findViewById(R.id.modify_pwd_old);
        newPwdText = (EditText) findViewById(R.id.modify_pwd_new);
        confPwdText = (EditText) findViewById(R.id.modify_pwd_confirm);

    }

    @Override
    public void onClick(View v) {
        // Both buttons share this handler and are told apart by view id.
        int vid = v.getId();
        if (vid == R.id.modify_pwd_back) {
            finish();
            ModifyPwdActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        else if (vid == R.id.modify_pwd_btn) {
            // Unlike the login form, these values are taken untrimmed.
            String oldpwd = oldPwdText.getText().toString();
            String newpwd = newPwdText.getText().toString();
            String confpwd = confPwdText.getText().toString();

            if (!StringHelper.isEmpty(oldpwd) && !StringHelper.isEmpty(newpwd) && !StringHelper.isEmpty(confpwd)) {
                // A confirmation that doesn't match stops before any request is sent, and only the
                // server checks the old password.
                if (!newpwd.equals(confpwd)) {
                    Toast.makeText(this, "两次填写的密码不一致", Toast.LENGTH_SHORT).show();
                }
                else {
                    beginWait("正在修改密码...");
                    service.requestForUpdateUserPWD(oldpwd, newpwd);
                }

            }
            else {
                Toast.makeText(this, "信息不可留空", Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public void serviceDataBack(RetData reData, boolean isSuc, String msg,
                                int serviceId, int funcType) {
        // The dialog is closed for every reply before its type is looked at.
        endWait();
        if ((funcType == CustService.tUSER_PWD_UPDATE)) {
            if (isSuc) {
                Toast.makeText(this, "修改密码成功,请记住新密码", Toast.LENGTH_SHORT).show();
                // Success leaves the screen, while a failure keeps the form filled so the user can
                // try again.
                finish();
                ModifyPwdActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
            else {
                Toast.makeText(this, "修改密码失败[" + msg + "]", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 等待窗口操作
     * @param msg
     */
    public void beginWait(String msg) {
        pd = ProgressDialog.show(this, "提示", msg);
    }

    public void endWait() {
        if (pd != null) {
            pd.dismiss();
        }
    }
}
