// Replacement (own code, written from the callers) for the outside floating-window library:
// hands the inflated layout to the caller before the window is shown.
package com.lzf.easyfloat.interfaces;

import android.view.View;

public interface OnInvokeView {
    void invoke(View view);
}
