package storage;

import android.content.Context;

import model.Notice;

import java.util.List;

/**
 * The registration screen's names for the one store of saved accounts.
 */
public class AccountDatabase extends db.AccountDatabase {

	public AccountDatabase(Context context) {
		super(context);
	}

	public List getAll() {
		return getAccounts();
	}

	public void delete(String title) {
		deleteAccount(title);
	}

	public void save(Notice account) {
		saveAccount(account);
	}
}
