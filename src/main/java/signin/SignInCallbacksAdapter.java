/*
 * Extends SignInCallbacksStub with an onAuthResult that ignores the result.
 */
package signin;

public class SignInCallbacksAdapter extends SignInCallbacksStub {

    @Override
    public void onAuthResult(SignInResultData response) {
    }
}
