/*
 * Hands the system the binder of an AccountAuthenticator. onCreate builds the authenticator before
 * any bind, so onBind always finds it set.
 */
package lv.norvivio.smartmex.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.AccountAuthenticator;

public class AuthenticatorService extends Service {

    private AccountAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent arg0) {
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        authenticator = new AccountAuthenticator(this);
    }
}
