/*
 * Small static UI helpers: hiding the soft keyboard, capitalizing text, turning stored message
 * text into displayable HTML, darkening a color, and disposing an Rx subscription once its
 * activity is gone.
 */
package com.evnovio.android.free.utils;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evnovio.android.free.view.activities.BlendedActivity;
import com.vdurmont.emoji.EmojiParser;

import io.reactivex.disposables.Disposable;

public class Utils {

    /**
     * Needs a focused view for its window token, so with a null activity or no focus it does
     * nothing.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if(activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Uses the field's own window token, so it works even when the field is not the current focus.
     */
    public static void hideSoftKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Only the first char changes, to title case, so "élan" becomes "Élan"; null and empty strings
     * come back unchanged.
     */
    public static String capitalize(String str) {
        if(str == null || str.length() == 0) return str;
        char chars[] = str.toCharArray();
        if(Character.isTitleCase(chars[0])) {
            return str;
        }

        return String.valueOf(Character.toTitleCase(chars[0])) + str.substring(1);
    }

    /**
     * Newlines must become <br> before Html.fromHtml, because HTML parsing treats raw newlines as
     * ordinary whitespace.
     */
    public static Spanned formatDisplayableText(String entry) {
        //Replace emojis symbols with unicode representation
        String text = replaceEmojis(entry);
        //Replace \n with <br>
        text = replaceEnters(text);
        //Format html text
        return Html.fromHtml(text);
    }

    private static String replaceEnters(String str) {
        return str.replace("\n", "<br>");
    }

    private static String replaceEmojis(String str) {
        return EmojiParser.parseToUnicode(str);
    }

    /**
     * Scales each RGB channel by factor and keeps alpha, so factor 0.8 turns (200, 100, 50) into
     * (160, 80, 40).
     */
    public static int darker (int color, float factor) {
        int a = Color.alpha( color );
        int r = Color.red( color );
        int g = Color.green( color );
        int b = Color.blue( color );

        return Color.argb( a,
                Math.max( (int)(r * factor), 0 ),
                Math.max( (int)(g * factor), 0 ),
                Math.max( (int)(b * factor), 0 ) );
    }

    /**
     * Disposes only when the activity is null or finishing; otherwise the subscription is left
     * running.
     */
    public static void cancelDispose(BlendedActivity activity, Disposable dispose) {
        if(activity == null || activity.isFinishing()) {
            dispose.dispose();
        }
    }
}
