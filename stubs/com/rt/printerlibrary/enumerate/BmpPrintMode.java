// Stand-in for the printer maker's SDK, written from its callers in this project.
package com.rt.printerlibrary.enumerate;

/** MODE_SINGLE_COLOR: gray thresholded at 128; MODE_COLORMATRIX: Floyd-Steinberg dithered. */
public enum BmpPrintMode {
    MODE_SINGLE_COLOR, MODE_COLORMATRIX
}
