// Stand-in for the andexert Ripple library, which no registry serves: only the members lollipin calls.
package com.andexert.library;

/**
 * Told when a RippleView's ripple has finished.
 */
public interface RippleAnimationListener {

    void onRippleAnimationEnd();
}
