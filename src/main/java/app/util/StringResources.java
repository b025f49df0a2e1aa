/*
 * Looks up string resources by name at run time, within the package that owns
 * ResourceIds.defaultStyleId. Unknown names give null.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;

import app.resources.ResourceIds;

import com.google.common.base.Preconditions;

public final class StringResources {

    private final Resources resources;
    private final String packageName;

    public StringResources(Context context) {
        Preconditions.checkNotNull(context);
        this.resources = context.getResources();
        this.packageName = this.resources.getResourcePackageName(ResourceIds.defaultStyleId);
    }

    public final String getStringByName(String name) {
        int resId = this.resources.getIdentifier(name, "string", this.packageName);
        // getIdentifier returns 0 when no string of that name exists in the package. That case
        // maps to null here instead of letting getString throw.
        return resId == 0 ? null : this.resources.getString(resId);
    }
}
