/*
 * Each function forwards one call unchanged to its argument. @JvmStatic lets Java code call them
 * as plain static methods on PlatformApiCalls.
 */
package kotlin.streams.jdk8

import uni.dcloud.io.usbprinter.UpdateUSBPrinterActivity

/** Static wrappers around platform API calls. */
object PlatformApiCalls {
    @JvmStatic
    public fun checkSelfPermission(updateUSBPrinterActivity: UpdateUSBPrinterActivity, permission: String): Int {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the given permission.
        return updateUSBPrinterActivity.checkSelfPermission(permission)
    }

    @JvmStatic
    public fun getClassValue(classValue: ClassValue<*>, clazz: Class<*>): Any? {
        // ClassValue computes the value on the first lookup per class, then returns the cached
        // one.
        return classValue.get(clazz)
    }

    @JvmStatic
    public fun requestPermissions(updateUSBPrinterActivity: UpdateUSBPrinterActivity, permissions: Array<String>, requestCode: Int) {
        // The result arrives asynchronously in onRequestPermissionsResult with requestCode.
        updateUSBPrinterActivity.requestPermissions(permissions, requestCode)
    }
}
