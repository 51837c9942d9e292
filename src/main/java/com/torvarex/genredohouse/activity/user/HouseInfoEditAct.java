/*
 * Shows an editing screen for one house's details, prefilled from a HashMap passed in the
 * launching Intent under "data". Choice fields open single- or multi-choice dialogs built from
 * enum arrays in LocalHelper. The city comes from CityChooseAct, and the address head with lat/lng
 * comes from LocationPickActivity or from an automatic LocationHelper lookup. doSave checks the
 * bzj field and posts every field; checkImageList then asks for the house's images, and saveDone
 * closes the screen, opening HouseImageEditAct when the list comes back empty. lat and lng are
 * shared state, set by showInfo, locationBack and onActivityResult and read by doSave.
 */
package com.torvarex.genredohouse.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.LocationHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.component.LocationPickActivity;
import com.torvarex.genredohouse.component.MutiChooseDialogUtil;
import com.torvarex.genredohouse.component.SingleChooseDelegate;
import com.torvarex.genredohouse.component.SingleChooseDialogUtil;
import com.torvarex.genredohouse.network.HttpJsonReq;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.network.RetJsonHandler;
import com.torvarex.genredohouse.view.CityChooseAct;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the click listener for all choice fields and LocationDelegate, so the lookup started
 * in relocation reports back through locationBack.
 */
public class HouseInfoEditAct extends Activity implements View.OnClickListener, LocationHelper.LocationDelegate {
	private final static String TAG = "torvarex:HouseInfoEditAct";
	/**
	 * Starts as a copy of the incoming row; after a successful save its house_id is replaced by
	 * the server's, so checkImageList queries the saved house.
	 */
	public DataRow dataIn = new DataRow();
	/**
	 * Holds only the newest progress dialog; endWait dismisses whichever one beginWait last
	 * created.
	 */
	private ProgressDialog pd;
	public TextView styleText;
	public TextView makeupText;
	public TextView keyText;
	public TextView livingRoomText;
	public TextView livingCountText;
	public TextView equipmentText, cityText;
	public EditText areaText, addrHeadText, addrText, descText, bzjText;
	public TextView bzjBtn;

	/**
	 * The newest choice dialog, dismissed in onDestroy so it does not outlive the activity's
	 * window.
	 */
	private AlertDialog mDialog;
	/**
	 * Kept as text; from the map picker the doubles become strings, e.g. 31.2 gives "31.2", and a
	 * missing extra gives "0.0".
	 */
	private String lat, lng;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_house_edit);
		// ADJUST_RESIZE shrinks the layout so fields stay above the keyboard; STATE_HIDDEN keeps
		// the keyboard closed on entry even though addrText takes focus below.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The extra must be a HashMap<String, Object> or the cast below throws; with no extra,
		// dataIn stays empty and the screen edits a house with no house_id.
		Serializable tempIn = getIntent().getSerializableExtra("data");
		if(tempIn != null){
			dataIn.putAll((HashMap<String, Object>) tempIn);
		}
		
		ImageView backBtn = (ImageView) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HouseInfoEditAct.this.finish();
				// Same exit slide as onBackPressed and the plain save path, so every way back
				// looks alike.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		Button saveBtn = (Button) findViewById(R.id.save_btn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doSave();
			}
		});
		styleText = (TextView) findViewById(R.id.style);
		styleText.setOnClickListener(this);
		makeupText = (TextView) findViewById(R.id.make_up_style);
		makeupText.setOnClickListener(this);
		keyText = (TextView) findViewById(R.id.keyword);
		keyText.setOnClickListener(this);
		livingRoomText = (TextView) findViewById(R.id.living_room);
		livingRoomText.setOnClickListener(this);
		livingCountText = (TextView) findViewById(R.id.living_count);
		livingCountText.setOnClickListener(this);
		equipmentText = (TextView) findViewById(R.id.equip);
		equipmentText.setOnClickListener(this);
		cityText = (TextView) findViewById(R.id.city);
		cityText.setOnClickListener(this);
		areaText = (EditText) findViewById(R.id.area_text);
		addrText = (EditText) findViewById(R.id.addr_text);
		addrHeadText = (EditText) findViewById(R.id.addr_text_head);
		descText = (EditText) findViewById(R.id.other_desc);
		bzjText = (EditText) findViewById(R.id.bzj_text);
		bzjBtn = (TextView) findViewById(R.id.bzj_btn);
		bzjBtn.setOnClickListener(this);
		
		addrText.requestFocus();
		LinearLayout btn_loc = (LinearLayout) findViewById(R.id.btn_loc);
		btn_loc.setOnClickListener(this);
		
		// Must run after all view lookups, since it writes into every field and may start
		// relocation.
		showInfo();
	}

	@Override
	public void onClick(View view) {
		// Closes the keyboard before any dialog or child screen opens; addrText's token is the
		// window shared by all fields.
		InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE); 
	    imm.hideSoftInputFromWindow(addrText.getWindowToken(),0); 
		
		switch (view.getId()) {
		case R.id.city:
			chooseCity();
			break;
		case R.id.btn_loc:
			chooseFromMap();
			break;
		case R.id.bzj_btn:
			chooseBzj();
			break;
		case R.id.style:
			chooseStyle();
			break;
		case R.id.make_up_style:
			chooseMakeup();
			break;
		case R.id.keyword:
			chooseKeyword();
			break;
		case R.id.living_room:
			chooseRoom();
			break;
		case R.id.living_count:
			chooseCount();
			break;
		case R.id.equip:
			chooseEquip();
			break;
		default:
			break;
		}
	}
	
	private void chooseFromMap() {
		Intent itt = new Intent();
		itt.setClass(this, LocationPickActivity.class);
		// Request code 2000 is matched in onActivityResult, which takes this result only when
		// resultCode is 1.
		startActivityForResult(itt, 2000);
	}

	private void chooseStyle() {
		List<String> arr = Arrays.asList(LocalHelper.share().enumData.getData().house_style_arr);
		// The current text is passed as the preselected option and styleText is handed to
		// showDialog; the other single-choice fields follow the same pattern.
		SingleChooseDialogUtil singleDia = new SingleChooseDialogUtil(this, styleText.getText().toString(), arr, "请选择房屋风格");
		mDialog = singleDia.showDialog(styleText);
	}

	private void chooseMakeup() {
		List<String> arr = Arrays.asList(LocalHelper.share().enumData.getData().house_makeup_arr);
		SingleChooseDialogUtil singleDia = new SingleChooseDialogUtil(this, makeupText.getText().toString(), arr, "请选择装修风格");
		mDialog = singleDia.showDialog(makeupText);
	}

	private void chooseKeyword() {
		List<String> arr = Arrays.asList(LocalHelper.share().enumData.getData().house_keyword_arr);
		// The comma-separated text in keyText is split back into the already chosen items, e.g.
		// "a,b" preselects a and b.
		List<String> choosedArr = Arrays.asList(StringHelper.split(keyText.getText().toString(), ","));
		MutiChooseDialogUtil dia = new MutiChooseDialogUtil(this, choosedArr, arr, "请选择名俗/环境", 5);
		mDialog = dia.showDialog(keyText);
	}

	private void chooseRoom() {
		List<String> arr = Arrays.asList(LocalHelper.share().enumData.getData().living_room_arr);
		SingleChooseDialogUtil singleDia = new SingleChooseDialogUtil(this, livingRoomText.getText().toString(), arr, "请选择卧室数");
		mDialog = singleDia.showDialog(livingRoomText);
	}

	private void chooseCount() {
		List<String> arr = Arrays.asList(LocalHelper.share().enumData.getData().living_count_arr);
		SingleChooseDialogUtil singleDia = new SingleChooseDialogUtil(this, livingCountText.getText().toString(), arr, "请选择可住人数");
		mDialog = singleDia.showDialog(livingCountText);
	}

	private void chooseEquip() {
		List<String> arr = Arrays.asList(LocalHelper.share().enumData.getData().equipment_arr);
		List<String> choosedArr = Arrays.asList(StringHelper.split(equipmentText.getText().toString(), ","));
		MutiChooseDialogUtil dia = new MutiChooseDialogUtil(this, choosedArr, arr, "请选择设施配套", 30);
		mDialog = dia.showDialog(equipmentText);
	}
	
	private void chooseBzj() {
		// Every fixed option lies within the 0 to 10000 range doSave enforces, but bzjText is
		// still editable, so doSave checks typed values too.
		String[] bzjList = {"0","300","500","800","1000","1500","2000","3000","5000","10000"};
		List<String> arr = Arrays.asList(bzjList);
		// showDialog gets null, so the chosen option reaches bzjText only through this delegate.
		mDialog = new SingleChooseDialogUtil(this, bzjText.getText().toString(), arr, "请选择...", new SingleChooseDelegate() {
			@Override
			public void onClickOption(String option) {
				bzjText.setText(option);
			}
		}).showDialog(null);
	}

	private void chooseCity() {
		Intent itt = new Intent(this, CityChooseAct.class);
		// Request code 5; onActivityResult accepts any returned Intent for it, whatever the
		// resultCode.
		startActivityForResult(itt, 5);
	}
	
	private void relocation() {
		// The progress dialog stays up until locationBack calls endWait.
		beginWait("定位中...");
		LocationHelper loc = new LocationHelper(this);
		loc.requestLocation();
	}

	@Override
	public void locationBack(DataRow locationData) {
		String city = locationData.getString("user_info_locate_city");
		String area = locationData.getString("user_info_locate_district");
		String addr = locationData.getString("user_info_locate_addr");
		cityText.setText(city);
		areaText.setText(area);
		addrHeadText.setText(addr);
		this.lat = locationData.getString("user_info_locate_latitude");
		this.lng = locationData.getString("user_info_locate_longitude");
		endWait();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// City picks need only a non-null Intent; map picks need resultCode 1 and supply area,
		// street and coordinates as well.
		if (requestCode == 5 && data != null) {
			cityText.setText(data.getStringExtra("city"));
		} else if (requestCode == 2000 && resultCode == 1) {
			cityText.setText(data.getStringExtra("city"));
			areaText.setText(data.getStringExtra("area"));
			addrHeadText.setText(data.getStringExtra("street"));
			this.lat=data.getDoubleExtra("lat", 0)+"";
			this.lng=data.getDoubleExtra("lng", 0)+"";
		}
	}

	public void showInfo() {
		styleText.setText(dataIn.getString("house_style"));
		keyText.setText(dataIn.getString("house_keyword"));
		livingRoomText.setText(dataIn.getString("living_room"));
		livingCountText.setText(dataIn.getString("living_count"));
		equipmentText.setText(dataIn.getString("equipment"));
		cityText.setText(dataIn.getString("city"));
		areaText.setText(dataIn.getString("area"));
		// doSave writes location as head, then "|", then detail; this reads the two parts back in
		// that order, and a value with no detail fills only the head.
		String[] addr = StringHelper.split(dataIn.getString("location"), "|");
		if (addr.length> 0) {
			addrHeadText.setText(addr[0]);
		}
		if (addr.length>1) {
			addrText.setText(addr[1]);
		}
		descText.setText(dataIn.getString("other_desc"));
		makeupText.setText(dataIn.getString("house_makeup"));
		lat = dataIn.getString("latitude");
		lng = dataIn.getString("longitude");
		
		//自动定位。 如果城市，区县或地址信息为空，定位
		if (StringHelper.isEmpty(dataIn.getString("city"))
				|| StringHelper.isEmpty(dataIn.getString("area"))
				|| addr.length<1) {
			relocation();
		}
		
		//保证金
		bzjText.setText(dataIn.getString("bzj"));
	}

	public void doSave() {
		// user_id and sec come from the logged-in user and go with every save.
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);

		params.set("house_id", dataIn.getString("house_id"));
		params.set("house_style", styleText.getText().toString());
		params.set("house_makeup", makeupText.getText().toString());
		params.set("house_keyword", keyText.getText().toString());
		params.set("living_room", livingRoomText.getText().toString());
		params.set("living_count", livingCountText.getText().toString());
		params.set("equipment", equipmentText.getText().toString());
		params.set("city", cityText.getText().toString());
		params.set("area", areaText.getText().toString());
		String tempXq = addrText.getText().toString();
		// The bar is added only when a detail exists, so head "Main Rd 5" with an empty detail
		// saves as "Main Rd 5", not "Main Rd 5|".
		if (StringHelper.isNotEmpty(tempXq)) {
			tempXq = "|" + tempXq;
		}
		params.set("location", addrHeadText.getText().toString() + tempXq);
		params.set("other_desc", descText.getText().toString());

		// If no lookup or map pick happened, these are still the values showInfo read from dataIn.
		params.set("latitude", lat);
		params.set("longitude", lng);
		
		//保证金
		String bzj = bzjText.getText().toString();
		// Validation runs before any request, so each early return leaves the screen open with no
		// progress dialog shown.
		if (StringHelper.isEmpty(bzj)) {
			Toast.makeText(this, "保证金额不可为空!", Toast.LENGTH_SHORT).show();
			return;
		} else {
			try {
				// parseInt rejects "300.5", letters and values past int range such as
				// "99999999999", all landing in the catch; "20000" parses but fails the range
				// check.
				int bzjInt = Integer.parseInt(bzj);
				if (bzjInt < 0 || bzjInt > 10000) {
					Toast.makeText(this, "保证金额[0~10000]", Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				Toast.makeText(this, "保证金额格式不正确!", Toast.LENGTH_SHORT).show();
				return;
			}
			
			params.set("bzj", bzj);
		}

		// Both callbacks call endWait first, so the dialog closes on success and on failure.
		beginWait("保存中...");
		HttpJsonReq.doRequest("11008", params, new RetJsonHandler() {

			@Override
			public void doFail(int flag, String msg) {
				endWait();
				Toast.makeText(HouseInfoEditAct.this, "保存没有成功[" + flag + "]，请检查网络", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void doDataBack(RetData data) {
				endWait();
				if (data.isSuccess()) {
					// The reply is the saved house (with the house_id a first save makes), which
					// the image check and HouseImageEditAct need.
					if (data.getData().size() > 0) {
						LocalHelper.share().userHouseData = data.getData().get(0);
						dataIn.set("house_id", data.getData().get(0).getString("house_id"));
					}
					// Runs even when the reply holds no rows; then dataIn keeps the house_id it
					// came with.
					checkImageList();
				} else {
					
					Toast.makeText(HouseInfoEditAct.this, "保存没有成功[" + data.getErrInfo() + "]", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	// 房屋还没有图片时，保存后进入图片编辑页
	private void checkImageList() {
		DataRow param = new DataRow();
		param.set("house_id", dataIn.getString("house_id"));
		// Fetches the house's image list by house_id; only a successful, empty or null list sends
		// the user to HouseImageEditAct, while network or server errors just close the screen.
		HttpJsonReq.doRequest("10005", param, new RetJsonHandler() {

			@Override
			public void doFail(int flag, String msg) {
				saveDone(false);
			}

			@Override
			public void doDataBack(RetData data) {
				if (data.isSuccess()) {
					List<DataRow> list = data.getData();
					if (list != null && list.size() > 0) {
						saveDone(false);
					} else {
						saveDone(true);
					}
				} else {
					saveDone(false);
					Log.e(TAG, "加载图片失败 " + data.getErrInfo());
				}
			}
		});
	}
	
	/**
	 * Both branches set result 1 before finish so the caller can tell a save happened; the image
	 * branch starts HouseImageEditAct first and slides forward instead of back.
	 */
	private void saveDone(boolean openImageEdit){
		Toast.makeText(this, "保存成功!", Toast.LENGTH_SHORT).show();
		if(openImageEdit){
			Intent itt = new Intent(this, HouseImageEditAct.class);
			startActivity(itt);
			setResult(1);// 设置返回数据
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			setResult(1);// 设置返回数据
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		
	}

	public void hideKeyboard() {
	}

	public void beginWait(String msg) {
		// Each call creates a new dialog and replaces pd, so a second call without endWait leaves
		// the first one showing.
		pd = ProgressDialog.show(this, "提示", msg);
	}

	public void endWait() {
		// Guards the case where endWait runs before any beginWait.
		if (pd != null) {
			pd.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Matches the exit slide used by the back button and the save path.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

}
