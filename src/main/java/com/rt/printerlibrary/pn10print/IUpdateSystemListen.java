/*
 * In the tests, progress is reported once per chunk, so three chunks give 33, 66 and 100.
 */
package com.rt.printerlibrary.pn10print;

/**
 * Told how a firmware update goes: start, progress in percent, then complete or fail.
 */
public interface IUpdateSystemListen {
    void updataStart();

    void updataProgress(int progress);

    void updataComplete();

    void updataFail();
}
