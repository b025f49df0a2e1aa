/*
 * Keeps one MenuItemWrapperICS per SupportMenuItem, created on first request, so wrapping the same
 * item again returns the same wrapper, while other MenuItems pass through unchanged. The cache
 * maps are created lazily. Removing entries by group or id means the next wrap of those items
 * builds a new wrapper.
 */
package menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.collection.SimpleArrayMap;
import androidx.core.internal.view.SupportMenuItem;

/**
 * Base class for menu wrappers, caching the wrappers created for support menu items.
 */

abstract class MenuWrapperBase {
    final Context context;

    private SimpleArrayMap<SupportMenuItem, MenuItem> menuItemCache;
    private SimpleArrayMap<?, ?> subMenuCache;

    MenuWrapperBase(Context context) {
        this.context = context;
    }

    final MenuItem wrapMenuItem(MenuItem item) {
        if (item instanceof SupportMenuItem) {
            final SupportMenuItem supportItem = (SupportMenuItem) item;
            if (menuItemCache == null) {
                menuItemCache = new SimpleArrayMap<>();
            }
            // The key is the item itself, so the item's equals and hashCode decide whether a
            // wrapper is reused.
            MenuItem wrapper = menuItemCache.get(item);
            if (wrapper == null) {
                wrapper = new MenuItemWrapperICS(this.context, supportItem);
                menuItemCache.put(supportItem, wrapper);
            }
            return wrapper;
        }
        return item;
    }

    final SubMenu wrapSubMenu(SubMenu subMenu) {
        return subMenu;
    }

    final void clearCaches() {
        if (menuItemCache != null) {
            menuItemCache.clear();
        }
        if (subMenuCache != null) {
            subMenuCache.clear();
        }
    }

    final void removeItemsByGroup(int groupId) {
        // No wrapper was ever created, so there is nothing to remove.
        if (menuItemCache == null) {
            return;
        }
        for (int i = 0; i < menuItemCache.size(); i++) {
            if (menuItemCache.keyAt(i).getGroupId() == groupId) {
                menuItemCache.removeAt(i);
                // Stepping back rechecks the same index, because removeAt shifts later entries
                // down: removing index 2 of 5 moves the old index 3 to 2.
                i--;
            }
        }
    }

    final void removeItemById(int itemId) {
        if (menuItemCache == null) {
            return;
        }
        for (int i = 0; i < menuItemCache.size(); i++) {
            if (menuItemCache.keyAt(i).getItemId() == itemId) {
                menuItemCache.removeAt(i);
                // Stops at the first match, so only one entry is removed even if several items
                // share this id.
                return;
            }
        }
    }
}
