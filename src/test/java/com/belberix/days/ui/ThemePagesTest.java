/*
 * Robolectric tests that open the theme, wallpaper and widget pages of DaysFragmentActivity
 * through open(), tap their grids or colour rows, and then check both the stored preference and
 * what is drawn on screen. The grid helpers lay out the GridView at a fixed size before reading a
 * cell, so its children exist and match the adapter. primary() reads colorPrimary from the
 * activity's resolved theme, and background() reads the bitmap behind the decor view. setUp()
 * resets shared app state before each test. AppTestState.idle() follows each tap so that posted
 * work runs before the assertions.
 */
package com.belberix.days.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belberix.days.AppTestState;
import com.belberix.days.R;
import com.belberix.days.core.modul.DaysEvent;
import com.belberix.days.core.service.DaysEventService;
import com.belberix.days.core.service.ServiceManager;
import com.belberix.days.image.StorageDirs;
import com.belberix.days.util.AppHelper;
import com.belberix.days.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The shadows setting installs NoWallpaper for every test in the class, so the WallpaperManager
 * calls it covers go to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThemePagesTest.NoWallpaper.class)
public class ThemePagesTest {

    /**
     * Robolectric's own WallpaperManager shadow names a class this SDK lacks and fails to load.
     */
    @Implements(WallpaperManager.class)
    public static class NoWallpaper {
        @Implementation
        protected Drawable getDrawable() {
            // Any page that asks for the system wallpaper drawable gets null here.
            return null;
        }
    }

    @Before
    public void setUp() {
        // The version code is stored after the reset, so every activity a test starts sees the
        // value AppHelper.getVersionCode() reports.
        AppTestState.reset();
        PreferenceUtils.setVersionCode(AppHelper.getVersionCode());
    }

    @Test
    public void themeTapRestylesPageAndListAndTheCurrentOneDoesNothing() {
        // The list activity is started first so the test can show that a theme picked on another
        // page also restyles it.
        ActivityController<DaysListActivity> list = Robolectric.buildActivity(DaysListActivity.class).setup();
        ActivityController<DaysFragmentActivity> page = open("theme");
        GridView grid = (GridView) page.get().findViewById(R.id.theme_gv);
        // There are 19 theme cells, and cell 0 is checked before any tap.
        assertEquals(19, grid.getCount());
        assertTrue(checked(grid, 0, R.id.theme_check_v));
        // The colour is read from the cell before the tap, because afterwards the page's views may
        // be rebuilt.
        int red = themeColor(grid, 1);
        grid.performItemClick(null, 1, 1);
        AppTestState.idle();
        assertEquals("Theme.Days.Red", PreferenceUtils.getAppTheme());
        assertEquals(red, primary(page.get()));
        assertEquals(red, primary(list.get()));
        // The grid is looked up again because the views read before the tap may no longer be the
        // ones on screen.
        grid = (GridView) page.get().findViewById(R.id.theme_gv);
        assertFalse(checked(grid, 0, R.id.theme_check_v));
        assertTrue(checked(grid, 1, R.id.theme_check_v));

        // Tapping the theme that is already selected must leave the current activity alive instead
        // of rebuilding it.
        Activity shown = page.get();
        grid.performItemClick(null, 1, 1);
        AppTestState.idle();
        assertFalse(shown.isDestroyed());
    }

    @Test
    public void everyThemeGivesItsOwnColourAndAnUnknownStoredNameFallsBack() {
        ActivityController<DaysFragmentActivity> page = open("theme");
        Set<Integer> colours = new HashSet<>();
        // Counting down from 18 makes every tap a change, since the stored theme starts at cell 0.
        // Counting up would make the first tap a no-op.
        for (int i = 18; i >= 0; i--) {
            GridView grid = (GridView) page.get().findViewById(R.id.theme_gv);
            int colour = themeColor(grid, i);
            grid.performItemClick(null, i, i);
            AppTestState.idle();
            assertEquals("cell " + i, colour, primary(page.get()));
            // HashSet.add returns false on a repeat, so this proves all 19 primary colours differ.
            assertTrue(colours.add(colour));
        }
        PreferenceUtils.setAppTheme("Theme.Days.Gone");
        // A stored theme name that matches no cell still opens the page, with this fixed primary
        // colour.
        assertEquals(0xff8bc34a, primary(open("theme").get()));
    }

    @Test
    public void wallpaperTapStoresTheNameAndMovesTheBackgroundAndCheck() {
        Activity page = open("wallpaper").get();
        GridView grid = (GridView) page.findViewById(R.id.wallpaper_gv);
        // There are 21 wallpaper cells. Cell 0 is the custom tile, which pickFromGallery taps.
        // Cell 1 is checked first, which matches the default "bg1" asserted later.
        assertEquals(21, grid.getCount());
        assertTrue(checked(grid, 1, R.id.wallpaper_check_v));
        grid.performItemClick(null, 3, 3);
        assertEquals("bg3", PreferenceUtils.getTheme());
        // sameAs compares pixels, so the window background must be the bg3 resource itself, not a
        // scaled copy.
        assertTrue(background(page).sameAs(BitmapFactory.decodeResource(page.getResources(), R.drawable.bg3)));
        // Exactly one check mark remains, on the tapped cell.
        for (int i = 0; i < 21; i++) {
            assertEquals("cell " + i, i == 3, checked(grid, i, R.id.wallpaper_check_v));
        }
    }

    @Test
    public void customWallpaperIsCroppedToTheScreenAndAFailedPickChangesNothing() throws IOException {
        Activity page = open("wallpaper").get();
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        // The screen size in pixels that every saved custom image must match.
        int width = page.getResources().getDisplayMetrics().widthPixels, height = page.getResources().getDisplayMetrics().heightPixels;

        // A cancelled pick leaves the stored wallpaper at its default.
        shadowOf(page).receiveResult(pickFromGallery(page), Activity.RESULT_CANCELED, null);
        assertEquals("bg1", PreferenceUtils.getTheme());

        // A wide image, a small one and a screen-sized photo turned a quarter by its EXIF are all
        // scaled to cover the screen, then cropped to it.
        for (int[] size : new int[][]{{width * 5, height, 1}, {width / 4, height / 4, 1}, {width, height, 6}}) {
            Bitmap image = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
            // The JPEG is written first and the EXIF tag afterwards, because saveAttributes
            // rewrites the file that compress produced.
            File file = File.createTempFile("pick", ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(size[2]));
            exif.saveAttributes();
            shadowOf(page).receiveResult(pickFromGallery(page), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            // The saved custom image must be exactly the screen size, whatever the shape of the
            // source.
            try (FileInputStream in = new FileInputStream(StorageDirs.getCustomThemePath())) {
                Bitmap saved = BitmapFactory.decodeStream(in);
                assertEquals(width + "x" + height, saved.getWidth() + "x" + saved.getHeight());
            }
            assertEquals("custom", PreferenceUtils.getTheme());
            // The window background now uses the new custom bitmap.
            assertEquals(width, background(page).getWidth());
        }

        // A pick that cannot be read keeps the wallpaper; a lost custom image falls back to bg1.
        PreferenceUtils.setTheme("bg2");
        // This file is never created, so reading the picked URI fails.
        Uri gone = Uri.fromFile(new File(page.getCacheDir(), "gone.png"));
        shadowOf(page).receiveResult(pickFromGallery(page), Activity.RESULT_OK, new Intent().setData(gone));
        assertEquals("bg2", PreferenceUtils.getTheme());
        PreferenceUtils.setTheme("custom");
        // Deleting the saved image and reopening the page shows the fallback: the bg1 bitmap, with
        // the preference also rewritten to bg1.
        new File(StorageDirs.getCustomThemePath()).delete();
        page = open("wallpaper").get();
        assertTrue(background(page).sameAs(BitmapFactory.decodeResource(page.getResources(), R.drawable.bg1)));
        assertEquals("bg1", PreferenceUtils.getTheme());
    }

    @Test
    public void widgetPreviewShowsTheFirstEventAndThePickerRestylesIt() {
        DaysEventService service = ServiceManager.getInstance().getDaysEventService();
        // The preview is expected to show the first event returned by this query.
        DaysEvent first = service.listEvents(-1, 1).get(0);
        Activity page = open("widget").get();
        // The baseline count of update broadcasts, because opening pages may already have sent
        // some.
        long updates = widgetUpdates();
        // The title string depends on whether the event has expired.
        assertEquals(page.getString(first.expired ? R.string.widget_item_has : R.string.widget_item_from, first.title), text(page, R.id.widget_title_tv));
        assertTrue(text(page, R.id.widget_end_date_tv).endsWith(first.dateText));
        assertEquals("" + first.days, text(page, R.id.widget_days_tv));

        // The bars are set to alpha 0x80, red 0x10, green 0x20 and blue 0x30, which pack into the
        // ARGB int 0x80102030 checked below.
        pickColour(page, R.id.widget_bg_ly, "bg", 0x80, 0x10, 0x20, 0x30);
        assertEquals(0x80102030, PreferenceUtils.getWidgetBgColor());
        assertEquals(0x80102030, ((ColorDrawable) page.findViewById(R.id.widget_remind_rl).getBackground()).getColor());
        // Each confirmed colour pick sends exactly one widget update broadcast.
        assertEquals(updates + 1, widgetUpdates());
        pickColour(page, R.id.widget_text_ly, "text", 0xff, 0xff, 0, 0);
        assertEquals(0xffff0000, PreferenceUtils.getWidgetTextColor());
        assertEquals(0xffff0000, ((TextView) page.findViewById(R.id.widget_days_tv)).getCurrentTextColor());
        assertEquals(updates + 2, widgetUpdates());

        // With every event deleted, the preview falls back to fixed placeholder text and the day
        // count 66.
        for (DaysEvent event : service.listEvents(-1, 0)) {
            service.deleteEvent(event.id);
        }
        page = open("widget").get();
        assertEquals("距离xxx还有", text(page, R.id.widget_title_tv));
        assertEquals("66", text(page, R.id.widget_days_tv));
    }

    /**
     * visible() attaches the window so views can be found and clicked. The idle call lets work
     * posted during creation finish before the controller is returned.
     */
    private static ActivityController<DaysFragmentActivity> open(String fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DaysFragmentActivity.class).putExtra("fragment", fragment);
        ActivityController<DaysFragmentActivity> controller = Robolectric.buildActivity(DaysFragmentActivity.class, intent).setup().visible();
        AppTestState.idle();
        return controller;
    }

    private static int primary(Activity activity) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so data holds the final colour value and not a
        // resource id.
        activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    /**
     * A GridView creates no children until it is laid out, so it is measured and laid out on each
     * call. This is 480 wide and 8000 tall, which lets a child index match the adapter position
     * while all rows fit from the top.
     */
    private static View cell(GridView grid, int position) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 8000);
        return grid.getChildAt(position);
    }

    private static int themeColor(GridView grid, int position) {
        return ((ColorDrawable) cell(grid, position).findViewById(R.id.theme_bg_v).getBackground()).getColor();
    }

    private static boolean checked(GridView grid, int position, int checkId) {
        // A cell counts as checked only while its check view is VISIBLE. INVISIBLE and GONE both
        // read as unchecked.
        return cell(grid, position).findViewById(checkId).getVisibility() == View.VISIBLE;
    }

    private static Bitmap background(Activity activity) {
        // This cast fails with ClassCastException if the background is not a BitmapDrawable.
        return ((BitmapDrawable) activity.getWindow().getDecorView().getBackground()).getBitmap();
    }

    /**
     * Taps the custom tile, picks the gallery and returns the intent the page started.
     */
    private static Intent pickFromGallery(Activity page) {
        ((GridView) page.findViewById(R.id.wallpaper_gv)).performItemClick(null, 0, 0);
        // The chooser dialog is confirmed by its first item, then item 1 (the gallery source) is
        // picked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("拍照", dialog.getListView().getAdapter().getItem(0));
        dialog.getListView().performItemClick(null, 1, 1);
        // The intent the page started for a result; receiveResult needs it to route the reply back
        // to the page.
        return shadowOf(page).getNextStartedActivityForResult().intent;
    }

    /**
     * argb holds four values, in the same alpha, red, green, blue order as the bars array below.
     */
    private static void pickColour(Activity page, int rowId, String tag, int... argb) {
        page.findViewById(rowId).performClick();
        AppTestState.idle();
        // The colour row opens a DialogFragment under the given tag. Its view holds the four
        // SeekBars and the OK button.
        View picker = ((DialogFragment) ((DaysFragmentActivity) page).getSupportFragmentManager().findFragmentByTag(tag)).getView();
        int[] bars = {R.id.color_picker_alpha_sb, R.id.color_picker_red_sb, R.id.color_picker_green_sb, R.id.color_picker_blue_sb};
        for (int i = 0; i < 4; i++) {
            ((SeekBar) picker.findViewById(bars[i])).setProgress(argb[i]);
        }
        // Idling after OK lets the page apply the colour and send its widget update before the
        // caller checks.
        picker.findViewById(R.id.color_picker_ok_btn).performClick();
        AppTestState.idle();
    }

    private static long widgetUpdates() {
        // Counts every update broadcast sent by the application so far in the test. Callers
        // compare this against a baseline.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "com.belberix.days.action.APPWIDGET_UPDATE".equals(intent.getAction())).count();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
