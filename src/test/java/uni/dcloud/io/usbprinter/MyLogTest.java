/*
 * Checks MyLog against the real files it writes under the activity's external files folder, one
 * file per day named after the ISO date.
 */
package uni.dcloud.io.usbprinter;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The daily log file in the external files folder, and its removal after ten days. */
public class MyLogTest extends PluginTestBase {
    File log(LocalDate day) {
        return new File(activity.getExternalFilesDir(null), "printLog_" + day + ".log");
    }

    @Test
    public void logAppendsLinesToTodaysFile() throws Exception {
        MyLog.log("tag", "first", 'v', activity);
        MyLog.log("tag", "second", 'e', activity);
        List<String> lines = Files.readAllLines(log(LocalDate.now()).toPath());
        assertEquals(2, lines.size());
        // The expected line is a millisecond timestamp, the level char, the tag, a number between
        // bars and more text, then the message, with four spaces between the parts.
        assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}    v    tag\\|\\d+\\|.*    first"));
        assertTrue(lines.get(1), lines.get(1).endsWith("    second") && lines.get(1).contains("    e    tag|"));
    }

    @Test
    public void delFileRemovesTheLogOfTenDaysAgo() throws Exception {
        MyLog.log("tag", "today", 'v', activity);
        // createNewFile must return true, so none of these old files existed before. Only the file
        // from ten days back is expected to go; the ninth and eleventh stay.
        for (int days = 9; days <= 11; days++) assertTrue(log(LocalDate.now().minusDays(days)).createNewFile());
        MyLog.delFile();
        assertFalse(log(LocalDate.now().minusDays(10)).exists());
        for (int days : new int[]{0, 9, 11}) assertTrue(log(LocalDate.now().minusDays(days)).exists());
    }
}
