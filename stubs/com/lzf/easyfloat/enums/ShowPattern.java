// Replacement (own code, written from the callers) for the outside floating-window library:
// when the window shows; ALL_TIME, the only value used, keeps it on screen until dismissed.
package com.lzf.easyfloat.enums;

public enum ShowPattern {
    ALL_TIME
}
