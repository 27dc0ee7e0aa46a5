/*
 * Exercises the library's controls under Robolectric, each hosted by a plain Activity: the overlay
 * menu, simple list view, drop-down, curtain, spinner and splash-screen subclass. Delegate
 * callbacks append strings to the calls list, so each assertion checks which callbacks ran and in
 * what order. Animations are finished by advancing the main looper's clock with idleFor instead of
 * by waiting.
 */
package com.teldefen.mdimobilelib.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.R;
import com.teldefen.mdimobilelib.views.overlaymenu.IMdiOverlayMenuDelegate;
import com.teldefen.mdimobilelib.views.overlaymenu.MdiOverlayMenu;
import com.teldefen.mdimobilelib.views.overlaymenu.MdiOverlayMenuPagerAdapter;
import com.teldefen.mdimobilelib.views.simpledropdown.MdiSimpleDropDown;
import com.teldefen.mdimobilelib.views.simplelistview.IMdiSimpleListViewDelegate;
import com.teldefen.mdimobilelib.views.simplelistview.MdiSimpleListView;
import com.teldefen.mdimobilelib.views.splashscreen.MdiSplashScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the library's controls, each used by a caller from an activity. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * JUnit builds a new instance for each test, so this list and the activity start fresh every
     * time.
     */
    private final List<String> calls = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Each callback records its name, or the link it was given, in the order the menu calls it.
     */
    private final IMdiOverlayMenuDelegate overlayDelegate = new IMdiOverlayMenuDelegate() {
        public void menuWillShow(MdiOverlayMenu m) { calls.add("willShow"); }
        public void menuDidShow(MdiOverlayMenu m) { calls.add("didShow"); }
        public void menuWillHide(MdiOverlayMenu m) { calls.add("willHide"); }
        public void menuDidHide(MdiOverlayMenu m) { calls.add("didHide"); }
        public void buttonEngaged(MdiOverlayMenu m, String link) { calls.add(link); }
        public void debugEngaged(MdiOverlayMenu m) { calls.add("debug"); }
    };

    private static void idleFor(long ms) {
        // Advances the main looper's clock and runs whatever comes due, so timed animations end
        // without real waiting. idleFor(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void overlayMenuBuildsFilteredPagesReportsLinksAndToggles() throws Exception {
        MdiOverlayMenu menu = new MdiOverlayMenu(activity);
        activity.setContentView(menu);
        // With language "en", the "es" item is filtered out, which leaves the home and results
        // items.
        menu.init(overlayDelegate, new XmlDom("<overlayMenu><orientation>bottom</orientation><imagePath>ic_launcher.png</imagePath>"
                + "<frame x=\"0.4\" y=\"0\" width=\"0.2\" height=\"0.1\"/><menu><itemPadding horizontal=\"0.05\" vertical=\"0.05\"/>"
                + "<item filter=\"en\"><imagePath>menu_home.png</imagePath><linkUri>app://home</linkUri></item>"
                + "<item filter=\"es\"><imagePath>menu_games.png</imagePath><linkUri>app://juegos</linkUri></item>"
                + "<item><imagePath>menu_results.png</imagePath><linkUri>app://results</linkUri></item>"
                + "</menu></overlayMenu>"), true, "com.dravotec.prlottery", "en");
        idleFor(0);
        // one button per page on this screen; the "es" item is filtered out; laid out closed
        assertEquals(2, new MdiOverlayMenuPagerAdapter(menu).getCount());
        // The pages come in item order, so the links are expected as home then results.
        for (TableLayout page : menu.getPages()) ((TableRow) page.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(Arrays.asList("willHide", "didHide", "app://home", "app://results"), calls);

        calls.clear();
        // The main button is found by the fixed view id the menu gives it.
        View mainButton = menu.findViewById(2000);
        mainButton.performClick();
        // 1000 ms lets the open animation end, and didShow is recorded only at that point.
        idleFor(1000);
        assertEquals(Arrays.asList("willShow", "didShow"), calls);
        mainButton.performClick();
        idleFor(1000);
        assertEquals(Arrays.asList("willShow", "didShow", "willHide", "didHide"), calls);

        calls.clear();
        // Seven taps with no time passing between them record only "debug", with no show or hide
        // callbacks.
        for (int i = 0; i < 7; i++) mainButton.performClick();
        idleFor(1000);
        assertEquals(Arrays.asList("debug"), calls);
    }

    /** The y of a bottom menu without an orientation tag, opened, for the package; its images are downloaded ones. */
    private float openedY(String resPackageName) throws Exception {
        // A separate host for each call keeps the two menus from sharing a window or files.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File folder = new File(host.getFilesDir(), "mdiDynamicConfig");
        folder.mkdirs();
        // Writes 40×40 PNGs to the paths MdiUtils.getImageFullPath gives inside mdiDynamicConfig,
        // so the menu finds them as downloaded images.
        for (String image : new String[] {"main.png", "home.png"})
            try (FileOutputStream out = new FileOutputStream(MdiUtils.getImageFullPath(image, folder, host))) {
                Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        MdiOverlayMenu menu = new MdiOverlayMenu(host);
        host.setContentView(menu);
        menu.init(overlayDelegate, new XmlDom("<overlayMenu><imagePath>main.png</imagePath><frame x=\"0.4\" y=\"0\" width=\"0.2\" height=\"0.1\"/>"
                + "<menu><itemPadding horizontal=\"0.05\" vertical=\"0.05\"/><item><imagePath>home.png</imagePath><linkUri>app://home</linkUri></item>"
                + "</menu></overlayMenu>"), false, resPackageName, "en");
        idleFor(0);
        // Opens the menu and lets the animation end, so getY is read at rest.
        menu.showMenu(false);
        idleFor(1000);
        return menu.getY();
    }

    @Test
    public void overlayMenuDefaultsToTheBottomAndOpensWithThePackagesOffset() throws Exception {
        // Same config, different package: the second menu, once opened, sits exactly 60 pixels
        // higher than the first, with zero tolerance.
        assertEquals(openedY("com.dravotec.prlottery") - 60, openedY("com.dravotec.tennesseelottery"), 0f);
    }

    @Test
    public void simpleListViewReportsTheTappedRow() {
        MdiSimpleListView list = new MdiSimpleListView(activity);
        activity.setContentView(list);
        list.init(new String[] {"One", "Two", "Three"}, new String[] {"id1", "id2", "id3"},
                (l, label, id, position) -> calls.add(label + " " + id + " " + position));
        idleFor(0);
        assertEquals(3, list.getChildCount());
        shadowOf(list).performItemClick(2);
        // The callback gets the label, the id and a zero-based position, so row 2 gives "Three id3
        // 2".
        assertEquals(Arrays.asList("Three id3 2"), calls);

        // a delegate's own rows need not be text views
        list.init(new String[] {"One", "Two"}, new String[] {"id1", "id2"}, new ImageRows());
        idleFor(0);
        shadowOf(list).performItemClick(1);
        assertEquals(Arrays.asList("Three id3 2", "Two id2 1"), calls);
    }

    /**
     * Not static, so it can use this test instance's calls list and activity.
     */
    public class ImageRows implements IMdiSimpleListViewDelegate {
        public void itemSelected(MdiSimpleListView l, String label, String id, int position) { calls.add(label + " " + id + " " + position); }
        public View getViewForRowAtIndex(MdiSimpleListView l, int index) { return new ImageView(activity); }
    }

    @Test
    public void simpleDropDownShowsItsListOnTheButtonAndHidesItAfterAPick() {
        // Inflated from the library's layout because the control's button and list come from it.
        MdiSimpleDropDown dropDown = (MdiSimpleDropDown) LayoutInflater.from(activity).inflate(R.layout.mdi_simple_drop_down, null);
        activity.setContentView(dropDown);
        dropDown.init(new String[] {"One", "Two"}, new String[] {"id1", "id2"}, 0,
                (d, label, id, position) -> calls.add(label + " " + id + " " + position));
        ImageButton button = dropDown.findViewById(R.id.mdiDdButton);
        assertNotNull(button.getDrawable());
        // With no label given, the button's description defaults to "Select".
        assertEquals("Select", button.getContentDescription());
        assertEquals(View.GONE, dropDown.getListView().getVisibility());

        button.performClick();
        idleFor(0);
        assertEquals(View.VISIBLE, dropDown.getListView().getVisibility());
        shadowOf(dropDown.getListView()).performItemClick(1);
        assertEquals(Arrays.asList("Two id2 1"), calls);
        // After a pick, the list is hidden again and the button stays visible.
        assertEquals(View.GONE, dropDown.getListView().getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void curtainFadesInAndOutAndReportsATap() {
        MdiCurtain curtain = new MdiCurtain(activity, null);
        activity.setContentView(curtain);
        curtain.init(c -> calls.add("tap"));
        // Starting from alpha 0 shows that the fade-in really reaches 1 within 600 ms.
        curtain.setAlpha(0f);
        curtain.show();
        idleFor(600);
        assertEquals(View.VISIBLE, curtain.getVisibility());
        assertEquals(1f, curtain.getAlpha(), 0f);
        // A DOWN followed by an UP at the same point counts as one tap.
        curtain.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        curtain.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(Arrays.asList("tap"), calls);

        curtain.hide();
        idleFor(600);
        assertEquals(View.GONE, curtain.getVisibility());
    }

    @Test
    public void spinnerShowsOverTheActivityAndDismissesTwice() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // show() adds the spinner as a child of the activity's content view.
        MdiSpinner spinner = MdiSpinner.show(activity);
        assertEquals(1, content.getChildCount());
        spinner.setColor(0xffff0000);
        spinner.dismiss();
        // The second dismiss removes nothing more, and the count stays at 0.
        spinner.dismiss();
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void splashScreenSubclassShowsItsLayout() {
        // Splash returns the drop-down layout's id, so finding its button shows that the base
        // class inflates whatever layout the subclass names.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertNotNull(splash.findViewById(R.id.mdiDdButton));
    }

    public static class Splash extends MdiSplashScreen {
        @Override
        public int getLayoutId() {
            return R.layout.mdi_simple_drop_down;
        }
    }
}
