/*
 * Checks that accounts saved through one AccountDatabase are read and deleted through another on
 * the same application. Each account is stored as a Notice.
 */
package db;

import static org.junit.Assert.assertEquals;

import model.Notice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountDatabaseTest {

    /**
     * title holds the login name, url holds the password, and content is "1".
     */
    private static Notice account(String name, String pass) {
        Notice notice = new Notice();
        notice.title = name;
        notice.url = pass;
        notice.content = "1";
        return notice;
    }

    @Test
    public void accountSavedAtRegistrationIsListedAtLoginUntilDeleted() {
        AccountDatabase reg = new AccountDatabase(RuntimeEnvironment.getApplication());
        reg.saveAccount(account("13800000000", "old"));
        reg.saveAccount(account("13900000000", "secret"));
        reg.saveAccount(account("13800000000", "new"));

        AccountDatabase login = new AccountDatabase(RuntimeEnvironment.getApplication());
        List accounts = login.getAccounts();
        // Saving a name again leaves one row with the newest password, listed after the other
        // account.
        assertEquals(2, accounts.size());
        assertEquals("13900000000", ((Notice) accounts.get(0)).title);
        assertEquals("new", ((Notice) accounts.get(1)).url);

        login.deleteAccount("13900000000");
        accounts = reg.getAccounts();
        assertEquals(1, accounts.size());
        assertEquals("13800000000", ((Notice) accounts.get(0)).title);
        reg.close();
        login.close();
    }
}
