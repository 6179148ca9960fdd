// The plugin example: does the uni-app host's part (and Android's where a job needs it) for one
// module method. mvn -q test -Dtest=UsbPrinterExample -Dmethod=NAME -Dinfo='JSON' -Dusb='JSON'
// [-Dserial=PATH: an existing file that stands for the display's serial port]
package uni.dcloud.io.usbprinter;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric with both USB shadows installed, so every USB connection and permission
 * request in the run goes through ShadowUsbPrinter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbPrinter.class, ShadowUsbPrinter.PermissionDialog.class})
public class UsbPrinterExample {
    // values keeps every callback's data under its own lock, and last holds the time of the latest
    // callback. awaitCallbacks reads both to decide when to stop.
    private final List<Object> values = new ArrayList<>();
    private long last;

    @Test
    public void run() throws Exception {
        // There is no default. A missing -Dmethod finds no method and stops at the lookup below.
        String name = System.getProperty("method");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<UsbDevice> devices = new ArrayList<>();
        JSONArray usb = JSON.parseArray(System.getProperty("usb", "[]"));
        // Devices are named by position; for example, the second entry becomes
        // /dev/bus/usb/001/002. Missing fields give 0, false or a null serial, and interfaceClass
        // defaults to 7.
        for (int i = 0; i < usb.size(); i++) {
            JSONObject d = usb.getJSONObject(i);
            devices.add(ShadowUsbPrinter.attach(activity, String.format("/dev/bus/usb/001/%03d", i + 1),
                    d.getIntValue("vendorId"), d.getIntValue("productId"), d.getString("serial"),
                    d.containsKey("interfaceClass") ? d.getIntValue("interfaceClass") : 7, d.getBooleanValue("permission")));
        }
        File port = null;
        long portStart = 0;
        // Only sendDisplay opens the serial port. It uses the given file or a temporary file
        // deleted on exit.
        if ("sendDisplay".equals(name)) {
            port = System.getProperty("serial") != null ? new File(System.getProperty("serial")) : File.createTempFile("ttyS1", "");
            if (System.getProperty("serial") == null) port.deleteOnExit();
            // The starting length is kept so that only bytes appended during this run are printed
            // at the end.
            portStart = port.length();
            openSerial(port);
        }

        // The module class is the one package.json registers as UsbPrinter, built with its
        // no-argument constructor.
        WXModule module = (WXModule) Class.forName(moduleClass("UsbPrinter")).getDeclaredConstructor().newInstance();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        // Only the first public @JSMethod with this name is used.
        Method method = Arrays.stream(module.getClass().getMethods())
                .filter(m -> m.getName().equals(name) && m.isAnnotationPresent(JSMethod.class)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no @JSMethod " + name));
        JSCallback call = callback(values, this);
        // A two-parameter method gets the object parsed from -Dinfo (default {}) and the callback;
        // any other method gets only the callback.
        if (method.getParameterCount() == 2) method.invoke(module, JSONObject.parseObject(System.getProperty("info", "{}")), call);
        else method.invoke(module, call);

        // Any activity the module started for a result is now really started, before the
        // permission answers are given.
        Activity started = launchForResult(activity);
        for (int i = 0; i < usb.size(); i++) {
            // An entry with "grant" answers its device's waiting permission requests, true
            // granting and false denying. Without it, the requests stay unanswered.
            if (usb.getJSONObject(i).containsKey("grant")) {
                ShadowUsbPrinter.PermissionDialog.answer(activity, devices.get(i), usb.getJSONObject(i).getBooleanValue("grant"));
            }
        }
        // Idling runs the posted work, including the broadcasts that the answers sent.
        shadowOf(Looper.getMainLooper()).idle();
        if (started != null) grantRequestedPermissions(started);
        if (started instanceof SpeakUtilActivity) {
            // onInit is called with SUCCESS as Android would call it. Pitch and rate are read back
            // from the tts's mParams as hundredths, so a stored 150 prints as 1.5.
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            Bundle p = ReflectionHelpers.getField(tts, "mParams");
            System.out.println("spoken: text=" + shadowOf(tts).getLastSpokenText() + " language=" + shadowOf(tts).getCurrentLanguage()
                    + " pitch=" + p.getInt("pitch") / 100f + " rate=" + p.getInt("rate") / 100f);
        }
        // For androidMonitor, every attached device is sent an attach broadcast followed by a
        // detach broadcast.
        if ("androidMonitor".equals(name)) {
            for (UsbDevice d : devices) {
                for (String action : new String[]{UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED}) {
                    activity.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, d));
                }
            }
        }
        // This waits at most 5 s of wall time.
        awaitCallbacks(5000);
        for (String device : ShadowUsbPrinter.devicesThatGotBytes()) {
            System.out.println("usb " + device + " received: " + ShadowUsbPrinter.hex(ShadowUsbPrinter.received(device)));
        }
        if (port != null) {
            // The port is closed before the file is read, so the module's writes have ended by
            // then.
            SerialPortUtil.getInstance().closeSerialPort();
            byte[] all = Files.readAllBytes(port.toPath());
            // Only the bytes past portStart are printed, which are the ones this run appended.
            System.out.println("serial " + port + " received: " + ShadowUsbPrinter.hex(Arrays.copyOfRange(all, (int) portStart, all.length)));
        }
    }

    /** A callback that prints and keeps every value it gets. */
    static JSCallback callback(List<Object> values, UsbPrinterExample owner) {
        return new JSCallback() {
            // invoke and invokeAndKeepAlive behave the same here, so a one-shot callback is
            // recorded like a kept one.
            @Override public void invoke(Object data) { invokeAndKeepAlive(data); }
            @Override public void invokeAndKeepAlive(Object data) {
                System.out.println("callback: " + JSON.toJSONString(data));
                // owner may be null. The data is still kept in that case, but no time is recorded.
                synchronized (values) { values.add(data); if (owner != null) owner.last = System.currentTimeMillis(); }
            }
        };
    }

    /** Runs the main looper until a callback came and things went quiet, or until ms passed. */
    private void awaitCallbacks(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The wait returns once at least one callback has arrived and none has come for over
            // 300 ms. For example, a callback at t=1000 ms ends it at the first check after 1300
            // ms. With no callback at all, the full ms passes.
            synchronized (values) { if (!values.isEmpty() && System.currentTimeMillis() - last > 300) return; }
            Thread.sleep(20);
        }
    }

    /** The class of the module registered under name in package.json. */
    static String moduleClass(String name) throws Exception {
        // package.json is read from the working directory, and the class is found under
        // _dp_nativeplugin.android.plugins.
        JSONArray plugins = JSON.parseObject(new String(Files.readAllBytes(new File("package.json").toPath()), "UTF-8"))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins");
        for (int i = 0; i < plugins.size(); i++) {
            if (name.equals(plugins.getJSONObject(i).getString("name"))) return plugins.getJSONObject(i).getString("class");
        }
        throw new IllegalArgumentException("no plugin " + name);
    }

    /** Android's part: starts the activity the caller started for a result, from the parcelled intent. */
    static Activity launchForResult(Activity caller) throws Exception {
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        if (next == null) return null;
        // The intent goes through a Parcel, so the new activity gets a copy made the way Android
        // passes intents, not the caller's own object.
        Parcel parcel = Parcel.obtain();
        next.intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        Class<? extends Activity> cls = Class.forName(delivered.getComponent().getClassName()).asSubclass(Activity.class);
        // The activity class named in the intent's component is built and taken through setup with
        // that intent.
        return Robolectric.buildActivity(cls, delivered).setup().get();
    }

    /** Android's part for a runtime permission prompt: the user grants what the activity asked for. */
    static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // If nothing was asked for, nothing is granted.
        if (asked == null) return;
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // An array of zeros reports PackageManager.PERMISSION_GRANTED (0) for every requested
        // permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
    }

    /** Makes the display's serial port (SerialPortUtil's singleton) open file instead of /dev/ttyS1. */
    static void openSerial(File file) {
        SerialPortUtil port = new SerialPortUtil();
        // path must be set before onCreate opens the port. The instance is then stored as the
        // static portUtil, so SerialPortUtil.getInstance() returns it.
        ReflectionHelpers.setField(port, "path", file.getPath());
        port.onCreate();
        ReflectionHelpers.setStaticField(SerialPortUtil.class, "portUtil", port);
    }
}
