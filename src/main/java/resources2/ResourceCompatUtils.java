/*
 * Reads a color state list or drawable attribute from a TypedArray. When the attribute references
 * a resource, it resolves it through AppCompatResources; otherwise, or when that lookup returns
 * null, it falls back to the TypedArray's own getter.
 */
package resources2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

public abstract class ResourceCompatUtils {

  public static ColorStateList loadColorStateList(Context context, TypedArray attrs, int attrId) {
    if (attrs.hasValue(attrId)) {
      final int resourceId = attrs.getResourceId(attrId, 0);
      // Id 0 means the attribute holds an inline value, such as a literal color, rather than a
      // reference, so the TypedArray reads it directly.
      if (resourceId != 0) {
        final ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
        if (value != null) {
          return value;
        }
      }
    }

    // Also reached when the attribute is absent.
    return attrs.getColorStateList(attrId);
  }

  public static Drawable loadDrawable(Context context, TypedArray attrs, int attrId) {
    if (attrs.hasValue(attrId)) {
      final int resourceId = attrs.getResourceId(attrId, 0);
      if (resourceId != 0) {
        final Drawable value = AppCompatResources.getDrawable(context, resourceId);
        if (value != null) {
          return value;
        }
      }
    }

    return attrs.getDrawable(attrId);
  }
}
