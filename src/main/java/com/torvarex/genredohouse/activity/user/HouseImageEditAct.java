/*
 * Lets the user manage a house's photos in seven sections: cover, living room, bedroom,
 * people-and-life, kitchen-and-toilet, features and surroundings. reloadData fetches the image
 * rows with request "10005", and showHouseImages lays them out as square tiles in rows of four,
 * with an add tile while a section is under its limit. Adding runs as a chain of activity results:
 * the add tile saves the section type through srv, then the chooser opens the camera or gallery,
 * then ImageCropActivity crops, then sendPhotoToServer resizes and uploads, then srv registers the
 * URL, and serviceDataBack reloads. Long-pressing a tile offers replace-cover or delete, and
 * delete reloads too. Any successful edit sets isChanged, which becomes result 1 when the screen
 * closes.
 */
package com.torvarex.genredohouse.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.ImageListAct;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.base.ImageHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.component.ImageCropActivity;
import com.torvarex.genredohouse.network.HttpJsonReq;
import com.torvarex.genredohouse.network.ImageHttpHelper;
import com.torvarex.genredohouse.network.ImageUploadHandler;
import com.torvarex.genredohouse.network.ImageUploadHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.network.RetJsonHandler;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.HouseInfoService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 编辑房间图片信息
 */
public class HouseImageEditAct extends Activity implements ServiceDelegate{
    private static final String TAG = "torvarex:HouseImageEditAct";

    /**
     * Number of tiles per row; it is used both to split the tiles into rows and to divide the
     * screen width into tile size.
     */
    private final static int HOUSE_IMG_ONELINE = 4;//一行显示几个图片

    //弹出对话框后统一用
    private Dialog mDialog;
    /**
     * One inflated view shared by both the add-image chooser and the long-press menu; each caller
     * resets its rows' visibility, text and click listeners before showing it.
     */
    private View mDialogView;
    private TextView mDialogTitle;
    private TextView mTakePhoto;
    private TextView mPhotoBook;
    private LayoutInflater mInflater;
    /** 对话框水平放置线 */
    private View mDialogDivider1;
    
    /** 封面布局和编辑按钮 */
    private LinearLayout mCoverLayout;
    private TextView mCoverText;
    /** 客厅布局和编辑按钮 */
    private LinearLayout mLivingRoomLayout;
    private TextView mLivingRoomText;
    /** 卧室布局和编辑按钮 */
    private LinearLayout mBedRoomLayout;
    private TextView mBedRoomText;
    /** 人文生活布局和编辑按钮 */
    private LinearLayout mPeopleLifeLayout;
    private TextView mPeopleLifeText;
    /** 厨卫布局和编辑按钮 */
    private LinearLayout mKitchenToiletLayout;
    private TextView mKitchenToiletText;
    /** 特色布局和编辑按钮 */
    private LinearLayout mFeaturesLayout;
    private TextView mFeaturesText;
    /** 周边环境布局和编辑按钮 */
    private LinearLayout mEnvironmentLayout;
    private TextView mEnvironmentText;

    /**
     * Holds the dialog from the most recent beginWait call; endWait dismisses only that one.
     */
    private ProgressDialog pd;
    
	/**
	 * Per-section image counts, reset by initLayoutList and recounted in showHouseImages; they
	 * pick row indexes, decide whether an add tile is shown and feed the "n of max" labels.
	 */
	private int mCoverCount = 0;
    private int mLivingRoomImgCount = 0;
    private int mBedRoomImgCount = 0;
    private int mPeopleLifeCount = 0;
    private int mKitchenToiletImgCount = 0;
    private int mFeaturesImgCount = 0;
    private int mEnvironmentImgCount = 0;
    
    /**
     * Each list holds the horizontal rows, of up to four tiles, built for one section before they
     * are attached to that section's container.
     */
    private List<LinearLayout> mCoverLayoutList = new ArrayList<LinearLayout>();
    private List<LinearLayout> mLivingRoomLayoutList = new ArrayList<LinearLayout>();
    private List<LinearLayout> mPeopleLifeLayoutList = new ArrayList<LinearLayout>();
    private List<LinearLayout> mBedRoomLayoutList = new ArrayList<LinearLayout>();
    private List<LinearLayout> mKitchenToiletLayoutList = new ArrayList<LinearLayout>();
    private List<LinearLayout> mFeaturesLayoutList = new ArrayList<LinearLayout>();
    private List<LinearLayout> mEnvironmentLayoutList = new ArrayList<LinearLayout>();
    
    /**
     * Rows from the last successful "10005" response; each is read for img_id, img_url and
     * img_title, the last being the section type code.
     */
    private List<DataRow> dataList = new ArrayList<DataRow>();
    
    /**
     * Set after a successful delete or upload, so the back, done and system-back paths return
     * result 1 instead of 0.
     */
    boolean isChanged = false;
    
    /**
     * Service created with id 1, which is the id serviceDataBack checks; it also stores the last
     * chosen section type across activity results.
     */
    HouseInfoService srv = new HouseInfoService(1,this);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_img_edit);
        
        mInflater = LayoutInflater.from(this);
        // Inflated without a parent so it can later be set as the content of whichever dialog
        // window is shown.
        mDialogView = mInflater.inflate(
                R.layout.publish_dynamic_dialog, null);
        mDialogTitle = (TextView) mDialogView.findViewById(R.id.dynamic_dialog_title);
        mTakePhoto = (TextView) mDialogView.findViewById(R.id.dynamic_take_photo);
        mPhotoBook = (TextView) mDialogView.findViewById(R.id.dynamic_photo_book);
        mDialogDivider1 = mDialogView.findViewById(R.id.dynamic_dialog_divider1);
        
        mCoverLayout = (LinearLayout)findViewById(R.id.house_img_edit_cover);
        mCoverText = (TextView)findViewById(R.id.house_img_edit_cover_num);
        
        mLivingRoomLayout = (LinearLayout)findViewById(R.id.house_img_edit_livingroom);
        mLivingRoomText = (TextView)findViewById(R.id.house_img_edit_livingroom_num);
        
        mBedRoomLayout = (LinearLayout)findViewById(R.id.house_img_edit_bedroom);
        mBedRoomText = (TextView)findViewById(R.id.house_img_edit_bedroom_num);
        
        mPeopleLifeLayout = (LinearLayout)findViewById(R.id.house_img_edit_people_life);
        mPeopleLifeText = (TextView)findViewById(R.id.house_img_edit_people_life_num);
        
        mKitchenToiletLayout = (LinearLayout)findViewById(R.id.house_img_edit_kitchen_toilet);
        mKitchenToiletText = (TextView)findViewById(R.id.house_img_edit_kitchen_toilet_num);
        
        mFeaturesLayout = (LinearLayout)findViewById(R.id.house_img_edit_features);
        mFeaturesText = (TextView)findViewById(R.id.house_img_edit_features_num);
        
        mEnvironmentLayout = (LinearLayout)findViewById(R.id.house_img_edit_environment);
        mEnvironmentText = (TextView)findViewById(R.id.house_img_edit_environment_num);
        
        // Labels start at 0 of the maximum, 1 for the cover and 6 for every other section, the
        // same limits showHouseImages uses to decide on add tiles.
        mCoverText.setText(String.format(getResources().getString(R.string.img_num), 0, 1));
        mLivingRoomText.setText(String.format(getResources().getString(R.string.img_num), 0, 6));
        mBedRoomText.setText(String.format(getResources().getString(R.string.img_num), 0, 6));
        mPeopleLifeText.setText(String.format(getResources().getString(R.string.img_num), 0, 6));
        mKitchenToiletText.setText(String.format(getResources().getString(R.string.img_num), 0, 6));
        mFeaturesText.setText(String.format(getResources().getString(R.string.img_num), 0, 6));
        mEnvironmentText.setText(String.format(getResources().getString(R.string.img_num), 0, 6));
        
        
        Button backBtn = (Button) findViewById(R.id.back_btn);
        // The back and done buttons behave the same: they report whether anything was edited, then
        // close with a slide-out animation.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	//如果进行了编辑操作，传1刷新数据
                setResult(isChanged?1:0);
                finish();
                // Called right after finish so the closing uses the left-to-right slide instead of
                // the default transition.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                
            }
        });
        
        Button doneBtn = (Button) findViewById(R.id.done_btn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	//如果进行了编辑操作，传1刷新数据
               setResult(isChanged?1:0);
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        
        
        /*将图片信息显示在布局上*/
        reloadData();
        
    }
    
    /** 根据房间编号重新加载数据 */
    public void reloadData() {
    	// A house_id is required for the request; without one the screen shows a hint and closes,
    	// and the return keeps the request from being sent.
    	if (LocalHelper.share().userHouseData == null || StringHelper.isBlank(LocalHelper.share().userHouseData.getString("house_id"))) {
    		Toast.makeText(this, "请先编辑房屋信息", Toast.LENGTH_SHORT).show();
    		finish();
    		return;
    	}
    	
    	// Every path out of the request callback calls endWait first, so this progress dialog is
    	// closed on both success and failure.
    	beginWait("图片加载中...");
    	
    	DataRow param = new DataRow();
    	param.set("house_id",LocalHelper.share().userHouseData.getString("house_id"));

    	// Request "10005" with the house_id; on success the whole image list is replaced and the
    	// grid is rebuilt from it.
    	HttpJsonReq.doRequest("10005",param,new RetJsonHandler(){
			@Override
			public void doFail(int flag,String msg) {
				endWait();
				Log.e(TAG, "加载图片失败 "+flag+":"+msg);
				Toast.makeText(HouseImageEditAct.this, "加载图片失败["+flag+":"+msg+"]",Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void doDataBack(RetData data) {
				endWait();
				 if(data.isSuccess()) {
					 	// Clearing first means a reload after an add or delete shows the server's
					 	// current list instead of appending to the old one.
					 	dataList.clear();
					 	dataList.addAll(data.getData());

					 	showHouseImages();
                 } else {
                		// On a server-side error the old dataList and the tiles already on screen
                		// are left as they were.
                		Log.e(TAG, "加载图片失败 "+data.getErrInfo());
                	    Toast.makeText(HouseImageEditAct.this, "加载图片失败["+data.getErrInfo()+"]",Toast.LENGTH_SHORT).show();
                 }
				
			}
		});
    	
    }
    
    /** 新建一个ImageView */
    private ImageView newImageView(final String type,final DataRow data,int width,int height) {
    	// Builds one square tile for an existing image; the type and img_id are captured for the
    	// long-press menu and the URL for the tap handler.
    	final String img_id = data.getString("img_id");
    	final String img_url = data.getString("img_url");
    	ImageView img = new ImageView(this);
        // Width and height are the same value from showHouseImages, which makes the tile square;
        // CENTER_CROP fills it without distortion.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(width,
                height);
        layout.setMargins(5, 5, 5, 5);
        img.setLayoutParams(layout);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);

        ImageHttpHelper.getInstance().setNetImg(img_url,img, .4f);
        img.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				showSetOrDelImg(type,img_id);
				// Consumed, so the tap handler does not also open the image viewer.
				return true;
			}
		});
        // A tap opens the full image through ImageOnClick, while the long press above opens the
        // edit menu.
        img.setOnClickListener(new ImageOnClick(img_url));
        return img;
    }

    /** 新建一个用于添加的按钮 */
    private ImageView newAddImageView(String type,int width,int height) {
    	// Builds the placeholder tile that starts the add flow for one section.
    	ImageView img = new ImageView(this);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(width,
                height);
        layout.setMargins(5, 5, 5, 5);
        img.setLayoutParams(layout);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setImageResource(R.drawable.body_image);
        // The section type is stored as the view's tag, and the click listener reads it back from
        // the clicked view.
        img.setTag(type);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View img) {
                String type = (String) img.getTag();
                // The type is saved through srv because the camera, gallery and crop results come
                // back through onActivityResult, which has no other record of which section was
                // tapped; it is read back there and in onUploadSuccess.
                srv.saveToFile(CustService.kLAST_CHOOSED_IMG_TYPE, type);
                showAddHouseImg();
            }
        });
        return img;
    }

    /** 长按图片，显示修改封面或者删除按钮 */
    private void showSetOrDelImg(final String type,final String img_id) {
    	/*封面的长按菜单中没有删除项*/
        mDialogTitle.setText(getResources().getString(R.string.operator));
        // Cover tiles get only a "modify cover" row, which reuses mPhotoBook. Every other type
        // gets only a delete row, which reuses mTakePhoto. The divider is hidden in both cases
        // because only one row shows.
        if("0".equals(type)) {
        	mTakePhoto.setVisibility(View.GONE);
        	mDialogDivider1.setVisibility(View.GONE);
        	mPhotoBook.setVisibility(View.VISIBLE);
        	
        	mPhotoBook.setText(getResources().getString(R.string.modify_cover));
        	mPhotoBook.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View arg0) {
        			// Replacing the cover reuses the add flow with type "0", so the new image is
        			// uploaded and registered as a cover.
        			String type = "0";
        			srv.saveToFile(CustService.kLAST_CHOOSED_IMG_TYPE, type);
        			dissDialog();
        			showAddHouseImg();
        		}
        	});
        	
        } else {
        	mTakePhoto.setVisibility(View.VISIBLE);
        	mDialogDivider1.setVisibility(View.GONE);
        	mPhotoBook.setVisibility(View.GONE);
        	
        	mTakePhoto.setText(getResources().getString(R.string.del_img));
        	mTakePhoto.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View arg0) {
        			// A second confirmation dialog is shown before anything is deleted on the
        			// server.
        			AlertDialog.Builder build = new AlertDialog.Builder(HouseImageEditAct.this).setTitle(getResources().getString(R.string.confirm_del_img))
                    .setPositiveButton(getResources().getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0,
                                        int arg1) {
                                    // Closes the long-press menu held in mDialog before the delete
                                    // request starts.
                                    dissDialog();
                                    /*执行删除图片动作*/
                                    delHouseImg(img_id);
                                }
                            }).setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0,
                                        int arg1) {
                                    dissDialog();
                                }
                            });
        			build.show();
        		}
        	});
        }
        
        
        // A new dialog is built every time and shown before its window content is set, because the
        // window is only available to fill once the dialog has been shown.
        mDialog = new AlertDialog.Builder(this).create();
        mDialog.show();
        // A view can have only one parent, so the shared view is detached from the window of any
        // earlier dialog before it is placed in this one.
        if (mDialogView.getParent() != null) {
            ((ViewGroup) mDialogView.getParent()).removeAllViews();
        }
        mDialog.getWindow().setContentView(mDialogView);
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open chooser or progress dialog so it does not outlive the activity.
        dissDialog();
        endWait();
    }
    
    //把图片显示到界面上
    private void showHouseImages() {

    	// Counters and row lists are reset so each rebuild starts from an empty grid.
    	initLayoutList();
    	DataRow data;
    	String type;
    	int size = dataList.size();
    	// Tile side in pixels: for example, a screen width of 1080 gives (1080-80)/4 = 250, so
    	// each tile is 250×250.
    	int width = (DeviceHelper.ScreenWidth-80)/HOUSE_IMG_ONELINE;
    	for(int i=0;i<size;i++) {
    		data = dataList.get(i);
    		type = data.getString("img_title");
    		// Each branch handles one type code. A row whose img_title matches none of the codes
    		// is neither shown nor counted.
    		if("0".equals(type)) {//封面类
    			// The post-increment opens a new row at counts 0, 4, 8 and so on. For the fifth
    			// cover-type image the count is 4, so a row is added, the count becomes 5 and
    			// (5-1)/4 = 1 selects that second row.
    			if((mCoverCount++)%HOUSE_IMG_ONELINE == 0) {
                    LinearLayout l = new LinearLayout(this);
                    l.setOrientation(LinearLayout.HORIZONTAL);
                    mCoverLayoutList.add(l);
                }
    			mCoverLayoutList.get((mCoverCount-1) / HOUSE_IMG_ONELINE)
                .addView(newImageView("0",data,width,width));
    		} else if("1".equals(type)) {//客厅类图片
                if (mLivingRoomImgCount++ % HOUSE_IMG_ONELINE == 0) {
                    LinearLayout l = new LinearLayout(this);
                    l.setOrientation(LinearLayout.HORIZONTAL);
                    mLivingRoomLayoutList.add(l);
                }
                mLivingRoomLayoutList.get((mLivingRoomImgCount-1) / HOUSE_IMG_ONELINE)
                        .addView(newImageView("1",data,width,width));
            } else if("2".equals(type)) {//卧室类图片
                if (mBedRoomImgCount++ % HOUSE_IMG_ONELINE == 0) {
                    LinearLayout l = new LinearLayout(this);
                    l.setOrientation(LinearLayout.HORIZONTAL);
                    mBedRoomLayoutList.add(l);
                }
                mBedRoomLayoutList.get((mBedRoomImgCount-1) / HOUSE_IMG_ONELINE)
                        .addView(newImageView("2",data,width,width));
            } else if("3".equals(type)) {//人文生活类图片
                if (mPeopleLifeCount++ % HOUSE_IMG_ONELINE == 0) {
                    LinearLayout l = new LinearLayout(this);
                    l.setOrientation(LinearLayout.HORIZONTAL);
                    mPeopleLifeLayoutList.add(l);
                }
                mPeopleLifeLayoutList.get((mPeopleLifeCount-1) / HOUSE_IMG_ONELINE)
                        .addView(newImageView("3",data,width,width));
            } else if("4".equals(type)) {//厨卫类图片
                if (mKitchenToiletImgCount++ % HOUSE_IMG_ONELINE == 0) {
                    LinearLayout l = new LinearLayout(this);
                    l.setOrientation(LinearLayout.HORIZONTAL);
                    mKitchenToiletLayoutList.add(l);
                }
                mKitchenToiletLayoutList.get((mKitchenToiletImgCount-1) / HOUSE_IMG_ONELINE)
                        .addView(newImageView("4",data,width,width));
            } else if("6".equals(type)) {//周边环境类图片
                if (mEnvironmentImgCount++ % HOUSE_IMG_ONELINE == 0) {
                    LinearLayout l = new LinearLayout(this);
                    l.setOrientation(LinearLayout.HORIZONTAL);
                    mEnvironmentLayoutList.add(l);
                }
                mEnvironmentLayoutList.get((mEnvironmentImgCount-1) / HOUSE_IMG_ONELINE)
                        .addView(newImageView("6",data,width,width));
            } else if("5".equals(type)) {//特色类图片
                if (mFeaturesImgCount++ % HOUSE_IMG_ONELINE == 0) {
                    LinearLayout l = new LinearLayout(this);
                    l.setOrientation(LinearLayout.HORIZONTAL);
                    mFeaturesLayoutList.add(l);
                }
                mFeaturesLayoutList.get((mFeaturesImgCount-1) / HOUSE_IMG_ONELINE)
                        .addView(newImageView("5",data,width,width));
            }
            
    	}
    	
        // The add tile goes in the slot right after the last image, at row count/4. The cover
        // limit of 1 means it appears only when there is no cover.
        if(mCoverCount<1) {
        	if(mCoverCount%HOUSE_IMG_ONELINE == 0) {
                LinearLayout l = new LinearLayout(this);
                l.setOrientation(LinearLayout.HORIZONTAL);
                mCoverLayoutList.add(l);
            }
        	mCoverLayoutList.get((mCoverCount) / HOUSE_IMG_ONELINE)
            .addView(newAddImageView("0",width,width));
        }
        // Sections with fewer than 6 images get an add tile. With 4 images, 4%4 == 0 opens a
        // second row and 4/4 = 1 places the tile in it; with 6 images no add tile appears.
        if(mLivingRoomImgCount<6) {
        	if(mLivingRoomImgCount%HOUSE_IMG_ONELINE == 0) {
                LinearLayout l = new LinearLayout(this);
                l.setOrientation(LinearLayout.HORIZONTAL);
                mLivingRoomLayoutList.add(l);
            }
        	mLivingRoomLayoutList.get((mLivingRoomImgCount) / HOUSE_IMG_ONELINE)
            .addView(newAddImageView("1",width,width));
        }
        if(mBedRoomImgCount<6) {
            if(mBedRoomImgCount%HOUSE_IMG_ONELINE == 0) {
                LinearLayout l = new LinearLayout(this);
                l.setOrientation(LinearLayout.HORIZONTAL);
                mBedRoomLayoutList.add(l);
            }
            mBedRoomLayoutList.get((mBedRoomImgCount) / HOUSE_IMG_ONELINE)
            .addView(newAddImageView("2",width,width));
        }
        if(mPeopleLifeCount<6) {
        	if(mPeopleLifeCount%HOUSE_IMG_ONELINE == 0) {
                LinearLayout l = new LinearLayout(this);
                l.setOrientation(LinearLayout.HORIZONTAL);
                mPeopleLifeLayoutList.add(l);
        	}
        	mPeopleLifeLayoutList.get((mPeopleLifeCount) / HOUSE_IMG_ONELINE)
            .addView(newAddImageView("3",width,width));
        }
        if(mKitchenToiletImgCount<6) {
        	if(mKitchenToiletImgCount%HOUSE_IMG_ONELINE == 0) {
                LinearLayout l = new LinearLayout(this);
                l.setOrientation(LinearLayout.HORIZONTAL);
                mKitchenToiletLayoutList.add(l);
            }
        	mKitchenToiletLayoutList.get((mKitchenToiletImgCount) / HOUSE_IMG_ONELINE)
            .addView(newAddImageView("4",width,width));
        }
        if(mEnvironmentImgCount<6) {
            if(mEnvironmentImgCount%HOUSE_IMG_ONELINE == 0) {
                LinearLayout l = new LinearLayout(this);
                l.setOrientation(LinearLayout.HORIZONTAL);
                mEnvironmentLayoutList.add(l);
            }
            mEnvironmentLayoutList.get((mEnvironmentImgCount) / HOUSE_IMG_ONELINE)
            .addView(newAddImageView("6",width,width));
        }
        if(mFeaturesImgCount<6) {
        	if(mFeaturesImgCount%HOUSE_IMG_ONELINE == 0) {
                LinearLayout l = new LinearLayout(this);
                l.setOrientation(LinearLayout.HORIZONTAL);
                mFeaturesLayoutList.add(l);
            }
        	mFeaturesLayoutList.get((mFeaturesImgCount) / HOUSE_IMG_ONELINE)
            .addView(newAddImageView("5",width,width));
        }
    	
    	// The section containers are cleared before the rows are attached, so rows from an earlier
    	// rebuild are not left on screen.
    	removeAllViews();//先移除所有内容
    	
    	// Rows are attached in list order, so the tiles keep the server's order within each
    	// section.
    	size = mCoverLayoutList.size();
    	for(int i=0;i<size;i++) {
    		mCoverLayout.addView(mCoverLayoutList.get(i));
    	}
    	size = mLivingRoomLayoutList.size();
    	for(int i=0;i<size;i++) {
    		mLivingRoomLayout.addView(mLivingRoomLayoutList.get(i));
    	}
    	size = mBedRoomLayoutList.size();
    	for(int i=0;i<size;i++) {
    		mBedRoomLayout.addView(mBedRoomLayoutList.get(i));
    	}
    	size = mPeopleLifeLayoutList.size();
    	for(int i=0;i<size;i++) {
    		mPeopleLifeLayout.addView(mPeopleLifeLayoutList.get(i));
    	}
    	size = mKitchenToiletLayoutList.size();
    	for(int i=0;i<size;i++) {
    		mKitchenToiletLayout.addView(mKitchenToiletLayoutList.get(i));
    	}
    	size = mEnvironmentLayoutList.size();
    	for(int i=0;i<size;i++) {
    		mEnvironmentLayout.addView(mEnvironmentLayoutList.get(i));
    	}
    	size = mFeaturesLayoutList.size();
    	for(int i=0;i<size;i++) {
    		mFeaturesLayout.addView(mFeaturesLayoutList.get(i));
    	}
    	
        
        /*更新数量显示*/
        mCoverText.setText(String.format(getResources().getString(R.string.img_num), mCoverCount, 1));
        // Each label shows the count just computed out of the same maximum used for the add-tile
        // check.
        mLivingRoomText.setText(String.format(getResources().getString(R.string.img_num), mLivingRoomImgCount, 6));
        mBedRoomText.setText(String.format(getResources().getString(R.string.img_num), mBedRoomImgCount, 6));
        mPeopleLifeText.setText(String.format(getResources().getString(R.string.img_num), mPeopleLifeCount, 6));
        mKitchenToiletText.setText(String.format(getResources().getString(R.string.img_num), mKitchenToiletImgCount, 6));
        mEnvironmentText.setText(String.format(getResources().getString(R.string.img_num), mEnvironmentImgCount, 6));
        mFeaturesText.setText(String.format(getResources().getString(R.string.img_num), mFeaturesImgCount, 6));
        
    	
    }
    
    //初始化LayoutList的各种数量
    private void initLayoutList(){
    	// Resets the counters and row lists; the section containers themselves are cleared
    	// separately by removeAllViews.
    	mCoverCount = 0;
        mLivingRoomImgCount = 0;
        mBedRoomImgCount = 0;
        mPeopleLifeCount = 0;
        mKitchenToiletImgCount = 0;
        mEnvironmentImgCount = 0;
        mFeaturesImgCount = 0;
        
        mCoverLayoutList.clear();
        mLivingRoomLayoutList.clear();
        mBedRoomLayoutList.clear();
        mPeopleLifeLayoutList.clear();
        mKitchenToiletLayoutList.clear();
        mEnvironmentLayoutList.clear();
        mFeaturesLayoutList.clear();
    }
    
    /**移除所有布局中的内部ImageView*/
    private void removeAllViews() {
    	// Detaches the rows currently shown in the seven section containers; the row lists built
    	// for the next layout are not touched.
    	mCoverLayout.removeAllViews();
    	mLivingRoomLayout.removeAllViews();
    	mBedRoomLayout.removeAllViews();
    	mPeopleLifeLayout.removeAllViews();
    	mKitchenToiletLayout.removeAllViews();
    	mEnvironmentLayout.removeAllViews();
    	mFeaturesLayout.removeAllViews();
    }
    
    public void showAddHouseImg() {
    	// All three chooser rows are made visible again because the long-press menu may have
    	// hidden some of them on the shared view.
    	mTakePhoto.setVisibility(View.VISIBLE);
        mDialogDivider1.setVisibility(View.VISIBLE);
        mPhotoBook.setVisibility(View.VISIBLE);
        
        mDialogTitle.setText(getResources().getString(R.string.choose_img));
        mTakePhoto.setText(getResources().getString(R.string.take_photo));
        mPhotoBook.setText(getResources().getString(R.string.photo_book));
        mTakePhoto.setOnClickListener(new View.OnClickListener() // 跳转到拍照界面
                {
                    @Override
                    public void onClick(View arg0) {
                        // The camera writes to house_temp.jpg in external storage; case 2 of
                        // onActivityResult reads that same path.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File(Environment
                                        .getExternalStorageDirectory(), "house_temp.jpg")));

                        intent.putExtra("orientation", 0);

                        // Request code 2 sends the camera result to the camera branch of
                        // onActivityResult.
                        startActivityForResult(intent,2);
                    }
                });
        mPhotoBook.setOnClickListener(new View.OnClickListener() // 跳转到相册
                {
                    @Override
                    public void onClick(View arg0) {
                        // Picks an image from the media store; the chosen URI comes back in the
                        // result intent under request code 1.
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        intent.setDataAndType(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                "image/*");
                        startActivityForResult(intent, 1);
                    }
                });
        // Shown in the same way as the long-press menu: build, show, detach the shared view from
        // any old parent, then set it as content.
        mDialog = new AlertDialog.Builder(this).create();
        mDialog.show();

        if (mDialogView.getParent() != null) {
            ((ViewGroup) mDialogView.getParent()).removeAllViews();
        }
        mDialog.getWindow().setContentView(mDialogView);
    	
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Closes any chooser that is still open when the user returns from the camera, gallery or
        // cropper.
        dissDialog();
    }
    
    private void dissDialog() {
        // mDialog stays null until a chooser or menu has been shown once.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    //对选择相册或者拍照的返回值处理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 is the gallery, 2 is the camera, and 999 is the cropper launched by
        // startPhotoZoom.
        switch (requestCode) {
        case 1:// 读取相册缩放图片
            // Only a non-null result intent is handled; the picked URI is passed on to the
            // cropper.
            if (data != null) {
                String mImgType = srv.getFromFile(CustService.kLAST_CHOOSED_IMG_TYPE);
                //如果选择的是封面类图片，就是16*9
                if("0".equals(mImgType)) {
                	startPhotoZoom(data.getData(),true);
                } else {
                	startPhotoZoom(data.getData(),false);
                }
                
            }
            break;
        case 2:// 照相获取图片
            // The camera saves to the EXTRA_OUTPUT file, so this branch checks the result code and
            // then reads the file at that path, not the intent data.
            if (resultCode != RESULT_CANCELED) {
                File temp = new File(Environment.getExternalStorageDirectory()
                        + "/house_temp.jpg");
                if (temp != null && temp.exists()) {
                	String mImgType = srv.getFromFile(CustService.kLAST_CHOOSED_IMG_TYPE);
                    //如果选择的是封面类图片，就是16*9
                    if("0".equals(mImgType)) {
                        startPhotoZoom(Uri.fromFile(temp),true);
                    } else {
                        startPhotoZoom(Uri.fromFile(temp),false);
                    }
                    
                }
            }
            break;
        case 3:// 裁剪完成后上传
            if (data != null) {
                sendPhotoToServer(data);
            }
            break;
            
        // The cropper's result returns here because startPhotoZoom launches it with request code
        // 999.
        case 999:// 裁剪完成后上传
            if (data != null) {
                sendPhotoToServer(data);
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void startPhotoZoom(Uri uri,boolean isCover) {
    	// Passes the source URI and the aspect values to ImageCropActivity as extras.
    	Intent itt = new Intent(this,ImageCropActivity.class);
    	itt.putExtra("uri", uri);
    	//isCover = true时按16:9裁剪
    	if(isCover){
    		itt.putExtra("as_X", 16);
    		itt.putExtra("as_Y", 9);
    	} else {
    		// Types other than the cover pass 999 for both aspect values.
    		itt.putExtra("as_X", 999);
    		itt.putExtra("as_Y", 999);
    	}
    	// Request code 999 brings the cropped result back to the upload branch of
    	// onActivityResult.
    	startActivityForResult(itt,999);
        
    }
    
    @SuppressWarnings("deprecation")
	private void sendPhotoToServer(Intent picdata) {
        // The cropped file's path is read from the "path" extra of the crop result.
        Bundle extras = picdata.getExtras();
        if (extras != null) {
        	String imgPath = extras.getString("path");
        	
            try {
            	// If the file cannot be decoded, photo is null and the getWidth call throws; that
            	// exception is caught below and shown as an upload failure.
            	Bitmap photo = BitmapFactory.decodeFile(imgPath);
            	
            	//压缩照片
            	int width = photo.getWidth();
            	int height = photo.getHeight();
            	// Images wider than 720 px are scaled to 720 px wide, keeping the aspect ratio,
            	// and get a lower JPEG quality. For example, 1440×1080 becomes 720×540
            	// (1080*720/1440) at quality 35. Narrower images keep their size at quality 50.
            	// Integer division drops any fraction.
            	int maxwidth = 720;
            	
            	int quality = 50;
            	if(width > maxwidth) {
            		height = (height*maxwidth)/width;
            		width = maxwidth;
            		quality = 35;
            	}
            	
            	photo = ImageHelper.zoomImage(photo, width, height);
            	
            	//删除原文件
            	File imgFile = new File(imgPath);
    			imgFile.deleteOnExit();
            	
            	
            	// This progress dialog is closed by UploadHandlerOSS on both success and failure.
            	beginWait("图片上传中...");
            	ImageUploadHelper upload = new ImageUploadHelper(new UploadHandlerOSS());
            	
            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    // The resized bitmap is encoded to JPEG in memory and the bytes are handed to the
			    // upload helper.
			    photo.compress(Bitmap.CompressFormat.JPEG, quality, baos);  
			    byte[] bs = baos.toByteArray();
			    upload.uploadData(null, bs);
			    
			    // Once its bytes are in bs, the bitmap is no longer needed, so its pixel memory is
			    // released.
			    photo.recycle();
                
            } catch (Exception e) {
            	// Any failure while decoding, resizing or starting the upload ends here with a
            	// retry hint.
            	Log.e("上传照片",e.getMessage());
                Toast.makeText(this, "[上传失败]请重新上传", Toast.LENGTH_SHORT).show();
            }
        }
    }
    

	public void beginWait(String msg) {
		// Shows a progress dialog that cannot be dismissed by the user, using the given message.
		pd = ProgressDialog.show(this, "提示", msg);
	}

	public void endWait() {
		// endWait can run from onDestroy before any beginWait call, so pd may still be null.
		if (pd != null)
			pd.dismiss();
	}
    
    //删除图片
    private void delHouseImg(final String img_id) {
    	// Deletes one image by id with request "11013", sending the logged-in user's user_id and
    	// sec along with it.
    	beginWait("正在删除图片...");
    	
    	DataRow param = new DataRow();
    	param.set("user_id",LocalHelper.share().user.getData().user_id);
    	param.set("sec",LocalHelper.share().user.getData().sec);
    	param.set("img_id", img_id);

    	HttpJsonReq.doRequest("11013",param,new RetJsonHandler(){
			@Override
			public void doFail(int flag,String msg) {
				endWait();
				Toast.makeText(HouseImageEditAct.this, "删除图片失败["+flag+":"+msg+"]",Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void doDataBack(RetData data) {
				endWait();
				 if(data.isSuccess()) {
					 // After a successful delete the edit is recorded and the grid is reloaded
					 // from the server, which also restores the section's add tile.
					 isChanged = true;
					 reloadData();
                 } else {
                	 Toast.makeText(HouseImageEditAct.this, "删除图片失败["+data.getErrInfo()+"]",Toast.LENGTH_SHORT).show();
                 }
				
			}
		});
    	
    }
    
    class ImageOnClick implements View.OnClickListener {
        /**
         * Holds the image URL captured when the tile was built.
         */
        String url = "";

        public ImageOnClick(String u) {
            url = u;
        }

        @Override
        public void onClick(View arg0) {
            // Taps on tiles without a URL do nothing.
            if(StringHelper.isEmpty(url)) {
            	return;
            }
            // Opens ImageListAct with the tapped image's URL.
            Intent intent = new Intent();
            intent.setClass(HouseImageEditAct.this, ImageListAct.class);
            intent.putExtra("img_url", url);
            startActivity(intent);
        }
    }

    @Override
	public void serviceDataBack(RetData data, boolean suc, String flag,
			int serId, int funcType) {
		// Only results from srv (id 1) for the add-image call are handled; they trigger a reload
		// so the newly registered image shows up.
		if(serId==1) {
			if(funcType == HouseInfoService.tADD_HOUSE_IMG) {//上传图片
				reloadData();
			}
		}
		
	}
    
    //图片上传结果处理
    private class UploadHandlerOSS extends ImageUploadHandler {

		@Override
		public void onUploadSuccess(String job_id,String url) {
			
			// Once the file is stored, the edit is recorded and its URL is registered with the
			// house under the section type saved earlier. The reply arrives in serviceDataBack.
			isChanged = true;
			
			endWait();
		 	String mImgType = srv.getFromFile(CustService.kLAST_CHOOSED_IMG_TYPE);
		 	srv.requestForAddHouseImg(url, "", mImgType);
			
		}

		/**
		 * Progress updates are ignored; the progress dialog stays until success or failure.
		 */
		@Override
		public void onUploadProgress(String job_id,int byteCount, int totalSize) {
			
		}

		@Override
		public void onUploadFailure(String job_id,int err_code, String err_info) {
			// On failure the server's error text is shown and the progress dialog is closed; no
			// image is registered.
			Toast.makeText(HouseImageEditAct.this, "[上传失败]:"+err_info,Toast.LENGTH_SHORT).show();
			endWait();
		}
    }

    /**
     * Sets the result before super.onBackPressed, which finishes the activity, so the caller gets
     * 1 when images were edited.
     */
    @Override
	public void onBackPressed() {
		//如果进行了编辑操作，传1刷新数据
		setResult(isChanged?1:0);
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
    
}
