/*
 * Returns the device contact list to Dart over the "PhoneContacts" method channel. For each
 * getList call, loadContacts builds a fresh ContactsRepository on the attached MainActivity,
 * observes the LiveData it returns and, when a value arrives, releases the repository and sends
 * the list of string-keyed maps as the reply. The activity must be attached before a call arrives,
 * because both the repository and the observer's lifecycle owner come from it.
 */
package plugins;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;

import lv.norvivio.smartmex.MainActivity;

import contacts.ContactsRepository;

public class PhoneContactsPlugin
    implements FlutterPlugin,
        MethodChannel.MethodCallHandler,
        ActivityAware {

  private MainActivity mainActivity;
  private MethodChannel channel;
  private ContactsRepository contactsRepository;

  /**
   * The observer is bound to the activity's lifecycle, so LiveData delivers the contacts only
   * while that activity is started. The repository field is overwritten on every call.
   */
  private void loadContacts(MethodCall call, final MethodChannel.Result result) {
    contactsRepository = new ContactsRepository(mainActivity);
    LiveData<List<HashMap<String, Object>>> contactsContainer = contactsRepository.getContacts();
    contactsContainer.observe(mainActivity, new Observer<List<HashMap<String, Object>>>() {
      @Override
      public void onChanged(List<HashMap<String, Object>> contactInfos) {
        contactsRepository.release();
        result.success(contactInfos);
      }
    });
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
    channel =
        new MethodChannel(binding.getFlutterEngine().getDartExecutor(), "PhoneContacts");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "getList":
        loadContacts(call, result);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    // The cast requires the host activity to be MainActivity; any other activity throws
    // ClassCastException here.
    mainActivity = (MainActivity) binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {}

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {}

  @Override
  public void onDetachedFromActivity() {}
}
