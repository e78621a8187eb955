package signin;

public class SignInCallbacksAdapter extends SignInCallbacksStub {

}
