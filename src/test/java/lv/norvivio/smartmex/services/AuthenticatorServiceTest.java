/*
 * Tests the account authenticator that AuthenticatorService returns on bind, by calling it
 * directly the way the account manager would. One test walks the lifecycle in order. An add with
 * no account present answers with an intent to MainActivity. A token request for an account with
 * no stored token answers with a login intent for that account. A stored token is then returned as
 * is. A second add is refused with an error bundle and a toast.
 */
package lv.norvivio.smartmex.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import lv.norvivio.smartmex.AppHost;
import lv.norvivio.smartmex.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {

    /** The account manager's side: the authenticator the service binds, and the bundle it answers. */
    private static Bundle ask(IAccountAuthenticator authenticator, boolean addAccount, Account account) throws Exception {
        // A one-element array lets the anonymous stub write the answer, since it can only capture
        // effectively final locals. The array is read as soon as the call returns, so a request
        // that only continues, or answers later, yields null.
        Bundle[] answer = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                answer[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // An error becomes an empty bundle, so reading a key from it gives the default.
                // The refusal assertions below therefore only pass when the refusal comes back
                // through onResult.
                answer[0] = Bundle.EMPTY;
            }
        };
        if (addAccount) {
            authenticator.addAccount(response, "kz.tele2.smartmex", "smartmex", null, new Bundle());
        } else {
            authenticator.getAuthToken(response, account, "smartmex", new Bundle());
        }
        return answer[0];
    }

    @Test
    public void addingASecondAccountIsRefusedAndTheTokenIsTheStoredOneElseMainActivityIsAsked() throws Exception {
        AppHost host = new AppHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setClass(host.app, AuthenticatorService.class);
        // Binds with the authenticator action, as the account manager does, and wraps the returned
        // binder so calls go straight to the service's stub in-process.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(host.start(bind).onBind(bind));

        Intent add = ask(authenticator, true, null).getParcelable(AccountManager.KEY_INTENT, Intent.class);
        assertEquals(MainActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("kz.tele2.smartmex", add.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));

        Account account = new Account("+37120000042", "kz.tele2.smartmex");
        AccountManager accounts = AccountManager.get(host.app);
        // Added with neither password nor token, so the next token request finds nothing stored
        // and must answer with the login intent.
        accounts.addAccountExplicitly(account, null, null);
        Intent login = ask(authenticator, false, account).getParcelable(AccountManager.KEY_INTENT, Intent.class);
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("+37120000042", login.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));

        accounts.setAuthToken(account, "smartmex", "uuid-42");
        assertEquals("uuid-42", ask(authenticator, false, account).getString(AccountManager.KEY_AUTHTOKEN));

        // With one account of the type now present, the add is refused through the result bundle's
        // error code and message.
        Bundle refused = ask(authenticator, true, null);
        assertEquals(327, refused.getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals("Only one Smartmex account can be added", refused.getString(AccountManager.KEY_ERROR_MESSAGE));
        // Pending work is run before the toast text is read back.
        AppHost.idle();
        assertEquals("Only one Smartmex account can be added", ShadowToast.getTextOfLatestToast());
        host.shutdown();
    }
}
