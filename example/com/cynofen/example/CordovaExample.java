/*
 * Runs the Cordova plugin named in plugin.xml under Robolectric, feeding it the calls listed in a
 * file and printing every result it sends. A proxy CordovaWebView passes each sendPluginResult to
 * onResult. run sets firstResult and waitingFor before each exec. onResult prints each result and
 * releases the latch when the result belongs to the current call. After each call, run waits up to
 * a second and then prints any activities the plugin started.
 */
package com.cynofen.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.MediaProviderStandIn;

/**
 * Does Cordova's part under Robolectric, Android's host here: a PluginManager holding the feature
 * of plugin.xml runs the web app's calls, read from the file that the system property cynofen.calls
 * names (a line each: the action, then its JSON argument array), and every result is printed.
 * After the last call it stays up for cynofen.stay seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaExample {
    /**
     * Replaced with a fresh one-count latch for each call. Volatile because results may be sent
     * from threads other than the test thread.
     */
    private volatile CountDownLatch firstResult;
    /**
     * Callback id of the call being waited on. Results for earlier callbacks, such as kept ones,
     * still print but release nothing.
     */
    private volatile String waitingFor;

    @Test
    public void run() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        // Only sendPluginResult is acted on; every other method of the web view is ignored and
        // answers null.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        onResult((PluginResult) args[0], (String) args[1]);
                    }
                    return null;
                });
        // Matches the first feature whose first child is the android-package param. With
        // name="Cynofen" and value="com.cynofen.CynofenPlugin", group 1 is Cynofen and group 2 the
        // class name.
        Matcher feature = Pattern.compile("<feature name=\"(\\w+)\">\\s*<param name=\"android-package\" value=\"([\\w.]+)\"")
                .matcher(Files.readString(Path.of("plugin.xml")));
        // The result of find is not checked; without a match, group throws IllegalStateException.
        feature.find();
        String service = feature.group(1);
        PluginManager pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity),
                List.of(new PluginEntry(service, feature.group(2), false)));

        // Callback ids are the service name plus a count from 1, e.g. Cynofen1, Cynofen2.
        int callbackNumber = 0;
        for (String line : Files.readAllLines(Path.of(System.getProperty("cynofen.calls")))) {
            line = line.trim();
            // Blank and # lines are skipped and use no callback number.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // "findMediaEntries" alone gives args "[]"; "deleteEntry [{uri: 'x'}]" gives action
            // deleteEntry and args "[{uri: 'x'}]".
            int space = line.indexOf(' ');
            String action = space < 0 ? line : line.substring(0, space);
            String args = space < 0 ? "[]" : line.substring(space + 1).trim();
            String callbackId = service + ++callbackNumber;
            System.out.println("call   " + callbackId + " " + action + " " + args);
            // Set before exec because the plugin may answer inside exec itself.
            firstResult = new CountDownLatch(1);
            waitingFor = callbackId;
            pluginManager.exec(service, action, callbackId, args);
            // The timeout is not checked: a call that answers late or never just moves on after
            // one second, and a late result still prints.
            firstResult.await(1, TimeUnit.SECONDS);
            // Drains every intent started since the last call, such as a chooser, along with the
            // intent it wraps.
            for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null;
                    started = shadowOf(activity).getNextStartedActivity()) {
                System.out.println("activity started: " + started + " holding " + started.getParcelableExtra(Intent.EXTRA_INTENT));
            }
        }
        // Without the property this sleeps 0 seconds; otherwise the plugin's background threads
        // keep running meanwhile.
        Thread.sleep(1000L * Integer.getInteger("cynofen.stay", 0));
        System.out.println("done");
    }

    private void onResult(PluginResult result, String callbackId) {
        // The status is an ordinal indexing StatusMessages; "(kept)" marks a result that leaves
        // its callback open for more.
        System.out.println("result " + callbackId + " " + PluginResult.StatusMessages[result.getStatus()]
                + (result.getKeepCallback() ? " (kept) " : " ") + result.getMessage());
        if (callbackId.equals(waitingFor)) {
            firstResult.countDown();
        }
    }
}
