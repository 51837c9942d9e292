/*
 * Wraps one SQLite database, reached through a process-wide DBHelper, with methods that run
 * statements, build insert and replace statements from DataRow maps, page through query results
 * and store images as blobs keyed by URL, plus a small key/value store in SharedPreferences. Every
 * database method opens a writable handle into the shared db field and closes it before returning.
 * The first instance in a process also trims the image table. Errors are logged and turned into
 * results such as 0, an empty list or null.
 */
package com.torvarex.genredohouse.dataManage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DateHelper;
import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.base.ImageHelper;
import com.torvarex.genredohouse.base.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BaseDao {

	public static final String DAO_FILE = "torvarex_dao";
	private SQLiteDatabase db;

	/**
	 * Static, so the first constructor call in a process creates it for all instances, and the
	 * image pruning below runs only then.
	 */
	private static DBHelper helper;

	public BaseDao(Context context) {
		if (helper == null) {
			helper = new DBHelper(context);

			// Offset 3000 returns a row only when the table holds more than 3000 images, so
			// pruning starts at 3001 rows.
			List<DataRow> imgCount = query(
					"SELECT date FROM image ORDER BY date DESC LIMIT 3000,1 ",
					new String[] {});
			if (imgCount.size() > 0) {
				List<DataRow> imgCount1500 = query(
						"SELECT date FROM image ORDER BY date DESC LIMIT 1500,1 ",
						new String[] {});
				// The row at offset 1500 is the cutoff: rows older than it are deleted, so about the
				// newest 1500 stay.
				if (imgCount1500.size() > 0) {
					String date = imgCount1500.get(0).getString("date");

					// The comparison is strict, so rows sharing the cutoff date survive; with 3200
					// distinct dates, 1501 rows remain.
					String sql = "delete from image where date<? ";
					update(sql, date);
				}
			}

		}
	}

	/**
	 * Returns the handle from the most recent call, which that call has already closed, or null if
	 * this instance has made no call yet.
	 */
	public SQLiteDatabase getDB() {
		return db;
	}



	// 更新或插入语句
	public int update(String sql, Object... params) {
		// Returns 1 on success and 0 when execSQL throws; the exception is logged, not rethrown.
		int ret = 1;
		db = helper.getWritableDatabase();
		try {
			db.execSQL(sql, params);
		} catch (Exception ex) {
			Log.e("数据库操作", "BaseDao.update-" + ex.getMessage());

			ret = 0;
		} finally {
			db.close();
		}
		return ret;
	}

	public int cleanData(String tableName) {
		return this.update("delete  from " + tableName);
	}

	// 插入数据(表名，表中数据集合)
	public int insert(String tableName, DataRow data) {
		int ret = 0;
		if (!StringHelper.isEmpty(tableName) && data != null) {
			ret = 1;
			db = helper.getWritableDatabase();
			try {
				List<String> params = new ArrayList<String>();
				StringBuffer cols = new StringBuffer();
				StringBuffer vas = new StringBuffer();
				Set<String> colNames = data.keySet();
				// Column names and placeholders are appended in the same pass, so the nth
				// placeholder binds the nth value; keys name and age give "insert into t(name,age)
				// values(?,?)", each value bound as the string getString returns.
				int ind = 0;
				for (Iterator<String> it = colNames.iterator(); it.hasNext();) {
					String colName = it.next();
					String par = data.getString(colName);
					params.add(par);
					if (ind == 0) {
						cols.append(colName);
						vas.append("?");
					} else {
						cols.append("," + colName);
						vas.append(",?");
					}
					ind++;
				}

				db.execSQL("insert into " + tableName + "(" + cols.toString()
						+ ") values(" + vas.toString() + ")", params.toArray());

			} catch (Exception ex) {
				Log.e("数据库操作", "BaseDao.insert-" + ex.getMessage());
				ret = 0;
			} finally {
				db.close();
			}
		}
		return ret;
	}

	public int replace_arr(String tableName, List<DataRow> dataList) {
		int ret = 0;
		if (!StringHelper.isEmpty(tableName) && dataList != null
				&& dataList.size() >= 1) {
			ret = 1;
			db = helper.getWritableDatabase();
			try {
				// All rows share one open handle; if a statement fails the loop stops, rows
				// already written stay, and the result is 0.
				for (int i = 0; i < dataList.size(); i++) {
					DataRow data = dataList.get(i);
					List<String> params = new ArrayList<String>();
					StringBuffer cols = new StringBuffer();
					StringBuffer vas = new StringBuffer();
					Set<String> colNames = data.keySet();
					int ind = 0;
					for (Iterator<String> it = colNames.iterator(); it
							.hasNext();) {
						String colName = it.next();
						String par = data.getString(colName);
						params.add(par);
						if (ind == 0) {
							cols.append(colName);
							vas.append("?");
						} else {
							cols.append("," + colName);
							vas.append(",?");
						}
						ind++;
					}

					db.execSQL(
							"replace into " + tableName + "(" + cols.toString()
									+ ") values(" + vas.toString() + ")",
							params.toArray());
				}

			} catch (Exception ex) {
				Log.e("数据库操作", "BaseDao.insert-" + ex.getMessage());
				ret = 0;
			} finally {
				db.close();
			}
		}
		return ret;
	}

	// 查询语句 （sql语句，参数）
	public List<DataRow> query(String sql, String[] params) {
		List<DataRow> result = new ArrayList<DataRow>();
		db = helper.getWritableDatabase();
		try {
			// Every column is read with getString, so each DataRow maps column names to strings;
			// on an error the list holds only the rows gathered before it.
			Cursor cur = db.rawQuery(sql, params);
			int colCount = cur.getColumnCount();

			while (cur != null && cur.moveToNext()) {
				DataRow data = new DataRow();
				for (int i = 0; i < colCount; i++) {
					String colName = cur.getColumnName(i);
					String colValue = cur.getString(i);
					data.set(colName, colValue);
				}
				result.add(data);
			}
			cur.close();
		} catch (Exception ex) {
			Log.e("数据库操作", "BaseDao.query-" + ex.getMessage());
		} finally {
			db.close();
		}
		return result;
	}

	public DBPage queryPage(String sql, String[] params, int curPage, int lines) {
		if (curPage < 1)
			curPage = 1;
		if (lines < 1)
			lines = 15;

		DBPage page = new DBPage();
		List<DataRow> result = new ArrayList<DataRow>();
		db = helper.getWritableDatabase();
		try {
			// limit 10 offset 3 等效于 limit 3,10

			Cursor cur = db.rawQuery(sql + " limit " + lines + " offset "
					+ (curPage - 1) * lines + " ", params);

			int colCount = cur.getColumnCount();
			while (cur != null && cur.moveToNext()) {
				DataRow data = new DataRow();
				for (int i = 0; i < colCount; i++) {
					String colName = cur.getColumnName(i);
					String colValue = cur.getString(i);
					data.set(colName, colValue);
				}
				result.add(data);
			}
			cur.close();

			// 查询总记录数
			Cursor curCount = db.rawQuery("select count(1) from (" + sql + ") ",
					params);
			while (curCount.moveToNext()) {
				int totalLines = curCount.getInt(0);
				// Rounds up: 31 rows at 15 per page give 31/15 = 2 plus 1 for the remainder, so 3
				// pages; 0 rows give 0 pages.
				int totalPages = totalLines / lines
						+ (totalLines % lines == 0 ? 0 : 1);

				page.setTotalLine(totalLines);
				page.setTotalPage(totalPages);
				break;
			}
			curCount.close();

			page.setDataList(result);

		} catch (Exception ex) {
			Log.e("数据库操作", "BaseDao.query-" + ex.getMessage());
		} finally {
			db.close();
		}
		return page;
	}

	public Bitmap getImgFromDB(String url) {
		return getImgFromDB(url, 0);
	}

	/**
	 * The blob is read and the handle closed before decoding, so the database is not held open
	 * while the bitmap is built; an unknown url returns null.
	 */
	public Bitmap getImgFromDB(String url, float compress) {
		Bitmap bitmap = null;
		byte[] imgByte = null;
		try {
			db = helper.getWritableDatabase();
			Cursor cur = db.query("image", new String[] { "img" }, "url=?",
					new String[] { url }, null, null, null);

			if (cur != null && cur.moveToNext()) {
				imgByte = cur.getBlob(0);
			}
			cur.close();
			db.close();
			if (imgByte == null)
				return null;

			try {
				bitmap = BitmapFactory.decodeByteArray(imgByte, 0,
						imgByte.length);
				bitmap = ImageHelper.zoomImage(bitmap, compress);
			} catch (java.lang.OutOfMemoryError e) {
				// The retry after requesting garbage collection runs only when decoding itself ran
				// out of memory; if zoomImage failed, the decoded bitmap is returned unscaled, and
				// an error in the retry is not caught here.
				if (bitmap == null) {
					System.gc();
					System.runFinalization();

					bitmap = BitmapFactory.decodeByteArray(imgByte, 0,
							imgByte.length);
					bitmap = ImageHelper.zoomImage(bitmap, compress);
				}
			}
		} catch (Exception ex) {
			Log.e("DB_IMG_GET", ex.toString());
			return null;
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}
		return bitmap;
	}

	/**
	 * Skips empty urls and arrays of 10 bytes or fewer; the stored date is what the constructor
	 * orders by when pruning, and every path returns 0.
	 */
	public int addImgToDB(String url, byte[] bytes) {
		if (StringHelper.isNotEmpty(url) && bytes.length > 10) {
			String sql = "INSERT INTO image(url,img,date) values(?,?,?)";
			db = helper.getWritableDatabase();
			try {
				Object[] args = new Object[] { url, bytes,
						DateHelper.getNowYYYYMMDDHHMMSS() };
				db.execSQL(sql, args);
				return 0;
			} catch (Exception ex) {
				Log.e("IMG_DB", ex.getMessage());
				return 0;
			} finally {
				db.close();
			}
		} else {
			return 0;
		}
	}

	/**
	 * Uses DeviceHelper.appContext, not a constructor context, so that field must be set first;
	 * commit writes synchronously.
	 */
	public void saveToFile(String key, String value) {
		SharedPreferences settings = DeviceHelper.appContext
				.getSharedPreferences(DAO_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public String getFromFile(String key) {
		SharedPreferences settings = DeviceHelper.appContext
				.getSharedPreferences(DAO_FILE, Context.MODE_PRIVATE);
		return settings.getString(key, "");
	}

	/**
	 * Removes every key in the DAO_FILE preferences, not only date entries.
	 */
	public static void cleanLastDateFile() {
		SharedPreferences settings = DeviceHelper.appContext
				.getSharedPreferences(DAO_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

}
