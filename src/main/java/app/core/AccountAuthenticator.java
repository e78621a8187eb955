/*
 * Implements the Android account authenticator for the app's account type. addAccount refuses a
 * second account; otherwise it returns an intent that opens MainActivity in adding mode.
 * getAuthToken returns a cached token when the account manager holds one; otherwise it returns an
 * intent to MainActivity carrying the requested token type. Both intents carry the caller's
 * response object so the activity can report back, and the other callbacks return null.
 */
package app.core;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import kz.tele2.smartmex.R;

import lv.norvivio.smartmex.MainActivity;

public class AccountAuthenticator extends AbstractAccountAuthenticator {

    private static String TAG = (AccountAuthenticator.class).getSimpleName();

    /**
     * Intent extra keys read by the launched activity: the first marks an add-account launch, the
     * second carries the requested token type.
     */
    public static String keyIsAddingNewAccount = "ARG_IS_ADDING_NEW_ACCOUNT";
    public static String keyAuthType = "ARG_AUTH_TYPE";


    private Context context;
    private AccountManager accountManager;

    /**
     * Created on the constructing thread's looper, so the toast below is posted there rather than
     * shown on the calling thread.
     */
    private Handler handler = new Handler();

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
        accountManager = AccountManager.get(context);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {

        // At most one account of the app's type: if any exists, an error bundle is returned
        // instead of an intent, so no login screen opens.
        if(accountManager.getAccountsByType(context.getResources().getString(R.string.app_account_type)).length > 0) {
            Bundle results = new Bundle();
            results.putInt( AccountManager.KEY_ERROR_CODE ,327);
            results.putString( AccountManager.KEY_ERROR_MESSAGE, context.getString(R.string.authenticator_only_one_account));
            // The error bundle reaches only the caller, so the toast shows the user why nothing
            // happened.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.authenticator_only_one_account, Toast.LENGTH_LONG).show();
                }
            });
            return results;

        }

        // The account manager launches this intent; the response extra lets the activity finish
        // the pending request.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra( AccountManager.KEY_ACCOUNT_TYPE, accountType);
        intent.putExtra(keyIsAddingNewAccount, true);
        intent.putExtra( AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle result = new Bundle();
        result.putParcelable( AccountManager.KEY_INTENT, intent);

        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {

        AccountManager accountManager = AccountManager.get(context);

        // peekAuthToken only reads the stored token and yields null when none is cached.
        String authToken = accountManager.peekAuthToken(account, authTokenType);

        if (!TextUtils.isEmpty(authToken)) {
            Bundle result = new Bundle();
            result.putString( AccountManager.KEY_ACCOUNT_NAME ,account.name);
            result.putString( AccountManager.KEY_ACCOUNT_TYPE ,account.type);
            result.putString( AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }
        // No usable token, so the user signs in again through MainActivity, which receives the
        // account and token type to complete the response.
        Intent intent = new Intent(context, MainActivity.class);


        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        intent.putExtra(keyAuthType, authTokenType);

        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }
}
