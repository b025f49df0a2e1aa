package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.Alignment;
import app.dialogs.HostDialog;

import it.dm.dmgo.R;
import it.dm.dmgo.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    private final AppCompatActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

    @Test
    public void themeValuesAreResolved() {
        assertEquals(0xFF1E4A7A, ThemeUtils.resolveColor(activity, androidx.appcompat.R.attr.colorPrimary));
        assertEquals(7, ThemeUtils.resolveColorOr(activity, R.attr.layout_constraintBaseline_creator, 7));
        assertTrue(ThemeUtils.resolveBoolean(activity, androidx.appcompat.R.attr.windowActionBar));
        assertTrue(ThemeUtils.resolveDimensionPixelSize(activity, androidx.appcompat.R.attr.actionBarSize) > 0);
        assertEquals(-1, ThemeUtils.resolveDimensionPixelSize(activity, R.attr.layout_constraintBaseline_creator));
        assertNotNull(ThemeUtils.resolveDrawable(activity, androidx.appcompat.R.attr.selectableItemBackground));
        assertEquals(Alignment.END, ThemeUtils.resolveAlignment(activity, R.attr.layout_constraintBaseline_creator, Alignment.END));
        assertEquals(activity.getColor(R.color.colorHeader), ThemeUtils.getThemeColor(activity, R.color.colorHeader));
    }

    @Test
    public void colorListDimsTheDisabledState() {
        ColorStateList colors = ThemeUtils.buildColorStateList(activity, Color.RED);
        assertEquals(Color.RED, colors.getDefaultColor());
        assertEquals(Color.argb(102, 255, 0, 0), colors.getColorForState(new int[]{-android.R.attr.state_enabled}, 0));
        assertTrue(ThemeUtils.isColorDark(Color.BLACK));
        assertFalse(ThemeUtils.isColorDark(Color.WHITE));
    }

    @Test
    public void keyboardIsShownAndHiddenForTheDialogInput() {
        HostDialog.DialogContextProvider provider = new HostDialog.DialogContextProvider(activity).setTitle("Codice");
        HostDialog dialog = provider.build();
        EditText input = new EditText(activity);
        dialog.setView(input);
        dialog.show();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        ThemeUtils.showKeyboard(dialog, provider);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(input.hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        ThemeUtils.hideKeyboard(dialog, provider);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void typefaceOfAMissingFontIsNull() {
        assertNull(TypefaceCache.getTypeface(activity, "missing.ttf"));
    }
}
