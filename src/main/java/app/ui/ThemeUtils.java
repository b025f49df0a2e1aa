/*
 * Resolves theme attributes of a context into colors, color state lists, booleans, dimensions,
 * drawables, alignments and strings, and shows or hides the soft keyboard for a HostDialog. Each
 * resolver obtains a one-entry TypedArray from the theme, reads index 0 with a fallback default
 * and recycles the array in a finally block. The color helpers build on one another:
 * resolveColorStateList turns a plain color into a two-state list through buildColorStateList.
 * That method uses withAlpha for the disabled state and resolveColor for its fallback.
 * getHintColor picks a black or white hint through isColorDark.
 */
package app.ui;

import app.dialogs.Alignment;
import app.dialogs.HostDialog;
import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Utility class to encapsulate handling of themes.
 */
public abstract class ThemeUtils {

    public static ColorStateList buildColorStateList(Context context, int accentColor) {
        // Falls back to the primary text color; the disabled state uses 40% alpha
        int primaryColor = ThemeUtils.resolveColor(context, android.R.attr.textColorPrimary);
        int baseColor = accentColor != 0 ? accentColor : primaryColor;
        // State sets are matched in order. The first entry matches any disabled view and the empty
        // set matches everything else, so the empty set must stay last.
        int[][] stateArray = {{-android.R.attr.state_enabled}, {}};
        // Example: for an opaque base color, the disabled color gets alpha round(255 * 0.4) = 102.
        int[] colorArray = {
                withAlpha(baseColor, 0.4f), baseColor
        };
        return new ColorStateList(stateArray, colorArray);
    }

    /**
     * Scales the color's existing alpha rather than replacing it. For example, alpha 200 with a
     * factor of 0.5 gives 100, and the RGB channels are kept.
     */
    public static int withAlpha(int color, float alpha) {
        int a = Math.round(Color.alpha(color) * alpha);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(a, red, green, blue);
    }


    public static int getThemeColor(Context context, int attrColor) {
        return ContextCompat.getColor(context, attrColor);
    }

    public static int getHintColor(Context context) {
        // Black hint for dark primary text, white hint otherwise
        final int channel = isColorDark(resolveColor(context, android.R.attr.textColorPrimary)) ? 0 : 255;

        int defaultTextColor = Color.argb(255, channel, channel, channel);
        // The hint is the chosen black or white at alpha round(255 * 0.3) = 77.
        return withAlpha(defaultTextColor, 0.3f);
    }

    /**
     * Encodes an Alignment as the integer that resolveAlignment decodes: CENTER is 1, END is 2,
     * and START or any other value is 0.
     */
    private static int toAlignmentValue(Alignment alignment) {
        return switch (alignment) {
            case CENTER -> 1;
            case END -> 2;
            default -> 0;
        };
    }

    /**
     * Does nothing if the dialog has no input view. It prefers the window token of the focused
     * view, falls back to the content view's token, and skips hiding when neither token is
     * available.
     */
    public static void hideKeyboard(DialogInterface dialog, HostDialog.DialogContextProvider dialogContextProvider) {
        HostDialog dlg = (HostDialog) dialog;
        if (dlg.getInputView() == null) return;
        final InputMethodManager imm = (InputMethodManager) dialogContextProvider.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = dlg.getCurrentFocus();
            IBinder token = null;
            if (view != null) {
                token = view.getWindowToken();
            } else if (dlg.getContentView() != null) {
                token = dlg.getContentView().getWindowToken();
            }
            if (token != null) {
                imm.hideSoftInputFromWindow(token, 0);
            }
        }
    }

    public static boolean isColorDark(int color){
        int red = Color.red(color),
                green = Color.green(color),
                blue = Color.blue(color);

        // The weights sum to 1, so a gray of level g gives 1 - g/255. For example, g = 127 gives
        // about 0.502, which counts as dark, while g = 128 gives about 0.498, which does not.
        double color_index = 1 - (0.299*red + 0.587*green + 0.114*blue)/255;

        return color_index >= 0.5 ;

    }


    public static boolean contains(Object o, Object[] list)
    {
        // A null or empty list never contains anything. Otherwise each element's equals is checked
        // against o in order.
        if (list == null || list.length == 0) return false;
        for(Object obj: list) {
            if(obj.equals(o)){
                return true;
            }
        }

        return  false;
    }

    public static ColorStateList resolveColorStateList(Context context, int resId, ColorStateList defaultColorStates) {

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{resId});

        try {
            TypedValue value = typedArray.peekValue(0);
            if (value == null)
                return defaultColorStates;
            // A direct color value is expanded into an enabled/disabled pair. A data value of 0
            // makes buildColorStateList fall back to the primary text color.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
                return buildColorStateList(context, value.data);
            else {
                // Covers non-color-int values such as a color state list resource. A null result
                // falls back to defaultColorStates.
                ColorStateList colorStateList = typedArray.getColorStateList(0);
                return colorStateList != null ? colorStateList : defaultColorStates;
            }
        } finally {
            // The recycle runs even after the early returns above.
            typedArray.recycle();
        }

    }

    public static boolean resolveBoolean(Context context, int resId) {
        return resolveBooleanOr(context, resId, false);
    }

    public static boolean resolveBooleanOr(Context context, int resId, boolean defaultValue){

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{resId});

        try {
            return typedArray.getBoolean(0, defaultValue);
        } finally {
            typedArray.recycle();
        }

    }

    public static int resolveColor(Context context, int resId) {
        // A default of 0 also acts as "no accent" when the result is passed to
        // buildColorStateList.
        return resolveColorOr(context, resId, 0);
    }

    public static int resolveColorOr(Context context, int resId, int defaultValue) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{resId});

        try {
            return typedArray.getColor(0, defaultValue);
        } finally {
            typedArray.recycle();
        }
    }

    public static int resolveDimensionPixelSize(Context context, int resId) {
        // A result of -1 means the attribute is absent or is not a dimension.
        return resolveDimensionPixelSizeOr(context, resId, -1);
    }

    private static int resolveDimensionPixelSizeOr(Context context, int resId, int defaultValue){
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{resId});

        try {
            return typedArray.getDimensionPixelSize(0, defaultValue);
        } finally {
            typedArray.recycle();
        }

    }

    public static Drawable resolveDrawable(Context context, int resId) {
        return resolveDrawableOr(context, resId, null);
    }

    private static Drawable resolveDrawableOr(Context context, int resId, Drawable defaultValue){
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{resId});
        try {
            Drawable drawable = typedArray.getDrawable(0);
            // The default is used only when no drawable resolves. With a null default, the method
            // returns null.
            if(drawable == null && defaultValue != null) {
                drawable = defaultValue;
            }
            return drawable;
        } finally {
            typedArray.recycle();
        }

    }

    public static Alignment resolveAlignment(Context context, int resId, Alignment defaultAlignment) {

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{resId});

        Alignment alignment;
        int alignmentValue;
        try {
            // The default is passed through toAlignmentValue so that an absent attribute decodes
            // back to defaultAlignment. For example, with a default of END, getInt returns 2 and
            // END comes back. Values other than 1 and 2 become START.
            alignmentValue = typedArray.getInt(0, toAlignmentValue(defaultAlignment));
            switch (alignmentValue) {
                case 1:
                    alignment = Alignment.CENTER;
                    break;
                case 2:
                    alignment = Alignment.END;
                    break;
                default:
                    alignment = Alignment.START;
                    break;
            }
            return alignment;
        } finally {
            typedArray.recycle();
        }
    }

    public static String resolveString(Context context, int resId) {
        TypedValue typedValue = new TypedValue();
        // The last argument true follows references, so the string behind a referenced resource is
        // returned. The resolved CharSequence is cast to String.
        context.getTheme().resolveAttribute(resId, typedValue, true);
        return (String)typedValue.string;
    }

    public static void setViewBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }


    public static void showKeyboard(DialogInterface dialog, final HostDialog.DialogContextProvider dialogContextProvider) {
        final HostDialog dlg = (HostDialog) dialog;
        if (dlg.getInputView() == null) return;
        // The focus request and showSoftInput run later on the input view's message queue rather
        // than immediately. The SHOW_IMPLICIT flag is used.
        dlg.getInputView().post(new Runnable() {
            @Override
            public void run() {
                dlg.getInputView().requestFocus();
                final InputMethodManager imm = (InputMethodManager) dialogContextProvider.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(dlg.getInputView(), InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }
}
