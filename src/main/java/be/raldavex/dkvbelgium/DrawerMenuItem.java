/*
 * Mutable drawer entry holding an id, a string and a drawable resource id, and the fragment to
 * show. Each with* setter returns the same instance, so entries are built by chaining.
 */
package be.raldavex.dkvbelgium;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

class DrawerMenuItem {

    long id;

    @StringRes int nameResourceId;

    @DrawableRes int iconResourceId;

    DKVFragment fragment;

    DrawerMenuItem() {
    }

    DrawerMenuItem withIdentifier(long id) {
        this.id = id;
        return this;
    }

    DrawerMenuItem withName(@StringRes int resourceId) {
        this.nameResourceId = resourceId;
        return this;
    }

    DrawerMenuItem withIcon(@DrawableRes int resourceId) {
        this.iconResourceId = resourceId;
        return this;
    }

    DrawerMenuItem withFragment(DKVFragment fragment) {
        this.fragment = fragment;
        return this;
    }
}
