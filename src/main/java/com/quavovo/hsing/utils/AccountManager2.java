/*
 * Saves and edits account rows through the AccountDbHelper singleton. saveAccount looks the
 * account up by its id, inserts it when no row is found and otherwise updates it, logging the
 * helper's result. A null account is skipped. clearPassword asks the helper to blank the password
 * for one uid and returns the helper's count.
 */
package com.quavovo.hsing.utils;

import android.content.Context;

import com.quavovo.hsing.database.AccountDbHelper;
import com.quavovo.hsing.model.GTAccount;

/**
 * 用户账号信息管理类
 */
public class AccountManager2 {

	private Context context;

	public AccountManager2(Context paramContext) {
		context = paramContext;
	}

	public void saveAccount(GTAccount account) {
		if (account != null) {
			AppLogger.info("AccountManager", "to db account " + account.toString());
			// The lookup by id decides the branch, so saving the same account twice updates the
			// existing row instead of adding a second one.
			if (AccountDbHelper.getInstance(context).getAccountByUid(account.id) == null) {
				AppLogger.info("AccountManager", "insert account. newline "
						+ AccountDbHelper.getInstance(context).insertAccount(account));
			} else {
				AppLogger.info("AccountManager", "update account. count "
						+ AccountDbHelper.getInstance(context).updateAccount(account));
			}

		}
	}

	public int clearPassword(int paramInt) {
		AppLogger.info("AccountManager", "try to clear password uid " + paramInt);

		AccountDbHelper localAccountDbHelper = AccountDbHelper.getInstance(context);
		// With no helper instance the method returns 0, the same result as a uid that matched no
		// row.
		if (localAccountDbHelper != null) {
			int i = localAccountDbHelper.clearPassword(paramInt);
			if (i > 0) {
				AppLogger.info("AccountManager", "clear password succeed uid " + paramInt);
			}
			return i;
		}
		return 0;
	}
}
