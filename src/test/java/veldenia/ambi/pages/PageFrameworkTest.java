package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import veldenia.ambi.TestApp;
import veldenia.ambi.util.UiUtils;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Pages shown through UI: a full page on top of the scanner and back again, a popup on a large
 * screen, which handler the back key reaches first, the main page's tabs, and a tablet pane's
 * back stack.
 */
@RunWith(RobolectricTestRunner.class)
public class PageFrameworkTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    /** The smallest page: an empty frame as its content. */
    public static class TestPage extends PopupFragment {
        @Override
        View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(getCasa());
        }
    }

    private Casa casa;
    private UI ui;
    private FragmentManager fm;

    @Before
    public void setUp() {
        casa = TestApp.start();
        ui = casa.getUi();
        fm = casa.fragmentManager();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pressBack() {
        casa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        casa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void showPageAndGoBack() {
        Fragment scanner = fm.findFragmentByTag("scanner");
        assertTrue(scanner.isVisible());

        PopupFragment page = (PopupFragment) ui.showPage("TestPage", TestPage.class, true, false, null, null, null);
        idle();
        assertSame(page, fm.findFragmentById(android.R.id.content));
        assertEquals(1, fm.getBackStackEntryCount());
        assertTrue(page.isVisible());
        assertFalse(scanner.isVisible());
        assertSame(page, ui.getCurrentPage());

        pressBack();
        assertEquals(0, fm.getBackStackEntryCount());
        assertFalse(page.isAdded());
        assertTrue(scanner.isVisible());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void anchoredPageIsPopupOnLargeScreen() {
        PopupFragment scanner = (PopupFragment) fm.findFragmentByTag("scanner");
        View anchor = scanner.getView();

        PopupFragment page = (PopupFragment) ui.showPage("TestPopup", TestPage.class, true, false, scanner, anchor, PopupFragment.createRect(400, 600));
        idle();
        assertTrue(page.isPopup());
        // The popup is shown in its own dialog; the page below stays on screen.
        assertTrue(fm.findFragmentByTag("Popup") instanceof HelpFragment);
        assertTrue(scanner.isVisible());
        assertTrue(page.getView() instanceof FrameLayout);
        assertNotEquals(R.id.popup, page.getView().getId());
    }

    @Test
    public void backKeyReachesBarButtonBeforeBackStack() {
        ui.showPage("TestPage", TestPage.class, true, false, null, null, null);
        idle();
        final List<Object> clicks = new ArrayList<>();
        ui.getMenuPanel().setLeft("Back", "back", null, v -> clicks.add(v.getTag()), true);

        pressBack();
        assertEquals(1, clicks.size());
        assertEquals("back", clicks.get(0));
        assertEquals(1, fm.getBackStackEntryCount());

        ui.getMenuPanel().clearAll(false);
        pressBack();
        assertEquals(1, clicks.size());
        assertEquals(0, fm.getBackStackEntryCount());
    }

    @Test
    public void demoOpensMainPageWhoseBottomNavigationSwitchesTabs() {
        TestApp.openDemo(casa);
        MainPage main = ui.getMainPage();
        assertSame(main, fm.findFragmentById(android.R.id.content));
        assertFalse(fm.findFragmentByTag("scanner").isVisible());
        // The tabs live in the manager their getManager names: on phones the activity's.
        FragmentManager tabs = main.getUnitGridPage().getManager();
        assertTrue(tabs.findFragmentById(R.id.main) instanceof UnitGridPage);

        // Back to the first tab again: a tab shown before comes back.
        int[] items = { R.id.tab_scenes, R.id.tab_gallery, R.id.tab_more, R.id.tab_lamps };
        Class<?>[] pages = { SceneGridPage.class, GalleryPage.class, MorePage.class, UnitGridPage.class };
        for (int i = 0; i < items.length; i++) {
            TestApp.tap(casa, items[i]);
            Fragment shown = tabs.findFragmentById(R.id.main);
            assertTrue(pages[i].isInstance(shown));
            assertTrue(shown.isVisible());
            assertEquals(1, tabs.getFragments().stream().filter(f -> f.getId() == R.id.main).count());
            assertEquals(items[i], main.getNavigationView().getSelectedItemId());
            assertSame(shown, ui.getCurrentPage());
        }
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletPaneGoesBackOnePageAtATime() {
        TestApp.openDemo(casa);
        MainPage main = ui.getMainPage();
        TestApp.tap(casa, R.id.tab_more);
        // The More pane opens its default row, Schedules, on the right 10 ms (model clock) after
        // the row takes focus, through the domain's handler; opening it clears the pane's back stack.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        TestApp.idle(casa);
        PopupFragment more = (PopupFragment) main.getChildFragmentManager().findFragmentByTag("MorePage");
        PopupFragment first = (PopupFragment) ui.showPage("First", TestPage.class, true, false, more, null, null);
        PopupFragment second = (PopupFragment) ui.showPage("Second", TestPage.class, true, false, more, null, null);
        idle();
        assertSame(more.getChildManager(), second.getFragmentManager());
        assertEquals(2, more.getChildManager().getBackStackEntryCount());

        UiUtils.closePage(casa, more, second);
        idle();
        assertEquals(1, more.getChildManager().getBackStackEntryCount());
        assertFalse(second.isAdded());
        assertTrue(first.isVisible());
        assertSame(first, ui.getCurrentPage());
        assertTrue(more.isVisible());
    }
}
