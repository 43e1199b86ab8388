// Stand-in for the photopicker library's selection mode: one picture, or several up to the maximum.
package com.foamtrace.photopicker;

public enum SelectModel {
    SINGLE, MULTI
}
