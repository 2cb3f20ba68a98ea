/*
 * One table, account, keyed by a unique title. saveAccount writes through SQLite's replace, which
 * deletes any row with the same title and inserts a fresh one with a new, higher _id. getAccounts
 * reads the rows ordered by _id, and that ordering is what puts a re-saved account last.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import model.Notice;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved accounts of the login screen, oldest first. A Notice holds one: title is the account,
 * url the password, content "1". Saving an account again replaces it and makes it the newest.
 */
public class AccountDatabase extends SQLiteOpenHelper {

	public AccountDatabase(Context context) {
		super(context, "accounts.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE, url TEXT, content TEXT)");
	}

	/**
	 * With schema version 1 passed to the constructor, there is no older schema to upgrade from.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns a raw List of Notice, empty when nothing is saved; the column indices follow the
	 * projection order title, url, content.
	 */
	public List getAccounts() {
		List accounts = new ArrayList();
		Cursor cursor = getReadableDatabase().query("account", new String[]{"title", "url", "content"},
				null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			Notice account = new Notice();
			account.title = cursor.getString(0);
			account.url = cursor.getString(1);
			account.content = cursor.getString(2);
			accounts.add(account);
		}
		cursor.close();
		return accounts;
	}

	/**
	 * A title that matches no row deletes nothing and raises no error.
	 */
	public void deleteAccount(String title) {
		getWritableDatabase().delete("account", "title = ?", new String[]{title});
	}

	public void saveAccount(Notice account) {
		ContentValues values = new ContentValues();
		values.put("title", account.title);
		values.put("url", account.url);
		values.put("content", account.content);
		getWritableDatabase().replace("account", null, values);
	}
}
