// Replacement (own code, written from the callers) for the outside floating-window library:
// gives the display height that limits where the window can be dragged.
package com.lzf.easyfloat.interfaces;

import android.content.Context;

public interface OnDisplayHeight {
    int getDisplayRealHeight(Context context);
}
