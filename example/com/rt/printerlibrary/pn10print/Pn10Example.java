/*
 * Runs one scripted PN10 session as a JUnit test under Robolectric, taking every input from system
 * properties. run() connects a Pn10Caller and lets the handshake settle. For each comma-separated
 * call, invoke() then picks a public method by reflection and convert() fills its parameters from
 * the JSON args. After each call the exchange is allowed to go quiet. Only then are the helper's
 * new log lines printed, followed by the returned value through describe(). One identity set,
 * shared across the run, makes sure each log entry is printed only once.
 */
package com.rt.printerlibrary.pn10print;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The PN10 example, doing a calling app's part against a printer played from the input:
 * mvn -q test -Dtest=Pn10Example -Dcall=NAME -Dargs='JSON array' -Dreplies='JSON array of hex strings'
 * It connects (the first replies answer the handshake), calls the RTPrintHelper method named by
 * call with args (a string naming an image file becomes a Bitmap; an Activity or Context parameter
 * gets the example's Activity, a listener parameter the example's), or UpSystemVersionUtils'
 * sendFileToPrinter(path, listener) for call=sendFileToPrinter, runs until the exchange is quiet
 * and prints the helper's log lines and what the method returned. call may also name Class.method
 * of this package (PrintSnUtils.getSnData, SPUtil.put), or several calls separated by commas, args
 * then holding one array for each. After each call it runs until nothing has happened for -Dquiet
 * ms of looper time (1500 unless given).
 */
@RunWith(RobolectricTestRunner.class)
public class Pn10Example {

    @Test
    public void run() throws Exception {
        String call = System.getProperty("call", "getEquipmentSN");
        JSONArray args = JSON.parseArray(System.getProperty("args", "[]"));
        List<String> replies = JSON.parseArray(System.getProperty("replies", "[]"), String.class);
        // A missing or unparsable -Dquiet gives 1500 ms of looper time.
        long quiet = Long.getLong("quiet", 1500);
        Pn10Caller caller = new Pn10Caller(System.out::println);
        caller.connect(replies);
        // The handshake counts as done after 1 s of looper time with no new line, and is given at
        // most 10 s.
        caller.runQuiet(1000, 10000);
        // Identity decides whether an entry was already printed, not equals. So repeated identical
        // messages each print once.
        Set<ShadowLog.LogItem> logged = Collections.newSetFromMap(new IdentityHashMap<>());
        printLog(logged);
        String[] calls = call.split(",");
        for (int i = 0; i < calls.length; i++) {
            // With one call, args is taken whole. With several, args must hold one array per call;
            // for example, call=a,b needs args=[[1],["x"]].
            JSONArray a = calls.length == 1 ? args : args.getJSONArray(i);
            System.out.println("call " + calls[i] + a);
            Object result;
            try {
                result = invoke(calls[i], a, caller);
            } catch (InvocationTargetException e) {
                // An exception thrown by the called method becomes the printed result and the run
                // goes on. A missing method or a bad argument ends the test instead.
                result = "threw " + e.getCause();
            }
            caller.runQuiet(quiet, 120000);
            printLog(logged);
            System.out.println("returned: " + describe(result));
        }
        caller.close();
    }

    private static void printLog(Set<ShadowLog.LogItem> logged) {
        // logged.add is true only the first time an entry is seen, so each entry prints once
        // across all calls.
        for (ShadowLog.LogItem l : ShadowLog.getLogs())
            if (l.tag.startsWith("rongtaPrint") && logged.add(l)) System.out.println("log " + l.tag + ": " + l.msg);
    }

    /** name is a method of RTPrintHelper, sendFileToPrinter, or Class.method of a class of this package. */
    private static Object invoke(String name, JSONArray args, Pn10Caller caller) throws Exception {
        Class<?> type = RTPrintHelper.class;
        Object target = caller.helper;
        if (name.equals("sendFileToPrinter")) name = "UpSystemVersionUtils." + name;
        int dot = name.indexOf('.');
        // A name such as "SPUtil.put" resolves to the class SPUtil in RTPrintHelper's package and
        // the method put, with no target yet. A leading dot (dot=0) leaves the name as a helper
        // method.
        if (dot > 0) {
            type = Class.forName(RTPrintHelper.class.getPackage().getName() + "." + name.substring(0, dot));
            name = name.substring(dot + 1);
            target = null;
        }
        // getMethods returns public methods, including inherited ones, in no fixed order. The
        // first overload whose argument-taking parameters number exactly args.size() is invoked.
        for (Method m : type.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(name)) continue;
            // A non-static method of a named class is called on the result of that class's
            // getInstance(). Once set, that target is kept for the remaining overloads.
            if (target == null && !Modifier.isStatic(m.getModifiers())) target = type.getMethod("getInstance").invoke(null);
            Object[] values = new Object[types.length];
            int a = 0;
            // Activity, Context and IUpdateSystemListen parameters come from the caller and use no
            // args. Every other parameter consumes the next arg. For example, (Context, String,
            // int) with ["x",3] ends with a=2 and matches.
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Activity.class || types[i] == Context.class) values[i] = caller.activity;
                else if (types[i] == IUpdateSystemListen.class) values[i] = caller;
                else if (a++ < args.size()) values[i] = convert(args.get(a - 1), types[i]);
            }
            // a keeps counting past the end of args, so a method wanting more parameters than were
            // given never matches.
            if (a == args.size()) return m.invoke(target, values);
        }
        throw new IllegalArgumentException("no method " + name + " taking " + args);
    }

    private static Object convert(Object arg, Class<?> type) {
        // fastjson parses numbers as Integer, Long or BigDecimal, hence the Number cast. A
        // non-number argument here throws a ClassCastException.
        if (type == int.class || type == Integer.class) return ((Number) arg).intValue();
        if (type == long.class || type == Long.class) return ((Number) arg).longValue();
        if (type == boolean.class || type == Boolean.class || type == Object.class) return arg;
        if (type == float[].class) return ((JSONArray) arg).toJavaObject(float[].class);
        if (type == Bitmap.class) {
            // A path that is not an existing file fails at this point rather than passing a null
            // bitmap.
            if (!new File(arg.toString()).isFile()) throw new IllegalArgumentException("no image file " + arg);
            return BitmapFactory.decodeFile(arg.toString());
        }
        // Every other type receives the argument's string form, and null stays null.
        return arg == null ? null : arg.toString();
    }

    private static String describe(Object result) {
        if (!(result instanceof Bitmap)) return String.valueOf(result);
        Bitmap b = (Bitmap) result;
        StringBuilder sb = new StringBuilder("Bitmap " + b.getWidth() + "x" + b.getHeight() + ", first row:");
        // At most the first eight pixels of row 0 are printed as ARGB hex; for example, opaque
        // white is FFFFFFFF.
        for (int x = 0; x < Math.min(8, b.getWidth()); x++) sb.append(String.format(" %08X", b.getPixel(x, 0)));
        return sb.toString();
    }
}
