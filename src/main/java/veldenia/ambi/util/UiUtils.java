package veldenia.ambi.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import veldenia.ambi.model.Positioned;
import veldenia.ambi.pages.PopupFragment;
import veldenia.ambi.ui.Casa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the pages and the model: resources, dialogs, page navigation, keyboard,
 * view styling, drag and drop, timing, photos, comparisons, bytes and files.
 */
public class UiUtils {

    // Theme colours, set by UI.changeTheme before it calls refreshColors.
    public static int highlightColor;
    public static int highlightColorDark;
    public static int highlightColorTab;
    public static int tabGray;
    public static int lightGray;
    public static int red;

    // Derived from the theme colours by refreshColors.
    public static int HIGHLIGHT_COLOR, accentColor, tintColor, textColor, titleColor, alertColor,
            disabledTextColor, inactiveTextColor;
    public static LightingColorFilter accentFilter, checkedFilter, checkedTint, editTextColorFilter, editTint,
            highlightColorFilter, highlightFilter, iconColorFilter, iconFilter, imageTint,
            inputColorFilter, tintFilter, badgeColorFilter, badgeFilter;
    public static LightingColorFilter helpIconFilter, helpIconStyle, helpIconTint, helpItemStyle, helpTint,
            iconColor, ICON_COLOR, ICON_TINT;
    public static LightingColorFilter disabledColorFilter, warningFilter;

    // Dialogs shown through showDialog that are not dismissed yet.
    private static final List<DialogHandle> dialogs = Collections.synchronizedList(new ArrayList<>());
    // The field the keyboard was last opened for; hideKeyboard() closes it.
    private static WeakReference<View> keyboardView = new WeakReference<>(null);

    /**
     * Static state outlives a recreated activity, so Casa.onCreate clears it here.
     */
    public static void init() {
        dialogs.clear();
        keyboardView = new WeakReference<>(null);
    }

    /**
     * Rebuilds the colours and filters from the theme colours. A filter with multiplier 0 and the
     * colour as addend paints every pixel in that colour and keeps its alpha.
     */
    public static void refreshColors() {
        HIGHLIGHT_COLOR = accentColor = tintColor = highlightColor;
        textColor = highlightColorDark;
        titleColor = tabGray;
        alertColor = red;
        disabledTextColor = inactiveTextColor = lightGray;
        accentFilter = checkedFilter = checkedTint = editTextColorFilter = editTint = highlightColorFilter
                = highlightFilter = iconColorFilter = iconFilter = imageTint = inputColorFilter = tintFilter
                = badgeColorFilter = badgeFilter = new LightingColorFilter(0, highlightColor);
        helpIconFilter = helpIconStyle = helpIconTint = helpItemStyle = helpTint = iconColor = ICON_COLOR
                = ICON_TINT = new LightingColorFilter(0, highlightColor);
        disabledColorFilter = new LightingColorFilter(0, lightGray);
        warningFilter = new LightingColorFilter(0, red);
    }

    // ---- Resources and strings

    public static Resources getResources(Context context) {
        return context.getResources();
    }

    public static Resources getDisplayResources(Context context) {
        return getResources(context);
    }

    public static Resources getThemedResources(Context context) {
        return getResources(context);
    }

    public static Resources resourcesOf(Context context) {
        return getResources(context);
    }

    /**
     * The activity's own context, for reading themed values such as colours.
     */
    public static Context themeContext(Context context) {
        return context;
    }

    public static Context getThemedContext(Context context) {
        return themeContext(context);
    }

    public static Context resolveContext(Context context) {
        return themeContext(context);
    }

    public static int resolveColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    public static Drawable loadDrawable(Context context, int drawableRes) {
        return getDrawable(context, drawableRes);
    }

    public static Drawable getIcon(Context context, int drawableRes) {
        return getDrawable(context, drawableRes);
    }

    public static Drawable getThemedDrawable(Context context, int drawableRes) {
        return getDrawable(context, drawableRes);
    }

    public static String getString(Context context, int stringRes) {
        return context.getString(stringRes);
    }

    public static String getString(Context context, int stringRes, Object... args) {
        return formatString(context, stringRes, args);
    }

    public static String getStringRes(Context context, int stringRes) {
        return getString(context, stringRes);
    }

    public static String getText(Context context, int stringRes) {
        return getString(context, stringRes);
    }

    public static String loadString(Context context, int stringRes) {
        return getString(context, stringRes);
    }

    public static String resolveString(Context context, int stringRes) {
        return getString(context, stringRes);
    }

    public static String formatString(Context context, int stringRes, Object... args) {
        return context.getString(stringRes, args);
    }

    public static String formatText(Context context, int stringRes, Object... args) {
        return formatString(context, stringRes, args);
    }

    public static String getFormatted(Context context, int stringRes, Object... args) {
        return formatString(context, stringRes, args);
    }

    public static String getFormattedString(Context context, int stringRes, Object... args) {
        return formatString(context, stringRes, args);
    }

    /**
     * A resource id other than -1 wins over the text.
     */
    public static void setText(Context context, TextView view, int stringRes, String text) {
        view.setText(stringRes != -1 ? getString(context, stringRes) : text);
    }

    public static void clearText(TextView view) {
        view.setText(null);
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    // ---- Numbers, durations and versions as text

    /**
     * The number in the digits of the app's current locale.
     */
    public static String formatNumber(Context context, int value) {
        return NumberFormat.getIntegerInstance(context.getResources().getConfiguration().locale).format(value);
    }

    public static String formatCount(Context context, int count) {
        return formatNumber(context, count);
    }

    public static String formatUnitCount(Context context, int count) {
        return formatNumber(context, count);
    }

    public static String formatType(Context context, int value) {
        return formatNumber(context, value);
    }

    /**
     * Seconds as m:ss, or h:mm:ss from an hour on: 75 gives "1:15", 3725 gives "1:02:05". 0 gives
     * zeroText when there is one.
     */
    public static String formatDuration(int seconds, String zeroText) {
        if (seconds == 0 && zeroText != null) {
            return zeroText;
        }
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatOrDefault(int seconds, String zeroText) {
        return formatDuration(seconds, zeroText);
    }

    public static String formatTimeout(int minutes, String zeroText) {
        return formatDuration(minutes * 60, zeroText);
    }

    /**
     * A firmware version holds the major number in the high byte and the minor in the low byte:
     * 0x0213 gives "2.19".
     */
    public static String formatVersion(int version) {
        return String.format(Locale.US, "%d.%d", version >> 8 & 0xff, version & 0xff);
    }

    public static String versionString(int version) {
        return formatVersion(version);
    }

    public static String getFirmwareVersion(int version) {
        return formatVersion(version);
    }

    /**
     * One number per byte, joined by dots: 01 02 gives "1.2".
     */
    public static String formatVersion(byte[] version) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; version != null && i < version.length; i++) {
            sb.append(i > 0 ? "." : "").append(version[i] & 0xff);
        }
        return sb.toString();
    }

    public static String formatVersion(String version) {
        return version != null ? version.trim() : "";
    }

    /**
     * The lowest length bits, highest first when msbFirst is set. A separator other than 0 goes
     * between groups of four bits: 0xA5 over 8 bits gives "1010:0101".
     */
    public static String formatBits(long value, int length, boolean msbFirst, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i > 0 && i % 4 == 0 && separator != 0) {
                sb.append(separator);
            }
            int bit = msbFirst ? length - 1 - i : i;
            sb.append((value >> bit & 1) != 0 ? '1' : '0');
        }
        return sb.toString();
    }

    public static String capitalize(Locale locale, String text, int count) {
        if (text == null || text.length() < count) {
            return text;
        }
        return text.substring(0, count).toUpperCase(locale) + text.substring(count);
    }

    public static long getBuildTime(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null ? info.lastUpdateTime : 0;
    }

    public static String buildTime(Context context) {
        return new Date(getBuildTime(context)).toString();
    }

    public static int getBuildNumber(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            CasaLog.error("packageInfo " + e, e);
            return null;
        }
    }

    // ---- Logging

    public static void log(String msg) {
        CasaLog.info(msg);
    }

    public static void trace(String msg) {
        log(msg);
    }

    public static void logTiming(String msg) {
        log("timing " + msg + " at " + SystemClock.uptimeMillis() + " ms");
    }

    // ---- Dialogs

    /**
     * The shown dialog; DialogFragment.dismiss closes it and getDialog gives the AlertDialog.
     */
    public static class DialogHandle extends DialogFragment {
        AlertDialog.Builder builder;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A handle recreated by the system has no builder.
            return builder != null ? builder.create() : super.onCreateDialog(savedInstanceState);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            dialogs.remove(this);
        }

        /**
         * Replaces the message of the shown dialog, which must have been built with one.
         */
        public void setMessage(CharSequence message) {
            if (getDialog() instanceof AlertDialog) {
                ((AlertDialog) getDialog()).setMessage(message);
            }
        }
    }

    /**
     * -1 leaves out a title, message or button; a text is used when its resource id is -1.
     */
    public static AlertDialog.Builder createBuilder(Context context, int titleRes, String title, int messageRes, String message,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titleRes != -1) {
            builder.setTitle(titleRes);
        } else if (title != null) {
            builder.setTitle(title);
        }
        if (messageRes != -1) {
            builder.setMessage(messageRes);
        } else if (message != null) {
            builder.setMessage(message);
        }
        if (positiveRes != -1) {
            builder.setPositiveButton(positiveRes, positive);
        }
        if (negativeRes != -1) {
            builder.setNegativeButton(negativeRes, negative);
        }
        return builder;
    }

    public static AlertDialog.Builder buildAlert(Context context, int titleRes, String title, int messageRes, String message,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return createBuilder(context, titleRes, title, messageRes, message, positiveRes, positive, negativeRes, negative);
    }

    public static AlertDialog.Builder buildDialog(Context context, int titleRes, String title, int messageRes, String message,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return createBuilder(context, titleRes, title, messageRes, message, positiveRes, positive, negativeRes, negative);
    }

    public static AlertDialog.Builder createAlert(Context context, int titleRes, String title, int messageRes, String message,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return createBuilder(context, titleRes, title, messageRes, message, positiveRes, positive, negativeRes, negative);
    }

    public static AlertDialog.Builder createDialog(Context context, int titleRes, String title, int messageRes, String message,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return createBuilder(context, titleRes, title, messageRes, message, positiveRes, positive, negativeRes, negative);
    }

    public static AlertDialog.Builder createDialogBuilder(Context context, int titleRes, String title, int messageRes, String message,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return createBuilder(context, titleRes, title, messageRes, message, positiveRes, positive, negativeRes, negative);
    }

    public static AlertDialog.Builder dialogBuilder(Context context, int titleRes, String title, int messageRes, String message,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return createBuilder(context, titleRes, title, messageRes, message, positiveRes, positive, negativeRes, negative);
    }

    /**
     * Shows the built dialog at once under tag; it stays tracked until dismissed.
     */
    public static DialogHandle showDialog(FragmentActivity activity, String tag, AlertDialog.Builder builder, boolean cancelable) {
        DialogHandle handle = new DialogHandle();
        handle.builder = builder;
        handle.setCancelable(cancelable);
        // A cloud reply's callback runs on the model's thread: the dialog is shown from the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                handle.showNow(activity.getSupportFragmentManager(), tag);
            } catch (IllegalStateException e) {
                // Asked for while a page starts (inside a fragment transaction): shown once it has run.
                handle.show(activity.getSupportFragmentManager(), tag);
            }
        } else {
            dialogs.add(handle);
            new Handler(Looper.getMainLooper()).post(() -> {
                // Dismissed before it could be shown: it stays closed.
                if (dialogs.contains(handle)) {
                    handle.showNow(activity.getSupportFragmentManager(), tag);
                }
            });
            return handle;
        }
        dialogs.add(handle);
        return handle;
    }

    public static DialogHandle createDialog(FragmentActivity activity, String tag, AlertDialog.Builder builder, boolean cancelable) {
        return showDialog(activity, tag, builder, cancelable);
    }

    public static DialogHandle showAlert(FragmentActivity activity, String tag, AlertDialog.Builder builder, boolean cancelable) {
        return showDialog(activity, tag, builder, cancelable);
    }

    public static DialogHandle showNameDialog(FragmentActivity activity, String tag, AlertDialog.Builder builder, boolean cancelable) {
        return showDialog(activity, tag, builder, cancelable);
    }

    private static DialogHandle show(FragmentActivity activity, String tag, int titleRes, String title, int messageRes, String message,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return showDialog(activity, tag, createBuilder(activity, titleRes, title, messageRes, message, positiveRes, positive, negativeRes, negative), true);
    }

    // A message and up to two buttons.
    public static DialogHandle showDialog(FragmentActivity activity, String tag, int messageRes,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return show(activity, tag, -1, null, messageRes, null, positiveRes, positive, negativeRes, negative);
    }

    public static DialogHandle showAlert(FragmentActivity activity, String tag, int messageRes,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return showDialog(activity, tag, messageRes, positiveRes, positive, negativeRes, negative);
    }

    public static DialogHandle showAlertDialog(FragmentActivity activity, String tag, int messageRes,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return showDialog(activity, tag, messageRes, positiveRes, positive, negativeRes, negative);
    }

    public static DialogHandle showConfirmDialog(FragmentActivity activity, String tag, int messageRes,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return showDialog(activity, tag, messageRes, positiveRes, positive, negativeRes, negative);
    }

    public static DialogHandle showMessage(FragmentActivity activity, String tag, int messageRes,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return showDialog(activity, tag, messageRes, positiveRes, positive, negativeRes, negative);
    }

    // A title, a message and up to two buttons.
    public static DialogHandle showDialog(FragmentActivity activity, String tag, int titleRes, int messageRes,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return show(activity, tag, titleRes, null, messageRes, null, positiveRes, positive, negativeRes, negative);
    }

    public static DialogHandle showAlert(FragmentActivity activity, String tag, int titleRes, int messageRes,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return showDialog(activity, tag, titleRes, messageRes, positiveRes, positive, negativeRes, negative);
    }

    public static DialogHandle showConfirmDialog(FragmentActivity activity, String tag, int titleRes, int messageRes,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return showDialog(activity, tag, titleRes, messageRes, positiveRes, positive, negativeRes, negative);
    }

    // A title and a message as text, and up to two buttons.
    public static DialogHandle showDialog(FragmentActivity activity, String tag, String title, String message,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return show(activity, tag, -1, title, -1, message, positiveRes, positive, negativeRes, negative);
    }

    public static DialogHandle showConfirmDialog(FragmentActivity activity, String tag, String title, String message,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return showDialog(activity, tag, title, message, positiveRes, positive, negativeRes, negative);
    }

    public static DialogHandle showConfirmation(FragmentActivity activity, String tag, String title, String message,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return showDialog(activity, tag, title, message, positiveRes, positive, negativeRes, negative);
    }

    public static DialogHandle showTextAlert(FragmentActivity activity, String tag, String title, String message,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return showDialog(activity, tag, title, message, positiveRes, positive, negativeRes, negative);
    }

    public static DialogHandle confirmWithTitle(FragmentActivity activity, String tag, String title, String message,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return showDialog(activity, tag, title, message, positiveRes, positive, negativeRes, negative);
    }

    // A message as text and up to two buttons.
    public static DialogHandle confirm(FragmentActivity activity, String tag, String message,
            int positiveRes, DialogInterface.OnClickListener positive, int negativeRes, DialogInterface.OnClickListener negative) {
        return show(activity, tag, -1, null, -1, message, positiveRes, positive, negativeRes, negative);
    }

    /**
     * Closes every dialog shown through showDialog that is still open.
     */
    public static void dismissDialogs() {
        for (DialogHandle handle : new ArrayList<>(dialogs)) {
            dismissDialog(handle);
        }
        dialogs.clear();
    }

    public static void dismissDialog() {
        dismissDialogs();
    }

    public static void dismissAllDialogs() {
        dismissDialogs();
    }

    public static void dismissActiveDialog() {
        dismissDialogs();
    }

    public static void dismissAlert() {
        dismissDialogs();
    }

    public static void closeDialog() {
        dismissDialogs();
    }

    public static void hideProgress() {
        dismissDialogs();
    }

    public static void dismissProgress() {
        dismissDialogs();
    }

    public static void clearSelection() {
        dismissDialogs();
    }

    /**
     * Null, or a dialog already gone, is ignored.
     */
    public static void dismissDialog(DialogFragment dialog) {
        if (dialog != null && dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    public static void dismiss(DialogFragment dialog) {
        dismissDialog(dialog);
    }

    /**
     * While a dialog is open the UI counts as busy.
     */
    public static boolean hasBusyState() {
        return !dialogs.isEmpty();
    }

    /**
     * Makes an overlay dialog's window cover the whole screen.
     */
    public static void adjustDialogWindow(Dialog dialog, Fragment owner) {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public static void setDialogOwner(Dialog dialog, Fragment owner) {
        adjustDialogWindow(dialog, owner);
    }

    // ---- Page navigation

    public static FragmentTransaction beginTransaction(FragmentManager manager) {
        return manager.beginTransaction();
    }

    /**
     * Runs pending transactions, so that a fragment shown next sees the manager up to date.
     */
    public static void prepareFragmentManager(FragmentManager manager) {
        manager.executePendingTransactions();
    }

    /**
     * Called by HelpFragment.show, also from a popup page's onViewCreated while the manager runs
     * that page's transaction: no transaction may be run from here.
     */
    public static void detachFragments(FragmentManager manager) {
    }

    public static void beforeBackStackClear(FragmentManager manager) {
        prepareFragmentManager(manager);
    }

    public static void prepareTransaction(FragmentTransaction transaction) {
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    }

    /**
     * Detaches the current page and attaches the other one, which was detached before.
     */
    public static void replacePage(FragmentTransaction transaction, Fragment current, Fragment next) {
        transaction.detach(current);
        transaction.attach(next);
    }

    /**
     * Shows page again over parent; a parent that is a popup stays attached below it.
     */
    public static void showFragment(FragmentTransaction transaction, PopupFragment parent, Fragment page) {
        if (!parent.isPopup()) {
            transaction.detach(parent);
        }
        transaction.attach(page);
    }

    /**
     * Pops every back stack entry, before a transaction committed after this call runs.
     */
    public static void resetBackStack(FragmentManager manager) {
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Pops the top page off the manager pages under parent live in: the parent's child manager,
     * or the activity's without a parent. A popup is its own parent and was shown in the
     * activity's manager. The pop runs at once; an empty back stack pops nothing. Callers pass
     * the page that opened a list as well (a picked row closes the list and the page goes on:
     * TaggedItemClickListener, LanguageClickListener, a network row of the scanner's list).
     */
    public static void closePage(FragmentActivity activity, PopupFragment parent, Fragment page) {
        FragmentManager manager = parent != null && parent != page ? parent.getChildManager() : activity.getSupportFragmentManager();
        manager.popBackStackImmediate();
    }

    public static void closePopup(FragmentActivity activity, PopupFragment parent, Fragment page) {
        closePage(activity, parent, page);
    }

    public static void dismissPage(FragmentActivity activity, PopupFragment parent, Fragment page) {
        closePage(activity, parent, page);
    }

    public static void dismissPopup(FragmentActivity activity, PopupFragment parent, Fragment page) {
        closePage(activity, parent, page);
    }

    public static void goBack(FragmentActivity activity, PopupFragment parent, Fragment page) {
        closePage(activity, parent, page);
    }

    public static void navigateBack(FragmentActivity activity, PopupFragment parent, Fragment page) {
        closePage(activity, parent, page);
    }

    public static void navigateTo(FragmentActivity activity, PopupFragment parent, Fragment page) {
        closePage(activity, parent, page);
    }

    public static void popBack(FragmentActivity activity, PopupFragment parent, Fragment page) {
        closePage(activity, parent, page);
    }

    public static void popFragment(FragmentActivity activity, PopupFragment parent, Fragment page) {
        closePage(activity, parent, page);
    }

    public static void popPage(FragmentActivity activity, PopupFragment parent, Fragment page) {
        closePage(activity, parent, page);
    }

    public static void popToPage(FragmentActivity activity, PopupFragment parent, Fragment page) {
        closePage(activity, parent, page);
    }

    public static void removeFromStack(FragmentActivity activity, PopupFragment parent, Fragment page) {
        closePage(activity, parent, page);
    }

    public static void returnToPage(FragmentActivity activity, PopupFragment parent, Fragment page) {
        closePage(activity, parent, page);
    }

    public static void returnToParent(FragmentActivity activity, PopupFragment parent, Fragment page) {
        closePage(activity, parent, page);
    }

    public static void showFragment(FragmentActivity activity, PopupFragment parent, Fragment page) {
        closePage(activity, parent, page);
    }

    public static void setupActionBar(FragmentActivity activity, PopupFragment parent, Fragment page) {
        closePage(activity, parent, page);
    }

    /**
     * The page builds its views again (its callers log "createViews"): it is detached and attached
     * in the manager it lives in, so createChildView and onSetup run anew.
     */
    public static void removeFromNavigation(PopupFragment page) {
        FragmentManager manager = page.getFragmentManager();
        if (manager != null && !manager.isStateSaved() && !page.isDetached()) {
            beginTransaction(manager).detach(page).attach(page).commit();
        }
    }

    /**
     * The page on top again takes the navigation bar back.
     */
    public static void resetToRoot(PopupFragment page) {
        page.updateNavigation(false);
    }

    public static void refreshPage(PopupFragment page) {
        resetToRoot(page);
    }

    /**
     * Whether two lookups found the same method, declared by the same class.
     */
    public static boolean sameMethod(Method a, Method b) {
        return a.equals(b);
    }

    // ---- Keyboard and text fields

    /**
     * Focuses the field and opens the keyboard for it once the field is attached to a window.
     */
    public static void showKeyboard(Context context, EditText field) {
        keyboardView = new WeakReference<View>(field);
        field.requestFocus();
        field.post(() -> ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(field, InputMethodManager.SHOW_IMPLICIT));
    }

    public static void openKeyboard(Context context, EditText field) {
        showKeyboard(context, field);
    }

    public static void focusInput(Context context, EditText field) {
        showKeyboard(context, field);
    }

    /**
     * Closes the keyboard of the window view is in, or of the activity's window without a view.
     */
    public static void hideKeyboard(View view, Activity activity, PopupFragment parent) {
        if (view == null && activity != null && activity.getWindow() != null) {
            view = activity.getWindow().getDecorView();
        }
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void closeMenus(View view, Activity activity, PopupFragment parent) {
        hideKeyboard(view, activity, parent);
    }

    public static void setupActionBar(View view, Activity activity, PopupFragment parent) {
        hideKeyboard(view, activity, parent);
    }

    /**
     * Closes the keyboard last opened through showKeyboard.
     */
    public static void hideKeyboard() {
        hideKeyboard(keyboardView.get(), null, null);
        keyboardView = new WeakReference<>(null);
    }

    /**
     * Hands editor actions of every text field under view to listener, and reports the keyboard
     * showing and hiding to the UI; hiding also reaches listener as IME_ACTION_DONE.
     */
    public static void setupEditors(Casa casa, View view, TextView.OnEditorActionListener listener) {
        setEditorListener(view, listener);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new EditorOwner(casa, view, listener));
    }

    private static void setEditorListener(View view, TextView.OnEditorActionListener listener) {
        if (view instanceof EditText) {
            ((EditText) view).setOnEditorActionListener(listener);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setEditorListener(((ViewGroup) view).getChildAt(i), listener);
            }
        }
    }

    public static void setupPage(Casa casa, View view, TextView.OnEditorActionListener listener) {
        setupEditors(casa, view, listener);
    }

    public static void setupView(Casa casa, View view, TextView.OnEditorActionListener listener) {
        setupEditors(casa, view, listener);
    }

    public static void initView(Casa casa, View view, TextView.OnEditorActionListener listener) {
        setupEditors(casa, view, listener);
    }

    public static void attachListeners(Casa casa, View view, TextView.OnEditorActionListener listener) {
        setupEditors(casa, view, listener);
    }

    /**
     * Tints the field's underline with the highlight colour.
     */
    public static void styleEditText(Context context, EditText field) {
        if (field.getBackground() != null) {
            field.getBackground().mutate().setColorFilter(editTint);
        }
    }

    public static void styleField(Context context, EditText field) {
        styleEditText(context, field);
    }

    public static void styleView(Context context, EditText field) {
        styleEditText(context, field);
    }

    public static void prepareInput(Context context, EditText field) {
        styleEditText(context, field);
    }

    public static void prepareTextField(Context context, EditText field) {
        styleEditText(context, field);
    }

    public static void setupEditText(Context context, EditText field) {
        styleEditText(context, field);
    }

    public static void setupField(Context context, EditText field) {
        styleEditText(context, field);
    }

    public static void setupTextInput(Context context, EditText field) {
        styleEditText(context, field);
    }

    public static void styleView(Context context, SeekBar bar) {
        if (bar.getProgressDrawable() != null) {
            bar.getProgressDrawable().mutate().setColorFilter(highlightFilter);
        }
    }

    public static boolean isValid(String text) {
        return hasText(text);
    }

    public static boolean isValidName(String text) {
        return hasText(text);
    }

    // ---- Views

    /**
     * A horizontal line in the light grey of the theme, 1 dp high.
     */
    public static LinearLayout createDivider(Context context) {
        LinearLayout divider = new LinearLayout(context);
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(context, 1)));
        divider.setBackgroundColor(lightGray);
        return divider;
    }

    public static View createSeparator(Context context) {
        return createDivider(context);
    }

    /**
     * Empty space 20 dp high between sections.
     */
    public static View createSpacer(Context context) {
        View spacer = new View(context);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(context, 20)));
        return spacer;
    }

    public static View createPaddingView(Context context) {
        return createSpacer(context);
    }

    /**
     * A menu action view: the icon tinted with the highlight colour, at least width pixels wide.
     */
    public static ImageView createIconView(Context context, int drawableRes, int width) {
        ImageView view = new ImageView(context);
        view.setImageDrawable(getDrawable(context, drawableRes));
        view.setColorFilter(iconFilter);
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setMinimumWidth(width);
        return view;
    }

    public static TextView createTextView(Context context, int stringRes, int width) {
        TextView view = new TextView(context);
        view.setText(stringRes);
        view.setTextColor(highlightColor);
        view.setGravity(Gravity.CENTER);
        view.setMinWidth(width);
        return view;
    }

    /**
     * Puts the drawable into view, painted in the colour resource.
     */
    public static void setIcon(Context context, ImageView view, int drawableRes, int colorRes) {
        Drawable drawable = getDrawable(context, drawableRes).mutate();
        drawable.setColorFilter(new LightingColorFilter(0, resolveColor(context, colorRes)));
        view.setImageDrawable(drawable);
    }

    public static void setTintedIcon(Context context, ImageView view, int drawableRes, int colorRes) {
        setIcon(context, view, drawableRes, colorRes);
    }

    public static void tintImage(Context context, ImageView view, int drawableRes, int colorRes) {
        setIcon(context, view, drawableRes, colorRes);
    }

    /**
     * The picture of an empty page, in the highlight colour when highlighted, else in light grey.
     */
    public static void tintImage(Context context, ImageView view, boolean highlighted) {
        view.setColorFilter(highlighted ? highlightFilter : disabledColorFilter);
    }

    public static void applyTint(Context context, ImageView view, boolean highlighted) {
        tintImage(context, view, highlighted);
    }

    public static void setupEmptyImage(Context context, ImageView view, boolean highlighted) {
        tintImage(context, view, highlighted);
    }

    public static void styleEmptyImage(Context context, ImageView view, boolean highlighted) {
        tintImage(context, view, highlighted);
    }

    public static void showLampImage(Context context, ImageView view, boolean highlighted) {
        tintImage(context, view, highlighted);
    }

    public static void disableLabel(TextView label) {
        label.setTextColor(disabledTextColor);
    }

    /**
     * Raised views cast a 4 dp shadow; the flat style has none.
     */
    public static void setRaised(View view, boolean raised) {
        view.setElevation(raised ? dpToPx(view.getContext(), 4) : 0);
    }

    public static void applyFlatStyle(View view) {
        setRaised(view, false);
    }

    /**
     * Animated, the view pops in from nothing; otherwise any running animation stops and the view
     * is at full size.
     */
    public static void animateButton(View view, boolean animated) {
        view.animate().cancel();
        view.setAlpha(1);
        if (animated) {
            view.setScaleX(0);
            view.setScaleY(0);
            view.animate().scaleX(1).scaleY(1).setDuration(200).start();
        } else {
            view.setScaleX(1);
            view.setScaleY(1);
        }
    }

    public static void setViewAnimated(View view, boolean animated) {
        animateButton(view, animated);
    }

    public static void resetView(View view) {
        animateButton(view, false);
    }

    public static void setClipping(ViewGroup group, boolean clipChildren, boolean clipToPadding) {
        group.setClipChildren(clipChildren);
        group.setClipToPadding(clipToPadding);
    }

    public static void updateGroupState(ViewGroup group, boolean clipChildren, boolean clipToPadding) {
        setClipping(group, clipChildren, clipToPadding);
    }

    /**
     * A scroll view filling the page, holding the layout as its only child. Without items the
     * scroll bar is off.
     */
    public static ScrollView inflateScrollPage(Context context, LayoutInflater inflater, ViewGroup container, int layoutRes, boolean hasItems) {
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(hasItems);
        scrollView.addView(inflater.inflate(layoutRes, scrollView, false));
        return scrollView;
    }

    public static ScrollView inflateScrollView(Context context, LayoutInflater inflater, ViewGroup container, int layoutRes, boolean hasItems) {
        return inflateScrollPage(context, inflater, container, layoutRes, hasItems);
    }

    public static ScrollView inflatePage(Context context, LayoutInflater inflater, ViewGroup container, int layoutRes, boolean hasItems) {
        return inflateScrollPage(context, inflater, container, layoutRes, hasItems);
    }

    public static ScrollView inflateOrEmpty(Context context, LayoutInflater inflater, ViewGroup container, int layoutRes, boolean hasItems) {
        return inflateScrollPage(context, inflater, container, layoutRes, hasItems);
    }

    // ---- Grids and drag and drop

    /**
     * Columns fill the width, with the spare space spread between them.
     */
    public static void setupGrid(Context context, PopupFragment parent, GridView grid) {
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        grid.setGravity(Gravity.CENTER);
    }

    public static void configureGrid(Context context, PopupFragment parent, GridView grid) {
        setupGrid(context, parent, grid);
    }

    /**
     * Large cells are 110 dp wide, compact ones 80 dp.
     */
    public static void configureGrid(Context context, GridView grid, boolean large) {
        grid.setColumnWidth(dpToPx(context, large ? 110 : 80));
    }

    public static void configureGrid(Context context, GridView grid) {
        configureGrid(context, grid, true);
    }

    /**
     * Cells are 110 dp wide, or 124 dp for the wide variant.
     */
    public static void applyGridStyle(Context context, GridView grid, boolean wide) {
        grid.setColumnWidth(dpToPx(context, wide ? 124 : 110));
    }

    public static void applyGridStyle(Context context, GridView grid) {
        applyGridStyle(context, grid, false);
    }

    /**
     * Makes a grid cell at least as tall as the column is wide, so that rows line up evenly.
     */
    public static void layoutGridCell(GridView grid, int count, int position, View cell) {
        cell.setMinimumHeight(grid.getColumnWidth());
    }

    /**
     * The cell's distance from the top of the grid, for setSelectionFromTop.
     */
    public static int getOffsetInGrid(View cell, GridView grid) {
        return cell.getTop();
    }

    public static int getScrollOffset(View cell, GridView grid) {
        return getOffsetInGrid(cell, grid);
    }

    public static void highlightGridItem(Context context, GridView grid, int position) {
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        if (cell instanceof ViewGroup) {
            setDragHighlight(context, (ViewGroup) cell, 1);
        }
    }

    /**
     * The grid position under the drag point, or last when the point is over no cell.
     */
    public static int findDragPosition(Context context, GridView grid, DragEvent event, int last) {
        int position = grid.pointToPosition(Math.round(event.getX()), Math.round(event.getY()));
        return position != AdapterView.INVALID_POSITION ? position : last;
    }

    /**
     * Scrolls the grid while a drag is in its top or bottom fifth, then gives findDragPosition.
     */
    public static int autoScrollGrid(Context context, GridView grid, DragEvent event, int last) {
        if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
            int edge = grid.getHeight() / 5;
            if (event.getY() < edge) {
                grid.smoothScrollBy(-edge / 2, 100);
            } else if (event.getY() > grid.getHeight() - edge) {
                grid.smoothScrollBy(edge / 2, 100);
            }
        }
        return findDragPosition(context, grid, event, last);
    }

    public static boolean startDrag(Context context, View view, ClipData data, View.DragShadowBuilder shadow, Object localState, int flags) {
        return view.startDrag(data, shadow, localState, flags);
    }

    /**
     * The object the drag was started with.
     */
    public static Object getLocalState(Context context, DragEvent event) {
        return event.getLocalState();
    }

    public static Object getDragData(Context context, DragEvent event) {
        return getLocalState(context, event);
    }

    public static Object getDragPayload(Context context, DragEvent event) {
        return getLocalState(context, event);
    }

    public static Object getDragState(Context context, DragEvent event) {
        return getLocalState(context, event);
    }

    public static Object getDragObject(Context context, DragEvent event) {
        return getLocalState(context, event);
    }

    /**
     * 0 marks the dragged view (faded), 1 a drop target (highlighted), 2 a view back to normal;
     * other states leave the view as it is.
     */
    public static void setDragHighlight(Context context, ViewGroup view, int state) {
        if (state < 0 || state > 2) {
            return;
        }
        view.setAlpha(state == 0 ? 0.5f : 1f);
        view.setForeground(state == 1 ? new ColorDrawable(highlightColor & 0x00ffffff | 0x40000000) : null);
    }

    public static void setDropHighlight(Context context, ViewGroup view, int state) {
        setDragHighlight(context, view, state);
    }

    public static void setDragState(Context context, ViewGroup view, int state) {
        setDragHighlight(context, view, state);
    }

    /**
     * Moves item to the place of target and renumbers the list in position order from 0. False
     * when either is missing or they are the same.
     */
    public static <T extends Positioned> boolean moveCell(List<T> list, T item, T target) {
        List<T> sorted = new ArrayList<>(list);
        Collections.sort(sorted, new PositionComparator());
        int from = sorted.indexOf(item);
        int to = sorted.indexOf(target);
        if (from < 0 || to < 0 || from == to) {
            return false;
        }
        sorted.add(to, sorted.remove(from));
        for (int i = 0; i < sorted.size(); i++) {
            sorted.get(i).setPosition(i, true);
        }
        return true;
    }

    public static <T extends Positioned> boolean moveScene(List<T> list, T item, T target) {
        return moveCell(list, item, target);
    }

    /**
     * Swaps the positions of two items of list; false when either is missing or they are the same.
     */
    public static <T extends Positioned> boolean swapPhotos(List<T> list, T a, T b) {
        if (a == b || list == null || !list.contains(a) || !list.contains(b)) {
            return false;
        }
        int position = a.position();
        a.setPosition(b.position(), true);
        b.setPosition(position, true);
        return true;
    }

    // ---- Timing

    /**
     * Runs the task on the main thread after delay milliseconds.
     */
    public static void postDelayed(Context context, Runnable task, int delay) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delay);
    }

    public static void postRunnable(Context context, Runnable task, int delay) {
        postDelayed(context, task, delay);
    }

    public static void runDelayed(Context context, Runnable task, int delay) {
        postDelayed(context, task, delay);
    }

    public static void runLater(Context context, Runnable task, int delay) {
        postDelayed(context, task, delay);
    }

    /**
     * Takes view out of its parent on the main thread and then runs action, which puts it
     * somewhere else.
     */
    public static void attachListener(Casa casa, View view, Runnable action) {
        postDelayed(casa, new RemoveViewRunnable(view, casa, action), 0);
    }

    public static void postToView(Casa casa, View view, Runnable action) {
        attachListener(casa, view, action);
    }

    // ---- Photos

    /**
     * Points the intent at the camera, writing to a new file under the data directory's camera
     * folder, and returns that file.
     */
    public static File createPhotoFile(Casa casa, Intent intent) {
        File folder = new File(casa.getDomain().getDataDirectory(), "camera");
        if (!folder.mkdirs() && !folder.exists()) {
            CasaLog.info("createPhotoFile: failed to make " + folder);
        }
        File file = new File(folder, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(casa, "veldenia.regent", file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return file;
    }

    public static File preparePhotoIntent(Casa casa, Intent intent) {
        return createPhotoFile(casa, intent);
    }

    /**
     * The picture a camera or gallery request brought back, scaled to size, and cut to a centred
     * square when square is set. Null for another request, a failed result or an unreadable
     * picture. Pages start these requests with the low 16 bits of their code
     * (OpenActivityResultCallback), and that is the code the result comes back with.
     */
    public static Bitmap decodeImageResult(Context context, int requestCode, int cameraRequest, int galleryRequest, int resultCode,
            Intent data, File photoFile, int size, boolean square) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            if (requestCode == (cameraRequest & 0xFFFF) && photoFile != null) {
                bitmap = BitmapFactory.decodeFile(photoFile.getPath());
            } else if (requestCode == (galleryRequest & 0xFFFF) && data != null && data.getData() != null) {
                try (InputStream in = context.getContentResolver().openInputStream(data.getData())) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
        } catch (Exception e) {
            CasaLog.error("decodeImageResult " + e, e);
        }
        if (bitmap != null && square) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        }
        return scaleBitmap(bitmap, size);
    }

    public static Bitmap readImageResult(Context context, int requestCode, int cameraRequest, int galleryRequest, int resultCode,
            Intent data, File photoFile, int size, boolean square) {
        return decodeImageResult(context, requestCode, cameraRequest, galleryRequest, resultCode, data, photoFile, size, square);
    }

    public static Bitmap bitmapFromResult(Context context, int requestCode, int cameraRequest, int galleryRequest, int resultCode,
            Intent data, File photoFile, int size, boolean square) {
        return decodeImageResult(context, requestCode, cameraRequest, galleryRequest, resultCode, data, photoFile, size, square);
    }

    /**
     * Scales so that the longer side is size pixels, keeping the proportions. Null stays null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        if (bitmap == null || size <= 0) {
            return bitmap;
        }
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    // ---- Colours

    /**
     * The colour of light at kelvin (1000 to 40000), after Tanner Helland's fit of the black body
     * curve, with the given alpha.
     */
    public static int temperatureColor(int kelvin, float alpha) {
        double t = Math.max(1000, Math.min(40000, kelvin)) / 100.0;
        double r = t <= 66 ? 255 : 329.698727446 * Math.pow(t - 60, -0.1332047592);
        double g = t <= 66 ? 99.4708025861 * Math.log(t) - 161.1195681661 : 288.1221695283 * Math.pow(t - 60, -0.0755148492);
        double b = t >= 66 ? 255 : t <= 19 ? 0 : 138.5177312231 * Math.log(t - 10) - 305.0447927307;
        return Color.argb(Math.round(clamp(alpha) * 255), channel(r), channel(g), channel(b));
    }

    private static int channel(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    public static void applyColor(int color, veldenia.ambi.model.UnitState unit) {
        unit.setColorValue(color);
    }

    /**
     * CIE xy of an sRGB colour (D65), pulled into the gamut triangle when one is given.
     */
    public static void rgbToXy(PointF result, int rgb, JSONArray gamut) {
        double r = linear(Color.red(rgb));
        double g = linear(Color.green(rgb));
        double b = linear(Color.blue(rgb));
        double x = r * 0.4124 + g * 0.3576 + b * 0.1805;
        double y = r * 0.2126 + g * 0.7152 + b * 0.0722;
        double z = r * 0.0193 + g * 0.1192 + b * 0.9505;
        double sum = x + y + z;
        result.set(sum > 0 ? (float) (x / sum) : 0.3127f, sum > 0 ? (float) (y / sum) : 0.3290f);
        fitGamut(result, gamut);
    }

    /**
     * The sRGB colour of the xy point (pulled into the gamut) at the given brightness, brightest
     * channel at full, with the given alpha.
     */
    public static int xyToColor(PointF point, float brightness, JSONArray gamut, float alpha) {
        PointF p = new PointF(point.x, point.y);
        fitGamut(p, gamut);
        double y = brightness;
        double x = p.y > 0 ? y / p.y * p.x : 0;
        double z = p.y > 0 ? y / p.y * (1 - p.x - p.y) : 0;
        double[] rgb = {
                x * 3.2406 - y * 1.5372 - z * 0.4986,
                -x * 0.9689 + y * 1.8758 + z * 0.0415,
                x * 0.0557 - y * 0.2040 + z * 1.0570 };
        double max = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
        for (int i = 0; i < 3; i++) {
            double v = max > 1 ? Math.max(rgb[i], 0) / max : Math.max(rgb[i], 0);
            rgb[i] = 255 * (v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow(v, 1 / 2.4) - 0.055);
        }
        return Color.argb(Math.round(clamp(alpha) * 255), channel(rgb[0]), channel(rgb[1]), channel(rgb[2]));
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /**
     * A gamut is three [x, y] corners. A point outside moves to the nearest point on its edges.
     */
    private static void fitGamut(PointF p, JSONArray gamut) {
        if (gamut == null || gamut.length() != 3) {
            return;
        }
        PointF[] c = new PointF[3];
        for (int i = 0; i < 3; i++) {
            JSONArray corner = gamut.optJSONArray(i);
            if (corner == null) {
                return;
            }
            c[i] = new PointF((float) corner.optDouble(0), (float) corner.optDouble(1));
        }
        float d0 = cross(c[0], c[1], p), d1 = cross(c[1], c[2], p), d2 = cross(c[2], c[0], p);
        if ((d0 >= 0 && d1 >= 0 && d2 >= 0) || (d0 <= 0 && d1 <= 0 && d2 <= 0)) {
            return;
        }
        PointF best = null;
        for (int i = 0; i < 3; i++) {
            PointF a = c[i], b = c[(i + 1) % 3];
            float dx = b.x - a.x, dy = b.y - a.y;
            float t = Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / (dx * dx + dy * dy)));
            PointF q = new PointF(a.x + t * dx, a.y + t * dy);
            if (best == null || Math.hypot(q.x - p.x, q.y - p.y) < Math.hypot(best.x - p.x, best.y - p.y)) {
                best = q;
            }
        }
        p.set(best.x, best.y);
    }

    private static float cross(PointF a, PointF b, PointF p) {
        return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
    }

    // ---- Numbers

    public static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    public static float clamp01(float value) {
        return clamp(value);
    }

    public static float toProgress(float value) {
        return clamp(value);
    }

    /**
     * A value outside min..max, or not a number, becomes the default.
     */
    public static float clamp(float value, float min, float max, float defaultValue) {
        return value >= min && value <= max ? value : defaultValue;
    }

    /**
     * Text in the given radix; 0 when it is empty or not a number.
     */
    public static long parseLong(String text, int radix) {
        try {
            return Long.parseLong(text.trim(), radix);
        } catch (Exception e) {
            return 0;
        }
    }

    public static int parseInt(String text, int radix) {
        return (int) parseLong(text, radix);
    }

    public static int parseIntOrDefault(String text, int radix) {
        return parseInt(text, radix);
    }

    public static int parseNumber(String text, int radix) {
        return parseInt(text, radix);
    }

    /**
     * A number, or a text holding a decimal integer; anything else is 0.
     */
    public static int toInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : value instanceof String ? parseInt((String) value, 10) : 0;
    }

    /**
     * The zigzag decoding DataReader.readZigZagInt needs: 0, 1, 2, 3 give 0, -1, 1, -2.
     */
    public static int decodeZigZag(int value) {
        return (value >>> 1) ^ -(value & 1);
    }

    // ---- Text and comparisons

    public static boolean hasText(String text) {
        return text != null && text.trim().length() > 0;
    }

    public static boolean isNotEmpty(String text) {
        return hasText(text);
    }

    public static boolean notEmpty(String text) {
        return hasText(text);
    }

    public static String trimToNull(String text) {
        return hasText(text) ? text.trim() : null;
    }

    /**
     * Null for null, hex for bytes, else the value's text.
     */
    public static String asString(Object value) {
        return value != null ? toDisplayString(value) : null;
    }

    public static String toDisplayString(Object value) {
        return value == null ? "" : value instanceof byte[] ? toHex((byte[]) value) : value.toString();
    }

    public static String describe(Map<String, Object> properties) {
        if (properties == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            sb.append(sb.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(toDisplayString(entry.getValue()));
        }
        return sb.append('}').toString();
    }

    /**
     * Null-safe equals; two texts are equal when their characters are, whatever their classes.
     */
    public static boolean equal(Object a, Object b) {
        if (a instanceof CharSequence && b instanceof CharSequence) {
            return TextUtils.equals((CharSequence) a, (CharSequence) b);
        }
        return a == b || (a != null && a.equals(b));
    }

    public static boolean isEqual(Object a, Object b) {
        return equal(a, b);
    }

    public static boolean areEqual(Object a, Object b) {
        return equal(a, b);
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        return equal(a, b);
    }

    public static boolean objectsEqual(Object a, Object b) {
        return equal(a, b);
    }

    public static boolean safeEquals(Object a, Object b) {
        return equal(a, b);
    }

    public static boolean equalValues(Object a, Object b) {
        return equal(a, b);
    }

    public static boolean equalsUuid(Object a, Object b) {
        return equal(a, b);
    }

    public static boolean isSameSite(Object a, Object b) {
        return equal(a, b);
    }

    public static boolean matches(Object a, Object b) {
        return equal(a, b);
    }

    /**
     * Orders texts with null first.
     */
    public static int compare(String a, String b) {
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : a.compareTo(b);
    }

    /**
     * Same size and, element by element in order, equal (byEquals) or the same object. Two null
     * lists are equal, one null list is not.
     */
    public static boolean listsEqual(List<?> a, List<?> b, boolean byEquals) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (byEquals ? !equal(a.get(i), b.get(i)) : a.get(i) != b.get(i)) {
                return false;
            }
        }
        return true;
    }

    public static boolean sameContents(List<?> a, List<?> b, boolean byEquals) {
        return listsEqual(a, b, byEquals);
    }

    public static <T> ArrayList<T> newList() {
        return new ArrayList<>();
    }

    /**
     * A copy of the items in position order.
     */
    public static <T extends Positioned> List<T> copyOf(Collection<T> items) {
        List<T> copy = new ArrayList<>(items);
        Collections.sort(copy, new PositionComparator());
        return copy;
    }

    public static <T> List<T> unmodifiable(List<T> items) {
        return Collections.unmodifiableList(items);
    }

    // ---- Bytes

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Two lowercase hex digits per byte; null gives "".
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX[bytes[i] >> 4 & 0xf];
            chars[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    public static String toHex(int value) {
        return Integer.toHexString(value);
    }

    public static String toHexString(byte[] bytes) {
        return toHex(bytes);
    }

    public static String bytesToHex(byte[] bytes) {
        return toHex(bytes);
    }

    public static String bytesToString(byte[] bytes) {
        return toHex(bytes);
    }

    public static String formatBytes(byte[] bytes) {
        return toHex(bytes);
    }

    /**
     * The reverse of toHex, either case; null for null, an odd length or a non-hex character.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    public static byte[] stringToBytes(String hex) {
        return hexToBytes(hex);
    }

    public static byte[] toBytes(String hex) {
        return hexToBytes(hex);
    }

    public static byte[] toByteArray(String hex) {
        return hexToBytes(hex);
    }

    public static String toBase64(byte[] bytes) {
        return bytes != null ? Base64.encodeToString(bytes, Base64.NO_WRAP) : null;
    }

    /**
     * Null for null or text that is not base64.
     */
    public static byte[] fromBase64(String text) {
        try {
            return text != null ? Base64.decode(text, Base64.DEFAULT) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] decodeBytes(String text) {
        return fromBase64(text);
    }

    /**
     * A text for a JSON field, JSONObject.NULL when there is none, so the field is still sent.
     */
    public static Object encode(String text) {
        return text != null ? text : JSONObject.NULL;
    }

    /**
     * Bytes as a JSON array of their values.
     */
    public static JSONArray bytesToJson(byte[] bytes) {
        JSONArray array = new JSONArray();
        for (byte b : bytes) {
            array.put(b);
        }
        return array;
    }

    /**
     * The first length bytes, or all of them when there are fewer; null stays null.
     */
    public static byte[] copyFrom(byte[] bytes, int length) {
        return bytes == null ? null : Arrays.copyOf(bytes, Math.min(length, bytes.length));
    }

    /**
     * length bytes from offset as one big-endian unsigned number: 01 02 03 gives 0x010203.
     */
    public static long readUnsigned(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | (data[offset + i] & 0xff);
        }
        return value;
    }

    /**
     * ASCII text from offset, at most length bytes, ending early at a 0 byte or the array's end.
     */
    public static String readString(byte[] data, int offset, int length) {
        int end = offset;
        while (end < data.length && end - offset < length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.US_ASCII);
    }

    /**
     * Stores value little-endian in four bytes from offset, the order DataReader.readFixed32
     * reads.
     */
    public static void writeInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >> i * 8);
        }
    }

    public static void putInt(byte[] data, int offset, int value) {
        writeInt(data, offset, value);
    }

    public static void reverseInPlace(byte[] data, int offset, int length) {
        for (int i = offset, j = offset + length - 1; i < j; i++, j--) {
            byte b = data[i];
            data[i] = data[j];
            data[j] = b;
        }
    }

    public static void reverseBytes(byte[] data, int offset, int length) {
        reverseInPlace(data, offset, length);
    }

    public static boolean matches(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        for (int i = 0; i < length; i++) {
            if (a[aOffset + i] != b[bOffset + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * CRC-32 as zlib computes it (polynomial 0xEDB88320), continuing from crc: pass 0 to start.
     * "123456789" gives 0xCBF43926.
     */
    public static int checksum(int crc, byte[] data, int offset, int length) {
        crc = ~crc;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        return ~crc;
    }

    public static int computeChecksum(int crc, byte[] data, int offset, int length) {
        return checksum(crc, data, offset, length);
    }

    /**
     * SHA-256 of the bytes as lowercase hex.
     */
    public static String hash(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            CasaLog.error("hash " + e, e);
            return null;
        }
    }

    public static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * AES-CBC with PKCS#5 padding under key (16, 24 or 32 bytes); the random 16-byte IV goes in
     * front of the cipher text. Null when the key or data is missing or encryption fails.
     */
    public static byte[] encrypt(byte[] data, byte[] key) {
        try {
            byte[] iv = randomBytes(16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data);
            byte[] result = Arrays.copyOf(iv, 16 + body.length);
            System.arraycopy(body, 0, result, 16, body.length);
            return result;
        } catch (Exception e) {
            CasaLog.error("encrypt " + e, e);
            return null;
        }
    }

    /**
     * The reverse of encrypt; null when the key is wrong or the data damaged.
     */
    public static byte[] decrypt(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            CasaLog.error("decrypt " + e, e);
            return null;
        }
    }

    // ---- UUIDs

    /**
     * A short Bluetooth id ("ca5a") on the Bluetooth base UUID, or a full UUID text as it is.
     */
    public static UUID toUuid(String id) {
        return id.length() <= 8 ? UUID.fromString(String.format("%8s", id).replace(' ', '0') + "-0000-1000-8000-00805f9b34fb")
                : UUID.fromString(id);
    }

    public static UUID toUuidShort(String id) {
        return toUuid(id);
    }

    /**
     * The 16 bytes of a UUID text, most significant first.
     */
    public static byte[] uuidToBytes(String uuid) {
        return hexToBytes(uuid.replace("-", ""));
    }

    // ---- Files and JSON

    public static byte[] readStream(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        return readStream(in);
    }

    /**
     * The file's bytes, or null when it cannot be read.
     */
    public static byte[] readFile(File file) {
        try {
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            CasaLog.info("readFile " + file + ": " + e);
            return null;
        }
    }

    public static byte[] readBytes(File file) {
        return readFile(file);
    }

    /**
     * Makes the file's folder when missing. False when the file cannot be written.
     */
    public static boolean writeFile(File file, byte[] data) {
        File folder = file.getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            CasaLog.error("writeFile " + file + ": " + e, e);
            return false;
        }
    }

    public static boolean writeBytes(File file, byte[] data) {
        return writeFile(file, data);
    }

    /**
     * Null when the file is missing or holds no JSON object.
     */
    public static JSONObject readJsonFile(File file) {
        byte[] data = readFile(file);
        try {
            return data != null ? new JSONObject(new String(data, StandardCharsets.UTF_8)) : null;
        } catch (JSONException e) {
            CasaLog.error("readJsonFile " + file + ": " + e, e);
            return null;
        }
    }

    public static JSONObject readJson(File file) {
        return readJsonFile(file);
    }

    public static boolean writeJsonFile(File file, JSONObject json) {
        return writeFile(file, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static boolean writeJson(File file, JSONObject json) {
        return writeJsonFile(file, json);
    }

    /**
     * Deletes the file, or the folder with all it holds; a missing or null file is no error.
     */
    public static void deleteFile(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteFile(children[i]);
        }
        if (file.exists() && !file.delete()) {
            CasaLog.info("deleteFile failed for " + file);
        }
    }

    public static void delete(File file) {
        deleteFile(file);
    }

    public static void deleteQuietly(File file) {
        if (file != null) {
            deleteFile(file);
        }
    }

    /**
     * The rectangle as left, top, right and bottom fields of json.
     */
    public static void writeRect(JSONObject json, RectF rect) throws JSONException {
        json.put("left", rect.left).put("top", rect.top).put("right", rect.right).put("bottom", rect.bottom);
    }

    /**
     * Null when json has no rectangle.
     */
    public static RectF readRect(JSONObject json) {
        return json.has("left") ? new RectF((float) json.optDouble("left"), (float) json.optDouble("top"),
                (float) json.optDouble("right"), (float) json.optDouble("bottom")) : null;
    }
}
