/*
 * Lets the signed-in user send a stay request to another user's house. The target's house is read
 * synchronously through HouseInfoService, and then the user's own profile is requested through
 * CustService. When the profile arrives, the form shows verification state, deposit, daily price,
 * balance and an estimated total. Type, dates and head count are picked through dialogs, and each
 * type or date change recomputes the estimate. The three services carry ids 1 to 3 so
 * serviceDataBack can tell their callbacks apart, and isGuestApply, set from the chosen type,
 * decides price, agreement page and request type.
 */
package com.torvarex.genredohouse.activity.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.BaseActivity;
import com.torvarex.genredohouse.activity.WebViewActivity;
import com.torvarex.genredohouse.base.Configuration;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DateHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.LogHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.component.DateTimePickDelegate;
import com.torvarex.genredohouse.component.DateTimePickDialogUtil;
import com.torvarex.genredohouse.component.SingleChooseDelegate;
import com.torvarex.genredohouse.component.SingleChooseDialogUtil;
import com.torvarex.genredohouse.component.SingleEditDialogDelegate;
import com.torvarex.genredohouse.component.SingleEditDialogUtil;
import com.torvarex.genredohouse.component.WebviewDialogUtil;
import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.HouseInfoService;
import com.torvarex.genredohouse.service.OrderService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 发送申请页面
 */
public class ApplySendActivity extends BaseActivity implements
		View.OnClickListener, ServiceDelegate {

	private static final String TAG = "torvarex:ApplySendActivity";

	/**
	 * Form fields. The two date texts are parsed as yyyy-MM-dd by doCommit and
	 * updateEstimatedPrice.
	 */
	private TextView typeText, startDateText, endDateText, personText,
			priceText, priceBzText, priceBzText0, bzjText, validateText,
			agreeLink;
	private EditText bzText, contactText;
	private Button commitBtn;
	private ImageView backBtn;
	private CheckBox agreeBox;
    private LinearLayout contactLayout;

	/**
	 * Holds the most recently shown picker or agreement dialog so viewDidFinish can dismiss it.
	 * Each new dialog replaces the reference to the previous one.
	 */
	private AlertDialog mDialog;

	/**
	 * Both ids come from the launching Intent. target_id is the user being applied to, and act_id
	 * is passed through unchanged to the apply request.
	 */
	String target_id, act_id;
	CustService custService;
	OrderService orderService;
	HouseInfoService houseService;
	/**
	 * loadData sets houseData before it sends the profile request, and userData is only set when
	 * that profile comes back, so updateApplyInfo can read both.
	 */
	DataRow userData, houseData;
    /**
     * True for guest requests and false for exchange requests. It starts true to go with the first
     * type written into typeText, and chooseType recomputes it on every pick.
     */
    boolean isGuestApply=true;

	@Override
	protected void viewDidLoad(Bundle savedInstanceState) {
		setContentView(R.layout.activity_apply_send);
		target_id = getIntent().getStringExtra("target_id");
		act_id = getIntent().getStringExtra("act_id");

		// The ids 1, 2 and 3 come back as serviceId in serviceDataBack, and only 1 and 2 are
		// handled there.
		custService = new CustService(1, this);
		orderService = new OrderService(2, this);
		houseService = new HouseInfoService(3, this);

		initView();
		loadData();
	}

	private void initView() {
		backBtn = (ImageView) findViewById(R.id.apply_to_guest_back);
		backBtn.setOnClickListener(this);
		commitBtn = (Button) findViewById(R.id.apply_to_guest_send);
		commitBtn.setOnClickListener(this);

		typeText = (TextView) findViewById(R.id.apply_send_choose_type);
		typeText.setOnClickListener(this);

		startDateText = (TextView) findViewById(R.id.apply_send_start_date);
		startDateText.setOnClickListener(this);
		endDateText = (TextView) findViewById(R.id.apply_send_end_date);
		endDateText.setOnClickListener(this);
		personText = (TextView) findViewById(R.id.apply_send_choose_person);
		personText.setOnClickListener(this);

		bzText = (EditText) findViewById(R.id.apply_send_content);
		priceText = (TextView) findViewById(R.id.apply_send_price);
		priceBzText = (TextView) findViewById(R.id.apply_send_price_bz);
		priceBzText0 = (TextView) findViewById(R.id.apply_send_price_bz0);
		validateText = (TextView) findViewById(R.id.apply_send_validate);
		validateText.setOnClickListener(this);
        contactLayout=(LinearLayout)findViewById(R.id.apply_contact_layout);
		bzjText = (TextView) findViewById(R.id.apply_send_bzj);
		contactText = (EditText) findViewById(R.id.apply_fund_contact);
		agreeBox = (CheckBox) findViewById(R.id.apply_send_agree);
		agreeLink = (TextView) findViewById(R.id.apply_send_agree_link);
		agreeLink.setOnClickListener(this);

		typeText.setText(LocalHelper.share().enumData.getData().visit_type_arr[0]);
        isGuestApply=true;
	}

	/**
	 * Reads the target's house first and only then asks for the user's profile. The wait dialog
	 * opened here is closed by the custService callback, or at once when the target has no house.
	 */
	private void loadData() {
		beginWait("正在加载信息...");
		List<DataRow> list = houseService.getHouseByUserId(target_id);
		if(list.size()>0){
			// Only the first house of the target is used for price and deposit.
			houseData = list.get(0);
			custService.requestForUserInfo();
		}else{
			endWait();
			showMsg("获取被申请用户的信息失败，请稍后重试");
		}
	}

	@Override
	public void onClick(View v) {
		// 隐藏键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard on every click so it does not cover the dialogs and pickers that
		// follow.
		imm.hideSoftInputFromWindow(bzText.getWindowToken(), 0);
		// 处理点击事件
		int id = v.getId();
		if (id == R.id.apply_to_guest_back) {
			// 返回
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} else if (id == R.id.apply_to_guest_send) {
			// 提交申请
			doCommit();
		} else if (id == R.id.apply_send_choose_type) {
			// 选择类别
			chooseType();
		} else if (id == R.id.apply_send_start_date) {
			// 选择开始时间
			DateTimePickDialogUtil picker = new DateTimePickDialogUtil(this,
					startDateText.getText().toString(),
					new DateTimePickDelegate() {
						// Redraws the estimate once a start date is picked; the end-date picker
						// below does the same.
						@Override
						public void onChooseDateOption(String option) {
							//设置完成后刷新界面
							updateEstimatedPrice();
						}
					});
			picker.dateTimePicKDialog(startDateText);
			picker.setCancelReturn("","取消");
		} else if (id == R.id.apply_send_end_date) {
			// 选择结束时间
			DateTimePickDialogUtil picker = new DateTimePickDialogUtil(this,
					endDateText.getText().toString(),
					new DateTimePickDelegate() {
						@Override
						public void onChooseDateOption(String option) {
							//设置完成后刷新界面
							updateEstimatedPrice();
						}
					});
			picker.dateTimePicKDialog(endDateText);
			picker.setCancelReturn("","取消");
		} else if (id == R.id.apply_send_choose_person) {
			// 选择人数
			List<String> arr = Arrays
					.asList(LocalHelper.share().enumData.getData().visit_person_arr);
			// The dialog writes the chosen count into personText. No callback is needed because
			// the head count does not affect the price.
			SingleChooseDialogUtil singleDia = new SingleChooseDialogUtil(this,
					personText.getText().toString(), arr, "请选择人数");
			mDialog = singleDia.showDialog(personText);
		} else if (id == R.id.apply_send_validate) {
			// 实名认证
			Intent intent = new Intent();
			intent.setClass(this, RealNameAuthenticationActivity.class);
	        startActivity(intent);
	        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else if (id == R.id.apply_send_agree_link) {
			// 查看条款
			String url;
			// Guest and exchange requests link to different agreement pages.
			if (isGuestApply) {
				url = Configuration.getMainUrl() + "/html/agreement_be_guest.html";
			} else {
				url = Configuration.getMainUrl() + "/html/agreement_exchange.html";
			}
			WebviewDialogUtil dia = new WebviewDialogUtil(this, "查看协议", url);
			mDialog = dia.showDialog();
			mDialog.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * Validates in a fixed order and stops with a message at the first failure. The checks are:
	 * profile and house loaded, required fields filled, departure after arrival, arrival not
	 * before today, real-name verified, enough balance, agreement ticked and, when a deposit is
	 * due, contact info filled.
	 */
	private void doCommit() {
		String typeStr = typeText.getText().toString();
		String  startStr = startDateText.getText().toString();
		String endStr = endDateText.getText().toString();
		String personStr = personText.getText().toString();
		String contactStr=contactText.getText().toString();
		boolean isAgree = agreeBox.isChecked();

		// userData stays null until the profile callback arrives, and houseData stays null when
		// the target has no house.
		if(null==userData||null==houseData){
			showMsg("申请所需内容缺失，请返回，稍后重试");
			return;
		}
		//保证金
		int bzj=houseData.getInt("bzj");
		//基本校验，必填项不能为空
		if(StringHelper.isEmpty(typeStr)
				||StringHelper.isEmpty(startStr)
				||StringHelper.isEmpty(endStr)
				||StringHelper.isEmpty(personStr)){
			showMsg("[申请类别]，[到达，离开日期]，[到访人数]不可留空");
			return;
		}
		
		//计算天数
		int dif=DateHelper.getDateDiff(
				DateHelper.parseString(endStr, "yyyy-MM-dd"),
				DateHelper.parseString(startStr, "yyyy-MM-dd"), true);
		int difStart=DateHelper.getDateDiff(
				DateHelper.parseString(startStr, "yyyy-MM-dd"),
				new Date(), true);
		//时间比较
		if(dif<1){
			showMsg("[离开日期]必须晚于[到达日期]");
			return;
		}
		if(difStart<0){
			showMsg("[开始时间]不可早于今天");
			return;
		}
		int price=houseData.getInt("price");
		// For example, a price of 50 per day over 3 days gives totalPri 150. Exchange requests are
		// priced 0, so they never fail the balance check.
		int totalPri=price*dif;
		//交换类申请预估价格为0
        if (!isGuestApply) {
        	totalPri=0;
        }
        // Verification is checked before balance, so an unverified user never sees the balance
        // dialog.
        if (!"1".equals(userData.getString("validate_user"))) {
			showMsg("请先进行实名认证");
			return;
		}else if (totalPri > userData.getInt("price_hold")) {
			// The request is not sent. The dialog only offers the help page on earning coins.
			new SingleEditDialogUtil(this, "提示",
					"可用串门币不足，点击【确定】查看怎样赚取串门币。", 100,
					new SingleEditDialogDelegate() {

						@Override
						public void onClickBtn(boolean isConfirm,String content) {
							// Only the OK button opens the help page; cancel just closes the dialog.
							if (!isConfirm) return;
							//打开赚取串门币的帮助页面
							Intent itt = new Intent(ApplySendActivity.this,
									WebViewActivity.class);
							itt.putExtra("type", "help");
							itt.putExtra("url", Configuration.getMainUrl()+"/html/cmeq_help_simple.html");
							startActivity(itt);
							overridePendingTransition(R.anim.in_from_right,
									R.anim.out_to_left);
						}
					}).showDialog(false);
			return;
		} 
		//时间都没问题了，该看是否同意条款了
		if (!isAgree) {
			showMsg("同意协议内容才可以进行申请");
			return;
		}
        //现在都满足了，该看联系信息了
        if (bzj>0) {
			if (StringHelper.isEmpty(contactStr)) {
				showMsg("请填写【联系方式】，以便工作人员联系您以保障您的合法权利");
				return;
			}else{
				//看联系方式有无更新
				if(!contactStr.equals(userData.getString("contact_info"))){
					//有更新，则上传信息
					DataRow update=new DataRow();
					update.set("contact_info", contactStr);
					custService.requestForUpdateUserInfo(update);
				}
			}
        }

		beginWait("申请提交中...");
		// 发送申请
		orderService.requestForAddApply(target_id,
                isGuestApply ? "1" : "2",
				startStr, endStr, "0",
				personStr, bzText.getText().toString(),
				totalPri+"", bzj+"", "0",
				isAgree ? "1" : "0",
				act_id, houseData.getString("house_sec"));
		//统计
		LogHelper.share().addInvApply();
	}

	/**
	 * Shows the types with their descriptions. A label containing 交换 switches to an exchange
	 * request and any other label to a guest request; then the estimate is redrawn.
	 */
	private void chooseType() {
		List<String> arr = Arrays
				.asList(LocalHelper.share().enumData.getData().visit_type_arr);
		List<String> descArr = Arrays.asList(LocalHelper.share().enumData.getData().
                visit_type_desc_arr);
		SingleChooseDialogUtil singleDia = new SingleChooseDialogUtil(this,
				typeText.getText().toString(), arr, descArr,
				"请选择类别", new SingleChooseDelegate() {
					@Override
					public void onClickOption(String option) {
						//设置申请类别
						if(option.indexOf("交换")<0){
							//包吃住
                            isGuestApply=true;
						}else{
							//免食宿
                            isGuestApply=false;
						}
						//设置完成后刷新界面
						updateEstimatedPrice();
					}
				});
		mDialog = singleDia.showDialog(typeText);
	}
	
	/**
	 * A guest request shows house price times days: for example, a price of 80 over 2 days shows
	 * 160串. Reversed dates clamp dif to 0, so no negative estimate appears, and an exchange
	 * request always shows 0串.
	 */
	private void updateEstimatedPrice(){
		//申请类别改变后，显示的预估价格也会改变
		if(isGuestApply){
			String start=startDateText.getText().toString();
			String end=endDateText.getText().toString();
			// Without the target's house there is no price yet, so the estimate stays 0.
			if(StringHelper.isEmpty(start)||StringHelper.isEmpty(end)||null==houseData){
				priceText.setText(0+"串");
			}else{
				int dif=DateHelper.getDateDiff(
						DateHelper.parseString(end, "yyyy-MM-dd"),
						DateHelper.parseString(start, "yyyy-MM-dd"), 
						true);
				if(dif<1){
					dif=0;
				}
				int price=houseData.getInt("price");
				priceText.setText(price*dif+"串");
			}
		}else{
			priceText.setText(0+"串");
		}
	}

	/**
	 * Fills the form once the profile arrives. Both userData and houseData must be non-null, and
	 * the call order in loadData ensures that.
	 */
	private void updateApplyInfo() {
		//实名认证
		if("1".equals(userData.getString("validate_user"))){
			validateText.setTextColor(getResources().getColor(R.color.color_main));
			validateText.setText("已实名认证");
			// Once the user is verified, the label no longer opens the verification page.
			validateText.setOnClickListener(null);
		}else{
			validateText.setTextColor(getResources().getColor(R.color.color_dot1));
			validateText.setText("请您点击认证");
		}
		//保证金
		int bzj=houseData.getInt("bzj");
		if(bzj>0){
			bzjText.setText(bzj+"元");
		}else{
			bzjText.setText("不需要保证金");
		}
        // The contact row shows only when a deposit is due. It is prefilled with the stored
        // contact, which doCommit compares against to decide whether to send an update.
        if(bzj>0){
            contactLayout.setVisibility(View.VISIBLE);
        }else{
            contactLayout.setVisibility(View.GONE);
        }
		contactText.setText(userData.getString("contact_info"));
		//串门币
		int price=houseData.getInt("price");
		priceBzText0.setText(price + "串/天");
		priceBzText.setText("可用:"
				+ userData.getInt("price_hold") + "串");
		//预估价格
		updateEstimatedPrice();
	}

	@Override
	protected void viewDidFinish() {
		if (mDialog != null)
			mDialog.dismiss();
	}

	@Override
	protected void handleEvent(BaseEvent event) {
	}

	@Override
	public void serviceDataBack(RetData reData, boolean isSuc, String msg,
			int serviceId, int funcType) {

		// On success the page closes. On failure the server message is shown and house and profile
		// are reloaded, so balance and verification are current.
		if (serviceId == 2) {// orderService
			endWait();
			if (isSuc) {
				this.finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			} else {
				showMsg("申请没有成功！【"+msg+"】");
				loadData();
			}
		}else if(serviceId==1){//custService
			endWait();
			if (funcType == CustService.tGET_USERINFO) {
				userData=LocalHelper.share().userInfoData;
				updateApplyInfo();
			}
		}
	}

	//系统返回键事件
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
