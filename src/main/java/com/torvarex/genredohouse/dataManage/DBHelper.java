/*
 * Defines the app's local SQLite schema through Android's SQLiteOpenHelper. The framework calls
 * onCreate when the database file does not exist yet, and onUpgrade when the file's stored version
 * is lower than DB_VERSION. onCreate builds eleven tables: an image cache keyed by an
 * autoincrement _id, and ten tables keyed by TEXT ids with almost every column typed TEXT.
 * onUpgrade drops nine of those tables and recreates them with the same statements, so their rows
 * are gone after any upgrade. Neither method opens the database; both work on the SQLiteDatabase
 * the helper passes in.
 */
package com.torvarex.genredohouse.dataManage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The schema exists only as SQL strings, so renaming a column here means renaming it in every
 * query that uses it. A change to a table's columns has to be made in both onCreate and onUpgrade,
 * or new installs and upgraded installs end up with different schemas.
 */
public class DBHelper extends SQLiteOpenHelper {
	
    /**
     * Compared with the version stored in the database file. Raising it makes the next
     * getReadableDatabase or getWritableDatabase call run onUpgrade on existing installs, while a
     * file already at 19 gets neither onCreate nor onUpgrade. Setting it below a stored value
     * sends the helper to onDowngrade, which by default throws in SQLiteOpenHelper.
     */
    private static final int DB_VERSION = 19;
    /**
     * File name inside the app's private databases directory. Changing it makes the helper create
     * a new, empty database through onCreate and leaves the old file on disk untouched.
     */
    private static final String DB_NAME = "torvarex_house.db";
    
    /**
     * Only records the name, the version and a null CursorFactory, which selects the default
     * cursor type. No file is opened until a caller first asks for a readable or writable
     * database, and that call is where onCreate or onUpgrade runs.
     */
    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    // 创建数据库及初始化表 *****
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// 图片缓冲
    	db.execSQL("CREATE TABLE IF NOT EXISTS image("
    			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
    			+"url TEXT, "
    			+"img BLOB, "
    			+"date TEXT"+")" );
    	
    	//通讯录
    	db.execSQL("CREATE TABLE IF NOT EXISTS user_contact"
    			+"("+"f_id TEXT PRIMARY KEY, "
    			   +"friend_id TEXT, "
    			   +"friend_name TEXT, "
    			   +"friend_face TEXT, "
    			   +"group_name TEXT, "
    			   +"bz TEXT , "
    			   +"owner_id TEXT"
    			   +")");
    	
    	// 用户动态(私信)
    	db.execSQL("CREATE TABLE IF NOT EXISTS user_dynamic"
    			+"("+"sub_id TEXT PRIMARY KEY, "
    			   +"user_id TEXT, "
    			   +"nick_name TEXT, "
    			   +"user_face TEXT, "
    			   +"sex TEXT, "
    			   +"type TEXT , "
    			   +"content TEXT, "
    			   +"img TEXT, "
    			   +"img_list TEXT, "
    			   +"longitude TEXT , "
    			   +"latitude TEXT, "
    			   +"city TEXT, "
    			   +"from_place TEXT, "
    			   +"to_place TEXT, "
    			   +"comm_num TEXT , "
    			   +"create_date TEXT, "
    			   +"last_modify_date TEXT, "
    			   +"remove TEXT"
    			   +")");
    	
       	// 需求
    	db.execSQL("CREATE TABLE IF NOT EXISTS user_req"
    			+"("+"sub_id TEXT PRIMARY KEY, "
    			   +"user_id TEXT, "
    			   +"nick_name TEXT, "
    			   +"user_face TEXT, "
    			   +"sex TEXT, "
    			   +"type TEXT , "
    			   +"content TEXT, "
    			   +"img TEXT, "
    			   +"img_list TEXT, "
    			   +"longitude TEXT , "
    			   +"latitude TEXT, "
    			   +"city TEXT, "
    			   +"from_place TEXT, "
    			   +"to_place TEXT, "
    			   +"comm_num TEXT , "
    			   +"create_date TEXT, "
    			   +"last_modify_date TEXT, "
    			   +"remove TEXT"
    			   +")");
    	
		// 参观去玩/串门订单
    	db.execSQL("CREATE TABLE IF NOT EXISTS user_ticket"
    			+"("+"t_id TEXT PRIMARY KEY, "
    			   +"user_id TEXT, "
    			   +"user_name TEXT, "
    			   +"user_sex TEXT, "
    			   +"user_face TEXT, "
    			   +"user_birth TEXT, "
    			   +"target_id TEXT, "
    			   +"target_name TEXT, "
    			   +"target_sex TEXT, "
    			   +"target_face TEXT, "
    			   +"target_birth TEXT, "
    			   +"house_img TEXT, "
    			   +"house_id TEXT,"
    			   +"date_desc TEXT, "
    			   +"person_count TEXT, "
    			   +"person TEXT , "
    			   +"period TEXT, "
    			   +"bz TEXT, "
    			   +"user_coordinate TEXT , "
    			   +"take_pic TEXT, "
    			   +"status TEXT, "
    			   +"target_flag TEXT , "
    			   +"user_comm TEXT, "
    			   +"target_comm TEXT, "
    			   +"last_modify_date TEXT, "
    			   +"create_date TEXT"
    			   +")");
    	
    	// 房屋基本信息
    	db.execSQL("CREATE TABLE IF NOT EXISTS house_base_info"
    			+"("+"house_id TEXT PRIMARY KEY, "
    			+"user_id TEXT, "
    			+"user_name TEXT, "
    			+"user_sex TEXT, "
    			+"user_birth TEXT, "
    			+"owner_state TEXT, "
    			+"family_state TEXT, "
    			+"family_keyword TEXT, "
    			+"house_img TEXT, "
    			+"house_style TEXT, "
    			+"house_keyword TEXT, "
    			+"house_makeup TEXT, "
    			+"invite_keyword TEXT, "
    			+"living_room TEXT, "
    			+"living_count TEXT, "
    			+"province TEXT, "
    			+"city TEXT, "
    			+"area TEXT, "
    			+"location TEXT, "
    			+"concern TEXT, "
    			+"zan TEXT, "
    			+"grade TEXT, "
    			+"comm TEXT, "
    			+"face TEXT, "
    			+"wish TEXT, "
    			+"last_modify_date TEXT, "
    			+"order_ind INTEGER, "
    			+"create_date TEXT, "
    			+"validate_user TEXT, "
    			+"longitude TEXT, "
    			+"latitude TEXT, "
    			+"addr_want TEXT , "
    			+"can_show TEXT, "
    			+"price TEXT ,"
    			+"bzj TEXT, "
    			+"house_sec TEXT"
    			+")");
    	
    	// 窜门邀请信息
    	db.execSQL("CREATE TABLE IF NOT EXISTS h_invite"
    			+"("+"inv_id TEXT PRIMARY KEY, "
    			+"user_id TEXT, "
    			+"user_name TEXT, "
    			+"user_face TEXT, "
    			+"target_id TEXT, "
    			+"target_name TEXT , "
    			+"target_face TEXT , "
    			+"house_id TEXT , "
    			+"house_img TEXT , "
    			+"direct TEXT , "
    			+"date_desc TEXT , "
    			+"person TEXT , "
    			+"period TEXT , "
    			+"bz TEXT , "
    			+"status TEXT , "
    			+"last_modify_date TEXT , "
    			+"create_date TEXT "
    			+")");
    	
    	// 房屋交换信息
    	db.execSQL("CREATE TABLE IF NOT EXISTS h_exchange"
    			+"("+"ex_id TEXT PRIMARY KEY, "
    			+"source_house_id TEXT, "
    			+"source_user_id TEXT, "
    			+"source_user_name TEXT, "
    			+"source_user_face TEXT, "
    			+"source_house_style TEXT, "
    			+"source_city TEXT, "
    			+"source_room TEXT, "
    			+"source_img TEXT, "
    			+"source_wish TEXT, "
    			+"target_house_id TEXT, "
    			+"target_user_id TEXT, "
    			+"target_user_name TEXT, "
    			+"target_user_face TEXT, "
    			+"target_house_style TEXT, "
    			+"target_city TEXT, "
    			+"target_room TEXT, "
    			+"target_img TEXT, "
    			+"target_wish TEXT, "
    			+"state TEXT , "
    			+"start_date TEXT , "
    			+"end_date TEXT , "
    			+"date_desc TEXT , "
    			+"agree_date TEXT , "
    			+"person TEXT , "
    			+"bz TEXT , "
    			+"last_modify_date TEXT , "
    			+"create_date TEXT "
    			+")");
    	
    	// 好友申请信息
    	db.execSQL("CREATE TABLE IF NOT EXISTS c_friend_apply"
    			+"("+"req_id TEXT PRIMARY KEY, "
    			+"user_id TEXT, "
    			+"user_name TEXT, "
    			+"user_face TEXT, "
    			+"user_sex TEXT , "
    			+"user_birth TEXT , "
    			+"friend_id TEXT , "
    			+"friend_name TEXT , "
    			+"friend_face TEXT , "
    			+"friend_sex TEXT , "
    			+"friend_birth TEXT , "
    			+"state TEXT , "
    			+"content TEXT , "
    			+"req_date TEXT,"
    			+"last_modify_date TEXT )");
	    	
	      	// 约会流水信息
	    	db.execSQL("CREATE TABLE IF NOT EXISTS h_apply_info"
	    			+"("+"apply_id TEXT PRIMARY KEY, "
	    			+"user_id TEXT, "
					+"user_name TEXT, "
					+"user_face TEXT, "
					+"user_sex TEXT , "
					+"user_birth TEXT , "
	    			+"target_id TEXT , "
	    			+"target_name TEXT , "
					+"target_face TEXT , "
					+"target_sex TEXT , "
					+"target_birth TEXT , "
					+"type TEXT , "
	    			+"start_date TEXT , "
	    			+"end_date TEXT , "
					+"person_count TEXT , "
					+"person TEXT , "
					+"bz TEXT , "
					+"status TEXT , "
					+"status_msg TEXT , "
					+"price TEXT , "
					+"bzj_need TEXT , "
					+"user_validate TEXT , "
					+"user_bzj TEXT , "
					+"user_agree TEXT , "
					+"user_ins TEXT , "
					+"user_ex_prep TEXT , "
					+"user_comm TEXT , "
					+"target_validate TEXT , "
					+"target_bzj TEXT , "
					+"target_agree TEXT , "
					+"target_ins TEXT , "
					+"target_ex_prep TEXT , "
					+"target_comm TEXT , "
					+"act_id TEXT , "
					+"act_recive TEXT , "
					+"create_date TEXT,"
	    			+"last_modify_date TEXT )");

	    	// 消息信息
	    	db.execSQL("CREATE TABLE IF NOT EXISTS c_msg"
	    			+"("+"msg_id TEXT PRIMARY KEY, "
	    			+"user_id TEXT, "
	    			+"from_type TEXT, "
	    			+"msg_content TEXT, "
	    			+"msg_type TEXT , "
					+"msg_target_id TEXT , "
	    			+"create_date TEXT)");
    }

    // 更新数据库 *****
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every jump to DB_VERSION takes the same path, because oldVersion and newVersion are
		// never read: upgrading from 18 and from 3 do exactly the same work. SQLiteOpenHelper
		// wraps this method in a transaction, so an exception from any execSQL below rolls back
		// the drops and leaves the stored version unchanged. BaseDao.cleanLastDateFile runs first,
		// before any table is touched.
		BaseDao.cleanLastDateFile();
		// Each drop discards the table with all its rows. IF EXISTS keeps the statement from
		// failing on a file where that table was never created.
		db.execSQL("DROP TABLE IF EXISTS user_contact" );
		db.execSQL("DROP TABLE IF EXISTS user_dynamic" );
		db.execSQL("DROP TABLE IF EXISTS user_ticket" );
		// house_base_info is recreated below with order_ind as its only INTEGER column. The other
		// columns of the dropped tables come back as TEXT, so numbers stored in them are read back
		// as text and callers must parse them.
		db.execSQL("DROP TABLE IF EXISTS house_base_info" );
		db.execSQL("DROP TABLE IF EXISTS h_invite" );
		db.execSQL("DROP TABLE IF EXISTS h_exchange" );
		// Like the other tables here, c_friend_apply's primary key is a TEXT value supplied by
		// whoever inserts the row, not one generated by SQLite. Inserting the same req_id twice
		// therefore violates the key.
		db.execSQL("DROP TABLE IF EXISTS c_friend_apply" );
		// c_msg is dropped before h_apply_info, the reverse of their creation order. The order has
		// no effect, because no table declares a foreign key to another.
		db.execSQL("DROP TABLE IF EXISTS c_msg" );
		// The drop list ends here, so image and user_req keep their rows across upgrades. The
		// recreate statements below use IF NOT EXISTS and contain no image table, so both keep
		// whatever columns they had before, and a column added to either definition reaches only
		// fresh installs. The nine dropped tables are recreated empty.
		db.execSQL("DROP TABLE IF EXISTS h_apply_info" );
    	
    	//通讯录
    	db.execSQL("CREATE TABLE IF NOT EXISTS user_contact"
    			+"("+"f_id TEXT PRIMARY KEY, "
    			   +"friend_id TEXT, "
    			   +"friend_name TEXT, "
    			   +"friend_face TEXT, "
    			   +"group_name TEXT, "
    			   +"bz TEXT , "
    			   +"owner_id TEXT"
    			   +")");
    	
    	// 用户动态(私信)
    	db.execSQL("CREATE TABLE IF NOT EXISTS user_dynamic"
    			+"("+"sub_id TEXT PRIMARY KEY, "
    			   +"user_id TEXT, "
    			   +"nick_name TEXT, "
    			   +"user_face TEXT, "
    			   +"sex TEXT, "
    			   +"type TEXT , "
    			   +"content TEXT, "
    			   +"img TEXT, "
    			   +"img_list TEXT, "
    			   +"longitude TEXT , "
    			   +"latitude TEXT, "
    			   +"city TEXT, "
    			   +"from_place TEXT, "
    			   +"to_place TEXT, "
    			   +"comm_num TEXT , "
    			   +"create_date TEXT, "
    			   +"last_modify_date TEXT, "
    			   +"remove TEXT"
    			   +")");
    	
       	// 需求
    	db.execSQL("CREATE TABLE IF NOT EXISTS user_req"
    			+"("+"sub_id TEXT PRIMARY KEY, "
    			   +"user_id TEXT, "
    			   +"nick_name TEXT, "
    			   +"user_face TEXT, "
    			   +"sex TEXT, "
    			   +"type TEXT , "
    			   +"content TEXT, "
    			   +"img TEXT, "
    			   +"img_list TEXT, "
    			   +"longitude TEXT , "
    			   +"latitude TEXT, "
    			   +"city TEXT, "
    			   +"from_place TEXT, "
    			   +"to_place TEXT, "
    			   +"comm_num TEXT , "
    			   +"create_date TEXT, "
    			   +"last_modify_date TEXT, "
    			   +"remove TEXT"
    			   +")");
    	
		// 参观去玩/串门订单
    	db.execSQL("CREATE TABLE IF NOT EXISTS user_ticket"
    			+"("+"t_id TEXT PRIMARY KEY, "
    			   +"user_id TEXT, "
    			   +"user_name TEXT, "
    			   +"user_sex TEXT, "
    			   +"user_face TEXT, "
    			   +"user_birth TEXT, "
    			   +"target_id TEXT, "
    			   +"target_name TEXT, "
    			   +"target_sex TEXT, "
    			   +"target_face TEXT, "
    			   +"target_birth TEXT, "
    			   +"house_img TEXT, "
    			   +"house_id TEXT,"
    			   +"date_desc TEXT, "
    			   +"person_count TEXT, "
    			   +"person TEXT , "
    			   +"period TEXT, "
    			   +"bz TEXT, "
    			   +"user_coordinate TEXT , "
    			   +"take_pic TEXT, "
    			   +"status TEXT, "
    			   +"target_flag TEXT , "
    			   +"user_comm TEXT, "
    			   +"target_comm TEXT, "
    			   +"last_modify_date TEXT, "
    			   +"create_date TEXT"
    			   +")");
    	
    	// 房屋基本信息
    	db.execSQL("CREATE TABLE IF NOT EXISTS house_base_info"
    			+"("+"house_id TEXT PRIMARY KEY, "
    			+"user_id TEXT, "
    			+"user_name TEXT, "
    			+"user_sex TEXT, "
    			+"user_birth TEXT, "
    			+"owner_state TEXT, "
    			+"family_state TEXT, "
    			+"family_keyword TEXT, "
    			+"house_img TEXT, "
    			+"house_style TEXT, "
    			+"house_keyword TEXT, "
    			+"house_makeup TEXT, "
    			+"invite_keyword TEXT, "
    			+"living_room TEXT, "
    			+"living_count TEXT, "
    			+"province TEXT, "
    			+"city TEXT, "
    			+"area TEXT, "
    			+"location TEXT, "
    			+"concern TEXT, "
    			+"zan TEXT, "
    			+"grade TEXT, "
    			+"comm TEXT, "
    			+"face TEXT, "
    			+"wish TEXT, "
    			+"last_modify_date TEXT, "
    			+"order_ind INTEGER, "
    			+"create_date TEXT, "
    			+"validate_user TEXT, "
    			+"longitude TEXT, "
    			+"latitude TEXT, "
    			+"addr_want TEXT, "
    			+"can_show TEXT, "
    			+"price TEXT ,"
    			+"bzj TEXT, "
    			+"house_sec TEXT"
    			+")");
    	
    	// 窜门邀请信息
    	db.execSQL("CREATE TABLE IF NOT EXISTS h_invite"
    			+"("+"inv_id TEXT PRIMARY KEY, "
    			+"user_id TEXT, "
    			+"user_name TEXT, "
    			+"user_face TEXT, "
    			+"target_id TEXT, "
    			+"target_name TEXT , "
    			+"target_face TEXT , "
    			+"house_id TEXT , "
    			+"house_img TEXT , "
    			+"direct TEXT , "
    			+"date_desc TEXT , "
    			+"person TEXT , "
    			+"period TEXT , "
    			+"bz TEXT , "
    			+"status TEXT , "
    			+"last_modify_date TEXT , "
    			+"create_date TEXT "
    			+")");
    	
    	// 房屋交换信息
    	db.execSQL("CREATE TABLE IF NOT EXISTS h_exchange"
    			+"("+"ex_id TEXT PRIMARY KEY, "
    			+"source_house_id TEXT, "
    			+"source_user_id TEXT, "
    			+"source_user_name TEXT, "
    			+"source_user_face TEXT, "
    			+"source_house_style TEXT, "
    			+"source_city TEXT, "
    			+"source_room TEXT, "
    			+"source_img TEXT, "
    			+"source_wish TEXT, "
    			+"target_house_id TEXT, "
    			+"target_user_id TEXT, "
    			+"target_user_name TEXT, "
    			+"target_user_face TEXT, "
    			+"target_house_style TEXT, "
    			+"target_city TEXT, "
    			+"target_room TEXT, "
    			+"target_img TEXT, "
    			+"target_wish TEXT, "
    			+"state TEXT , "
    			+"start_date TEXT , "
    			+"end_date TEXT , "
    			+"date_desc TEXT , "
    			+"agree_date TEXT , "
    			+"person TEXT , "
    			+"bz TEXT , "
    			+"last_modify_date TEXT , "
    			+"create_date TEXT "
    			+")");
    	
    	// 好友申请信息
    	db.execSQL("CREATE TABLE IF NOT EXISTS c_friend_apply"
    			+"("+"req_id TEXT PRIMARY KEY, "
    			+"user_id TEXT, "
    			+"user_name TEXT, "
    			+"user_face TEXT, "
    			+"user_sex TEXT , "
    			+"user_birth TEXT , "
    			+"friend_id TEXT , "
    			+"friend_name TEXT , "
    			+"friend_face TEXT , "
    			+"friend_sex TEXT , "
    			+"friend_birth TEXT , "
    			+"state TEXT , "
    			+"content TEXT , "
    			+"req_date TEXT,"
    			+"last_modify_date TEXT )");

      	// 约会流水信息
    	db.execSQL("CREATE TABLE IF NOT EXISTS h_apply_info"
    			+"("+"apply_id TEXT PRIMARY KEY, "
    			+"user_id TEXT, "
				+"user_name TEXT, "
				+"user_face TEXT, "
				+"user_sex TEXT , "
				+"user_birth TEXT , "
    			+"target_id TEXT , "
    			+"target_name TEXT , "
				+"target_face TEXT , "
				+"target_sex TEXT , "
				+"target_birth TEXT , "
				+"type TEXT , "
    			+"start_date TEXT , "
    			+"end_date TEXT , "
				+"person_count TEXT , "
				+"person TEXT , "
				+"bz TEXT , "
				+"status TEXT , "
				+"status_msg TEXT , "
				+"price TEXT , "
				+"bzj_need TEXT , "
				+"user_validate TEXT , "
				+"user_bzj TEXT , "
				+"user_agree TEXT , "
				+"user_ins TEXT , "
				+"user_ex_prep TEXT , "
				+"user_comm TEXT , "
				+"target_validate TEXT , "
				+"target_bzj TEXT , "
				+"target_agree TEXT , "
				+"target_ins TEXT , "
				+"target_ex_prep TEXT , "
				+"target_comm TEXT , "
				+"act_id TEXT , "
				+"act_recive TEXT , "
				+"create_date TEXT,"
    			+"last_modify_date TEXT )");

    	// 消息信息
    	db.execSQL("CREATE TABLE IF NOT EXISTS c_msg"
    			+"("+"msg_id TEXT PRIMARY KEY, "
    			+"user_id TEXT, "
    			+"from_type TEXT, "
    			+"msg_content TEXT, "
    			+"msg_type TEXT , "
				+"msg_target_id TEXT , "
    			+"create_date TEXT)");
	}

}
