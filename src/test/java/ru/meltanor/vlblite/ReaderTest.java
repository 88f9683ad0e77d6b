/*
 * Runs every test once per package, loading that package's MeltaNor by name so one body serves all
 * three. resetReader clears the public statics ReadBrowser and findText first, since one sandbox
 * would otherwise carry a WebView and phrase from test to test. launch builds the reader from a
 * launcher intent, and openFromMenu follows a menu click into the activity it started. A test puts
 * FindingWebView into ReadBrowser before launch when it must see the search calls.
 */
package ru.meltanor.vlblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Process;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the reader, run for each package's MeltaNor, Find and AboutActivity. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Asset URL loaded on start; later tests append #2 to tell a followed link from the first
     * load.
     */
    private static final String BOOK = "file:///android_asset/Book.htm";

    /**
     * Each array is one run, and the name pattern shows the package in the test name, so a failure
     * says which package broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> packages() {
        return Arrays.asList(new Object[][] {{"ru.branerio.snake"}, {"ru.branerio.vlblite"}, {"ru.meltanor.vlblite"}});
    }

    /** Records the searches that WebView runs in Android and the shadow leaves out. */
    static class FindingWebView extends WebView {
        /**
         * Phrase of the last findAll call, or null if none came since the test last cleared it.
         */
        String found;
        /**
         * One entry per findNext call in call order, true for forward.
         */
        final List<Boolean> steps = new ArrayList<>();

        FindingWebView(Context context) {
            super(new MutableContextWrapper(context)); // as MeltaNor makes its WebView
        }

        @Override
        public int findAll(String find) {
            found = find;
            return 0;
        }

        @Override
        public void findNext(boolean forward) {
            steps.add(forward);
        }
    }

    private final String pkg;
    private final Context context = RuntimeEnvironment.getApplication();
    private Class<? extends Activity> reader;

    public ReaderTest(String pkg) {
        this.pkg = pkg;
    }

    @Before
    public void resetReader() throws Exception {
        reader = Class.forName(pkg + ".MeltaNor").asSubclass(Activity.class);
        // The static WebView and phrase outlive each test in one sandbox.
        reader.getField("ReadBrowser").set(null, null);
        reader.getField("findText").set(null, null);
    }

    /**
     * Reads a public static of the reader class, the same fields the activity itself writes.
     */
    private Object readerStatic(String name) throws Exception {
        return reader.getField(name).get(null);
    }

    /**
     * The intent names the reader class outright, so no lookup is needed; the controller is
     * returned for later configuration changes.
     */
    private ActivityController<? extends Activity> launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(reader, main.setClassName(context, reader.getName())).setup();
    }

    /**
     * Each new layout brings a new placeholder, which the rotation test uses to see that the
     * WebView moved.
     */
    private static ViewGroup placeholder(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.webViewPlaceholder);
    }

    /** Selects a menu item and opens the activity that it starts, which must be that package's own. */
    private Activity openFromMenu(Activity activity, int id, String started) throws Exception {
        // The assertion fails when the click is not handled.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Comparing the full name catches an item that starts another package's activity of the
        // same simple name.
        assertEquals(pkg + "." + started, intent.getComponent().getClassName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void startLoadsBookIntoPlaceholder() throws Exception {
        // First checks the manifest: MeltaNor must answer a MAIN/LAUNCHER query for this package.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<String> launched = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0)) launched.add(info.activityInfo.name);
        assertTrue(launched.contains(reader.getName()));

        Activity activity = launch().get();
        WebView page = (WebView) readerStatic("ReadBrowser");
        assertEquals("", activity.getTitle().toString());
        // Exactly one child, and it is the static WebView, so no second view was added beside it.
        assertEquals(1, placeholder(activity).getChildCount());
        assertSame(page, placeholder(activity).getChildAt(0));
        assertEquals(BOOK, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getBuiltInZoomControls());
        // read() returns -1 on an empty asset, so this fails if Book.htm has no content.
        assertTrue(context.getAssets().open("Book.htm").read() > 0);
    }

    @Test
    public void rotationMovesSameWebViewIntoNewLayout() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        Activity activity = controller.get();
        ViewGroup before = placeholder(activity);
        WebView page = (WebView) readerStatic("ReadBrowser");
        page.loadUrl(BOOK + "#2"); // the reader followed a link; reloading the book would lose it

        // configurationChange keeps the same activity only if the reader handles the change
        // itself; the checks below require that, and that the WebView moved into the new
        // placeholder without reloading.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();

        assertSame(activity, controller.get());
        assertSame(page, readerStatic("ReadBrowser"));
        assertNotSame(before, placeholder(activity));
        assertSame(placeholder(activity), page.getParent());
        assertEquals(BOOK + "#2", shadowOf(page).getLastLoadedUrl());

        Activity recreated = controller.recreate().get(); // a change that the activity does not handle
        // After a full recreate the static WebView still survives and is moved into the new
        // activity's layout.
        assertSame(page, readerStatic("ReadBrowser"));
        assertSame(placeholder(recreated), page.getParent());
    }

    @Test
    public void backShowsHintAndStaysOpen() {
        Activity activity = launch().get();
        activity.onBackPressed();
        assertEquals("Выход - в меню.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void webViewHistoryIsSavedAndRestored() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        WebView page = (WebView) readerStatic("ReadBrowser");
        shadowOf(page).pushEntryToHistory(BOOK); // Robolectric's WebView keeps no history of its own
        Bundle saved = new Bundle();
        // The saved bundle must hold the WebView history in a form a fresh WebView's restoreState
        // reads.
        controller.saveInstanceState(saved);
        WebView copy = new WebView(context);
        copy.restoreState(saved);
        assertEquals(BOOK, copy.copyBackForwardList().getCurrentItem().getUrl());

        // The reverse way: a bundle written by a WebView must reach the reader's static WebView
        // through restoreInstanceState.
        shadowOf(copy).pushEntryToHistory(BOOK + "#2");
        Bundle other = new Bundle();
        copy.saveState(other);
        controller.restoreInstanceState(other);
        assertEquals(BOOK + "#2", page.copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void menuShowsFiveItems() throws Exception {
        Activity activity = launch().get();
        // menu is private and filled when the reader builds its options menu.
        java.lang.reflect.Field field = reader.getDeclaredField("menu");
        field.setAccessible(true);
        Menu menu = (Menu) field.get(activity);
        assertEquals(5, menu.size());
        for (int id : new int[] {R.id.action_find, R.id.action_backward, R.id.action_forward, R.id.action_about, R.id.action_exit}) {
            assertTrue(menu.findItem(id).isVisible());
            assertFalse(menu.findItem(id).getTitle().toString().isEmpty());
        }
    }

    @Test
    public void findSearchesTrimmedPhraseAndCanselDoesNot() throws Exception {
        // Stored before launch; the reader then uses this WebView, which is how the search calls
        // reach it.
        FindingWebView page = new FindingWebView(context);
        reader.getField("ReadBrowser").set(null, page);
        Activity reading = launch().get();
        Activity find = openFromMenu(reading, R.id.action_find, "Find");
        ((EditText) find.findViewById(R.id.findText)).setText("  Волга  ");
        // The padded input "  Волга  " must be trimmed to "Волга" before it is stored and
        // searched.
        find.findViewById(R.id.btnFind).performClick();
        assertEquals("Волга", readerStatic("findText"));
        assertEquals("Волга", page.found);
        assertTrue(find.isFinishing());

        // Cleared so the cancel case can show that findAll was never called.
        page.found = null;
        Activity cansel = openFromMenu(reading, R.id.action_find, "Find");
        ((EditText) cansel.findViewById(R.id.findText)).setText("река");
        cansel.findViewById(R.id.btnCansel).performClick();
        assertNull(page.found);
        assertEquals("Волга", readerStatic("findText"));
        assertTrue(cansel.isFinishing());

        reader.getField("ReadBrowser").set(null, null); // the process died and only Find came back
        // Built with no intent while ReadBrowser is null; pressing Find must still close it.
        Activity restored = Robolectric.buildActivity(Class.forName(pkg + ".Find").asSubclass(Activity.class)).setup().get();
        ((EditText) restored.findViewById(R.id.findText)).setText("Волга");
        restored.findViewById(R.id.btnFind).performClick();
        assertTrue(restored.isFinishing());
    }

    @Test
    public void forwardAndBackwardStepThroughMatches() throws Exception {
        FindingWebView page = new FindingWebView(context);
        reader.getField("ReadBrowser").set(null, page);
        Activity activity = launch().get();
        // Forward then backward must call findNext with true then false, with no search before
        // them.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_forward));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_backward));
        assertEquals(Arrays.asList(true, false), page.steps);
    }

    @Test
    public void aboutOpensWithItsText() throws Exception {
        Activity about = openFromMenu(launch().get(), R.id.action_about, "AboutActivity");
        // The about layout's root must be a single TextView showing about_text.
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(context.getString(R.string.about_text), text.getText().toString());
        assertEquals("О программе", about.getTitle().toString());
    }

    @Test
    public void exitFinishesAndKillsProcess() {
        Activity activity = launch().get();
        // Robolectric records the kill in ShadowProcess instead of ending the test JVM.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_exit));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
