/*
 * The status arrives as a raw number; the two booleans mark when data sending ends and when
 * printing ends.
 */
package com.rt.printerlibrary.pn10print;

/**
 * Told the paper status the printer reports and how a print job goes.
 */
public interface IPrintPaperStatus {
    void device_paper_status(int status);

    void opetate_print_complate(boolean complete);

    void opetate_print_data_send_complate(boolean complete);
}
