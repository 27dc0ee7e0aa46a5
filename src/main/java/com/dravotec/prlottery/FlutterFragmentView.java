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

/**
 * Hosts the cached Flutter engine and tells it which route to show, based on the "message"
 * argument.
 */
public class FlutterFragmentView extends Fragment {

  public int flutterView;

  @Override

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Container id is looked up by name because this layout id comes from the host app's
    // resources.
    flutterView = MdiUtils.getResourceIdByName(NativeShellActivity.getSharedInstance().getPackageName(), "id", "framlayout_flutterview");

    Bundle screen = getArguments();
    // Requires arguments holding "message"; a missing bundle or key throws here.
    String value = screen.getString("message");


    if (value.equals("HomePage")) {

      // Both HomePage and Login go through the "login" channel method and differ only in route.
      loadPamModule("HomePage");
    } else if (value.equals("Login")) {

      loadPamModule("login");
    } else if (value.equals("MyEntries")) {

      myEntries();
    } else if (value.equals("Promotions")) {

      loadPromotions();
    } else if (value.equals("MyInfo")) {

      loadMyInfo();
    } else if (value.equals("deeplink")) {

      loadDeepLink(screen.getString("deepLinkUri"));
    } else if (value.equals("feedback")) {

      loadFeedBackView();
    } else if (value.equals("Register")) {

      loadRegisterView();
    } else if (value.equals("AwarenessPage")) {

      loadAwarenessPage();
    } else if (value.equals("ePlayslip")) {
      loadEplaySlip();
    }

    // Clears the request so the same route is not sent again if this bundle is reused.
    screen.putString("message", "");
    return inflater.inflate(R.layout.fragment_flutter_view, container, false);
  }
  //AwarenessPage

  public  void loadAwarenessPage () {
    Map<String, String> response = new HashMap<>();
    response.put("route", "awarenesspage");
    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;

    // The route is sent before the fragment attaches, so Flutter already has it when it shows.
    methodChannel.invokeMethod("awarenesspage", response);

    loadFlutterFrgament();


  }
  //Load register page

  public  void  loadRegisterView () {
    Map<String, String> response = new HashMap<>();
    response.put("route", "register");
    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;

    methodChannel.invokeMethod("register", response);

    loadFlutterFrgament();

  }

  // send feedback information to flutter

  private void loadFeedBackView () {

    Map<String, String> response = new HashMap<>();
    response.put("route", "feedback");

    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;

    methodChannel.invokeMethod("feedback", response);

    loadFlutterFrgament();

  }

  // Deep Linking

  private void loadDeepLink (String deeplinkURI) {
    Map<String, String> response = new HashMap<>();
    // Passes the deep link URI itself as the route, not a fixed page name.
    response.put("route",deeplinkURI);

    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;

    methodChannel.invokeMethod("deeplink", response);

    loadFlutterFrgament();

  }

  // Update Profile information
  public void loadMyInfo () {

    Map<String, String> response = new HashMap<>();
    response.put("route", "update");

    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;
    methodChannel.invokeMethod("update", response);


    loadFlutterFrgament();

  }

  //Login module
  public void loadPamModule(String routPath) {
    Map<String, String> response = new HashMap<>();
    response.put("route", routPath);

    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;

    // Always invokes "login"; the route argument picks the actual page.
    methodChannel.invokeMethod("login", response);

    loadFlutterFrgament();
  }

  // My entries / My wallet

  public void myEntries() {

    Map<String, String> response = new HashMap<>();
    response.put("route", "entries");

    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;

    methodChannel.invokeMethod("entries", response);

    loadFlutterFrgament();

  }

  public void loadPromotions() {

    Map<String, String> response = new HashMap<>();
    response.put("route", "Promotions");

    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;
    methodChannel.invokeMethod("Promotions", response);

    loadFlutterFrgament();

  }


  public void  loadEplaySlip () {
    Map<String, String> response = new HashMap<>();
    response.put("route", "ePlayslip");

    MethodChannel methodChannel= NativeShellActivity.getSharedInstance().methodChannel;
    methodChannel.invokeMethod("ePlayslip", response);

    loadFlutterFrgament();
  }


  /**
   * Replaces the container with a fragment bound to the engine cached under "PRLottery", which
   * must already be registered; it is added to the back stack so Back returns to the previous
   * screen.
   */
  public void loadFlutterFrgament() {


    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

    FlutterFragment flutterFragment = FlutterFragment
            .withCachedEngine("PRLottery")
            .shouldAttachEngineToActivity(true)
            .build();

    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction
            .replace(flutterView, flutterFragment, "flutter_fragment")
            .addToBackStack(null)
            .commit();

  }

}
