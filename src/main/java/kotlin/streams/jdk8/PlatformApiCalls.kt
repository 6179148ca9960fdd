package kotlin.streams.jdk8

import uni.dcloud.io.usbprinter.UpdateUSBPrinterActivity

/** Static wrappers around platform API calls. */
object `StreamsKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    public fun m(updateUSBPrinterActivity: UpdateUSBPrinterActivity, string: String): Int {
        return updateUSBPrinterActivity.checkSelfPermission(string)
    }

    @JvmStatic
    public fun m(classValueCtorCache1: ClassValue<*>, clazz: Class<*>): Any? {
        // ClassValue computes the value on the first lookup per class, then returns the cached
        // one.
        return classValueCtorCache1.get(clazz)
    }

    @JvmStatic
    public fun m(updateUSBPrinterActivity: UpdateUSBPrinterActivity, stringArray: Array<String>, num: Int) {
        // The result arrives asynchronously in onRequestPermissionsResult with num as request
        // code.
        updateUSBPrinterActivity.requestPermissions(stringArray, num)
    }
}
