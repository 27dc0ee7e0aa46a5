/*
 * A fragment that reads a screen name from its "message" argument, tells the Flutter side which
 * route to open over the shared activity's method channel, and then shows a FlutterFragment for
 * that route. Each loader builds a one-entry map under the key "route", invokes a named method on
 * the channel, and then calls loadFlutterFragment to put the Flutter UI into the activity's
 * container. The container id is resolved at the start of onCreateView, before any loader runs,
 * because loadFlutterFragment needs it.
 */
package com.dravotec.prlottery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdinativeshelllib.NativeShellActivity;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterFragmentView extends Fragment {

  public int flutterContainerId;

  @Override

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // The container id is looked up by name at runtime in the shared activity's package. It must
    // be set before the dispatch below, since every loader ends in loadFlutterFragment, which
    // replaces this id.
    flutterContainerId = MdiUtils.getResourceIdByName(NativeShellActivity.getSharedInstance().getPackageName(), "id", "framlayout_flutterview");

    Bundle arguments = getArguments();
    // The arguments bundle must be present and hold a "message" string; the chain below calls
    // equals on it.
    String screen = arguments.getString("message");


    // Matching is exact and case-sensitive. A value that matches none of the names, including the
    // empty string written back below, only inflates the layout. For example, "HomePage" calls
    // loadPamModule("HomePage"), which invokes "login" with route "HomePage".
    if (screen.equals("HomePage")) {

      loadPamModule("HomePage");
    } else if (screen.equals("Login")) {

      loadPamModule("login");
    } else if (screen.equals("MyEntries")) {

      myEntries();
    } else if (screen.equals("Promotions")) {

      loadPromotions();
    } else if (screen.equals("MyInfo")) {

      loadMyInfo();
    } else if (screen.equals("deeplink")) {

      // The route here is the raw URI from the "deepLinkUri" argument, not a fixed name.
      loadDeepLink(arguments.getString("deepLinkUri"));
    } else if (screen.equals("feedback")) {

      loadFeedBackView();
    } else if (screen.equals("Register")) {

      loadRegisterView();
    } else if (screen.equals("AwarenessPage")) {

      loadAwarenessPage();
    } else if (screen.equals("ePlayslip")) {
      loadEplaySlip();
    }

    // Blanking the message in the fragment's own arguments bundle means a later onCreateView, such
    // as after a back-stack pop, matches nothing and does not push the Flutter fragment again.
    arguments.putString("message", "");
    return inflater.inflate(R.layout.fragment_flutter_view, container, false);
  }
  //AwarenessPage

  public  void loadAwarenessPage () {
    Map<String, String> arguments = new HashMap<>();
    arguments.put("route", "awarenesspage");
    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;

    // invokeMethod is sent before the fragment is swapped in, and no result callback is passed, so
    // the call is fire-and-forget.
    methodChannel.invokeMethod("awarenesspage", arguments);

    loadFlutterFragment();


  }
  //Load register page

  public  void  loadRegisterView () {
    Map<String, String> arguments = new HashMap<>();
    arguments.put("route", "register");
    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;

    methodChannel.invokeMethod("register", arguments);

    loadFlutterFragment();

  }

  // send feedback information to flutter

  private void loadFeedBackView () {

    Map<String, String> arguments = new HashMap<>();
    arguments.put("route", "feedback");

    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;

    methodChannel.invokeMethod("feedback", arguments);

    loadFlutterFragment();

  }

  // Deep Linking

  private void loadDeepLink (String deeplinkURI) {
    Map<String, String> arguments = new HashMap<>();
    arguments.put("route",deeplinkURI);

    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;

    methodChannel.invokeMethod("deeplink", arguments);

    loadFlutterFragment();

  }

  // Update Profile information
  public void loadMyInfo () {

    Map<String, String> arguments = new HashMap<>();
    arguments.put("route", "update");

    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;
    methodChannel.invokeMethod("update", arguments);


    loadFlutterFragment();

  }

  //Login module
  public void loadPamModule(String route) {
    Map<String, String> arguments = new HashMap<>();
    arguments.put("route", route);

    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;

    // The channel method is always "login"; only the route value tells the login screen apart from
    // the home page.
    methodChannel.invokeMethod("login", arguments);

    loadFlutterFragment();
  }

  // My entries / My wallet

  public void myEntries() {

    Map<String, String> arguments = new HashMap<>();
    arguments.put("route", "entries");

    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;

    methodChannel.invokeMethod("entries", arguments);

    loadFlutterFragment();

  }

  public void loadPromotions() {

    Map<String, String> arguments = new HashMap<>();
    arguments.put("route", "Promotions");

    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;
    methodChannel.invokeMethod("Promotions", arguments);

    loadFlutterFragment();

  }


  public void  loadEplaySlip () {
    Map<String, String> arguments = new HashMap<>();
    arguments.put("route", "ePlayslip");

    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;
    methodChannel.invokeMethod("ePlayslip", arguments);

    loadFlutterFragment();
  }


  public void loadFlutterFragment() {


    // This uses the activity's fragment manager, not the child manager, so the replace acts on the
    // activity's container. getActivity is non-null here because loaders are reached from
    // onCreateView.
    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

    // The engine must already be in the engine cache under this id. Attaching it to the activity
    // gives its plugins access to the host activity.
    FlutterFragment flutterFragment = FlutterFragment
            .withCachedEngine("PRLottery")
            .shouldAttachEngineToActivity(true)
            .build();

    FragmentTransaction transaction = fragmentManager.beginTransaction();
    // The transaction is added to the back stack, so Back restores the previous content. The
    // "flutter_fragment" tag allows the fragment to be found by tag. commit runs asynchronously.
    transaction
            .replace(flutterContainerId, flutterFragment, "flutter_fragment")
            .addToBackStack(null)
            .commit();

  }

}
