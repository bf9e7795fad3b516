/*
 * Decides whether game input may proceed by checking, on a 1.5 s loop while the activity is
 * resumed, for a listed auto-tap package (rescanned at most every 6 s), an enabled accessibility
 * service whose package or class name looks like an auto-tapper, and a tracer on this process. One
 * static gate is tied to one activity: that activity's lifecycle callbacks start and stop the
 * loop, and TouchGuard polls blocksGameInput on every touch. On a detection the gate makes the
 * window untouchable and shows a blocking dialog. Once the device is clear while resumed, it runs
 * the optional enterGame callback. A threat that appears after a clear pass closes the game if it
 * persists for ten seconds.
 */
package com.zenrelix.protection;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Pauses Zenrelix's input while a known or generic automatic-tap app is
 * installed or has an enabled accessibility service, or while a debugger is
 * attached to this process.
 */
public final class ClickerGate {
    private static final String TAG = "ZenrelixProtection";
    private static final long CHECK_INTERVAL_MS = 1_500L;
    private static final long EXIT_GRACE_MS = 10_000L;
    private static final long PACKAGE_INTERVAL_MS = 6_000L;

    /** Curated first-pass matches. Name patterns below catch clones. */
    private static final String[][] KNOWN_CLICKERS = {
        {"com.truedevelopersstudio.automatictap.autoclicker", "Auto Clicker — Automatic tap"},
        {"uit.exampledev.autoclicker", "Auto Clicker (Example Std)"},
        {"value.software.autoclicker", "Auto Clicker: Tap Automation"},
        {"autoclick.autoclicker.clicker.automatictap", "Auto Click: Auto Tapper"},
        {"autoclicker.clicker.autoclickerapp.autoclickerforgames", "Auto Clicker: Auto Tapper"},
        {"com.inscode.autoclicker", "Clickmate"},
        {"com.speed.gc.autoclicker.automatictap", "GC Auto Clicker"},
        {"speed.autoclicker.automatictap.clicker", "Auto Clicker — Automatic Tap"},
        {"com.tapassistant.autoclicker", "AG Auto Clicker"},
        {"api.auto.clicker", "Auto Clicker — Auto click"},
        {"com.opautoclicker.autoclicker", "OP Auto Clicker"},
        {"com.kok_emm.mobile", "Macrorify"},
        {"com.rise.automatic.autoclicker.clicker", "Click Assistant"},
        {"com.autoclicker", "Auto Clicker — Tap Automator"},
        {"com.autoclick.quicktap.automatic.swipe.touching", "Auto Click — Clicker Assistant"},
        {"id.griddeveloper.clickmate", "ClickMate"}
    };

    /**
     * Matches one whole dot-separated package segment after lower-casing, such as "autotapper" or
     * "autoclicker2". Because enabledLabel calls matches(), a segment like "myautoclicker" does
     * not match.
     */
    private static final Pattern PACKAGE_SEGMENT = Pattern.compile(
        "(?:auto(?:matic)?(?:click(?:er)?|tap(?:per)?|touch|swipe)|clickassistant|clickmate|touchmacro)(?:[0-9]+)?");
    /**
     * Matches the simple service class name after lower-casing and removing '_' and '$'. For
     * example, "Auto_Tap$Service" becomes "autotapservice", which matches.
     */
    private static final Pattern SERVICE_NAME = Pattern.compile(
        "(?:auto(?:matic)?(?:click(?:er)?|tap(?:per)?|touch|swipe)|clickassistant|clickmate|touchmacro)"
            + "(?:accessibility|gesture|input)?service(?:v?[0-9]+)?");
    /**
     * This broader name counts only when the service also reports gesture capability; see
     * enabledLabel.
     */
    private static final Pattern GENERIC_CLICKER_SERVICE = Pattern.compile(
        "clicker(?:accessibility|gesture|input)?service(?:v?[0-9]+)?");

    /**
     * The one live gate. attach replaces it and onDestroy clears it, so lifecycle calls from any
     * other activity are ignored.
     */
    private static ClickerGate current;

    private enum Kind { CLEAR, INSTALLED, ENABLED, DEBUGGER }

    private static final class Detection {
        final Kind kind;
        final String packageName;
        final String label;

        Detection(Kind kind, String packageName, String label) {
            this.kind = kind;
            this.packageName = packageName;
            this.label = label;
        }

        /**
         * Identity ignores the label, so a detection counts as changed only when its kind or
         * package differs.
         */
        boolean matches(Detection other) {
            return other != null && kind == other.kind && packageName.equals(other.packageName);
        }
    }

    /**
     * CLEAR is a sentinel compared by reference and means the check ran and found nothing. Null
     * means the check could not run.
     */
    private static final Detection CLEAR = new Detection(Kind.CLEAR, "", "");
    private static final Detection DEBUGGER = new Detection(Kind.DEBUGGER, "", "game process interference");

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable monitor = this::checkWhileResumed;
    private final Runnable enterGame;
    private final boolean arabic = Locale.getDefault().getLanguage().equals("ar");

    private boolean resumed;
    /**
     * Set once the device was found clear while resumed; after that, a new detection starts the
     * exit countdown.
     */
    private boolean allowedOnce;
    /**
     * True after enterGame runs or the exit starts. It ends the monitoring loop and keeps
     * blocksGameInput true.
     */
    private boolean closing;
    /**
     * Records whether lockInput added FLAG_NOT_TOUCHABLE itself, so releaseInput never clears a
     * flag that was set elsewhere.
     */
    private boolean ownsTouchBlock;
    /**
     * elapsedRealtime at which the package list is scanned again; 0 forces a scan on the next
     * evaluate.
     */
    private long nextPackageCheck;
    /**
     * Zero means no countdown is running.
     */
    private long closeAt;
    private Detection detected;
    /**
     * Last package-scan result, reused between scans.
     */
    private Detection installed = CLEAR;
    private AlertDialog warning;

    private ClickerGate(Activity activity, Runnable enterGame) {
        this.activity = activity;
        this.enterGame = enterGame;
    }

    public static void onCreate(Activity activity) {
        attach(activity, null);
    }

    /**
     * Replaces any current gate with one for this activity. When given,
     * enterGame runs once the device is clear while the activity is resumed.
     */
    static void attach(Activity activity, Runnable enterGame) {
        // Disposing first stops the old gate's loop, dialog and touch block from outliving it.
        if (current != null) current.dispose();
        current = new ClickerGate(activity, enterGame);
        // This runs before onResume, while resumed is still false, so it can lock input but shows
        // no dialog and never runs enterGame.
        current.evaluate();
    }

    public static void onResume(Activity activity) {
        ClickerGate gate = forActivity(activity);
        if (gate == null || gate.closing) return;
        gate.resumed = true;
        // Forces an immediate package rescan, so an app uninstalled from settings is noticed on
        // return.
        gate.nextPackageCheck = 0L;
        // Drops any pending check so that resuming never starts a second loop.
        gate.handler.removeCallbacks(gate.monitor);
        gate.checkWhileResumed();
    }

    public static void onPause(Activity activity) {
        ClickerGate gate = forActivity(activity);
        if (gate == null) return;
        gate.resumed = false;
        gate.handler.removeCallbacks(gate.monitor);
    }

    public static void onDestroy(Activity activity) {
        ClickerGate gate = forActivity(activity);
        if (gate == null) return;
        gate.dispose();
        // dispose leaves the static reference alone, so it is cleared here.
        current = null;
    }

    /** True while the current gate has a detection or is closing. */
    static boolean blocksGameInput() {
        return current != null && (current.detected != null || current.closing);
    }

    private static ClickerGate forActivity(Activity activity) {
        return current != null && current.activity == activity ? current : null;
    }

    private void checkWhileResumed() {
        // A paused, closing or finishing gate ends the loop by not rescheduling itself.
        if (!resumed || closing || activity.isFinishing()) return;
        evaluate();
        // evaluate may itself set closing, through enterGame or the exit path, which also ends the
        // loop.
        if (!closing) handler.postDelayed(monitor, CHECK_INTERVAL_MS);
    }

    private void evaluate() {
        long now = SystemClock.elapsedRealtime();
        if (now >= nextPackageCheck) {
            nextPackageCheck = now + PACKAGE_INTERVAL_MS;
            installed = findInstalledClicker();
        }
        // An installed package takes priority over accessibility services. findEnabledClicker
        // returns null when neither of its sources could be read.
        Detection threat = installed != CLEAR ? installed : findEnabledClicker();
        // A tracer overrides either result.
        if (isGameProcessTraced()) threat = DEBUGGER;
        // An unreadable state keeps the previous detection, or stays clear if there was none, so a
        // failed read neither unblocks nor newly blocks.
        if (threat == null) threat = detected;

        if (threat != null && threat != CLEAR) {
            if (detected == null) {
                detected = threat;
                // Only a threat that appears after a clear pass starts the countdown. For example,
                // a detection at 100000 ms gives closeAt 110000, and the first 1.5 s check at or
                // after that time exits.
                if (allowedOnce) closeAt = now + EXIT_GRACE_MS;
                lockInput();
                Log.w(TAG, "حماية Zenrelix | تم إيقاف الدخول أو التحكم. " + threat.kind + " "
                    + threat.packageName);
            } else if (!detected.matches(threat)) {
                detected = threat;
                // The dialog is dropped so it is rebuilt below with the new kind's text and
                // buttons; closeAt is kept.
                dismissWarning();
            }
            // While paused, input stays locked, but nothing is shown or closed until onResume.
            if (!resumed) return;
            if (closeAt > 0L && now >= closeAt) {
                exitGame();
                return;
            }
            if (warning == null) showWarning();
            return;
        }

        if (detected != null) {
            Log.i(TAG, "حماية Zenrelix | زال سبب إيقاف التحكم.");
            detected = null;
            closeAt = 0L;
            releaseInput();
            dismissWarning();
        }
        if (!resumed) return;
        allowedOnce = true;
        if (enterGame != null) {
            // closing is set before the callback runs, so checks stop and TouchGuard keeps
            // blocking during the handoff.
            closing = true;
            enterGame.run();
        }
    }

    /**
     * Returns the first listed package that the package manager knows, in array order;
     * NameNotFoundException means the package is absent.
     */
    private Detection findInstalledClicker() {
        PackageManager pm = activity.getPackageManager();
        for (String[] clicker : KNOWN_CLICKERS) {
            try {
                pm.getApplicationInfo(clicker[0], 0);
                return new Detection(Kind.INSTALLED, clicker[0], clicker[1]);
            } catch (PackageManager.NameNotFoundException ignored) {
                // Not installed; try the next one.
            } catch (RuntimeException e) {
                Log.d(TAG, "Clicker package check was unavailable.");
                // A failed query keeps the previous result instead of reporting clear.
                return installed;
            }
        }
        return CLEAR;
    }

    private Detection findEnabledClicker() {
        // Set when at least one source returned a list; it decides between CLEAR and null at the
        // end.
        boolean checked = false;
        if (activity.getSystemService(Context.ACCESSIBILITY_SERVICE)
            instanceof AccessibilityManager) {
            try {
                AccessibilityManager manager =
                    (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
                List<AccessibilityServiceInfo> enabled =
                    manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
                if (enabled != null) {
                    checked = true;
                    for (AccessibilityServiceInfo service : enabled) {
                        if (service == null) continue;
                        ResolveInfo resolved = service.getResolveInfo();
                        if (resolved == null || resolved.serviceInfo == null) continue;
                        // Gesture capability is read only on API 24 and later; older devices
                        // always pass false.
                        boolean canDispatchGestures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                            (service.getCapabilities() &
                                AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES) != 0;
                        String packageName = resolved.serviceInfo.packageName;
                        String label = enabledLabel(packageName, resolved.serviceInfo.name, canDispatchGestures);
                        if (label != null) {
                            return new Detection(Kind.ENABLED, packageName, label);
                        }
                    }
                }
            } catch (RuntimeException ignored) {
                // Fall through to the secure settings check.
            }
        }
        // Fallback: read the enabled services straight from secure settings.
        try {
            // This setting holds colon-separated flattened component names.
            String raw = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (raw != null) {
                checked = true;
                // A missing ACCESSIBILITY_ENABLED value defaults to 1, so the list is still
                // checked.
                if (Settings.Secure.getInt(activity.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED, 1) != 0) {
                    for (String entry : raw.split(":")) {
                        ComponentName component = ComponentName.unflattenFromString(entry.trim());
                        if (component != null) {
                            String packageName = component.getPackageName();
                            // This source gives no capabilities, so the generic clicker-service
                            // name can never match here.
                            String label = enabledLabel(packageName, component.getClassName(), false);
                            if (label != null) {
                                return new Detection(Kind.ENABLED, packageName, label);
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException ignored) {}
        return checked ? CLEAR : null;
    }

    static String knownLabel(String packageName) {
        if (packageName == null) return null;
        for (String[] clicker : KNOWN_CLICKERS) {
            if (clicker[0].equalsIgnoreCase(packageName)) return clicker[1];
        }
        return null;
    }

    /**
     * Returns the label to show, or null. Listed packages give their stored label; pattern matches
     * give the package name itself. For example, "com.example.autoclicker2" matches on its last
     * segment. Package "com.example.tools" with class "com.example.tools.ClickerService" matches
     * only when hasGestureCapability is true.
     */
    static String enabledLabel(String packageName, String className, boolean hasGestureCapability) {
        if (packageName == null || packageName.isEmpty()) return null;
        String known = knownLabel(packageName);
        if (known != null) return known;
        for (String part : packageName.toLowerCase(Locale.ROOT).split("\\.")) {
            if (PACKAGE_SEGMENT.matcher(part).matches()) return packageName;
        }
        if (className == null) return null;
        // For a class name without a dot, lastIndexOf returns -1, so the whole string is kept.
        String service = className.substring(className.lastIndexOf('.') + 1)
            .toLowerCase(Locale.ROOT).replace("_", "").replace("$", "");
        if (SERVICE_NAME.matcher(service).matches()) return packageName;
        // Names like clickerservice are too vague to block alone. Require the
        // service to report a gesture dispatcher before treating it as a clicker.
        if (hasGestureCapability && GENERIC_CLICKER_SERVICE.matcher(service).matches()) {
            return packageName;
        }
        return null;
    }

    private static boolean isGameProcessTraced() {
        if (Debug.isDebuggerConnected()) return true;
        // TracerPid in the kernel status file is non-zero while another process is
        // ptrace-attached. An unreadable file or an unparsable number counts as not traced.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    return Integer.parseInt(line.substring("TracerPid:".length()).trim()) > 0;
                }
            }
        } catch (IOException | RuntimeException ignored) {}
        return false;
    }

    private void lockInput() {
        Window window = activity.getWindow();
        if (window == null) return;
        ownsTouchBlock = (window.getAttributes().flags &
            android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
        if (ownsTouchBlock) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    private void releaseInput() {
        if (!ownsTouchBlock) return;
        Window window = activity.getWindow();
        if (window != null) {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        ownsTouchBlock = false;
    }

    private void showWarning() {
        String details;
        switch (detected.kind) {
            case INSTALLED:
                details = arabic
                    ? "امسح " + detected.label + " من الجهاز الأول، وبعدها اضغط «إعادة الفحص» عشان تدخل اللعبة."
                    : "Uninstall " + detected.label + " before opening Zenrelix, then check again.";
                break;
            case ENABLED:
                details = arabic
                    ? "خدمة الضغط التلقائي لـ " + detected.label + " مفعّلة. امسح التطبيق أو أوقف خدمته من إعدادات إمكانية الوصول."
                    : detected.label + " has an active auto-tap service. Uninstall it or disable its Accessibility service.";
                break;
            default:
                details = arabic
                    ? "في برنامج متصل بعملية اللعبة. اقفله، وبعدها اضغط «إعادة الفحص»."
                    : "A debugger is attached to the game. Disconnect it, then check again.";
                break;
        }
        // The close-down notice is added only while a countdown is running.
        if (closeAt > 0L) {
            details += arabic
                ? "\n\nاتوقف التحكم. اللعبة هتقفل لو السبب استمر بعد ١٠ ثواني."
                : "\n\nControls are paused. The game will close if this persists for 10 seconds.";
        }

        // The positive and neutral buttons get null listeners here and real ones after show.
        // Pressing them then runs that listener without the dialog's automatic dismiss.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(arabic ? "حماية Zenrelix" : "Zenrelix Protection")
            .setMessage(details)
            .setCancelable(false)
            .setPositiveButton(arabic ? "إعادة الفحص" : "Check again", null)
            .setNegativeButton(arabic ? "إغلاق اللعبة" : "Close game",
                (dialog, which) -> exitGame());
        if (detected.kind != Kind.DEBUGGER) {
            builder.setNeutralButton(arabic ? "الإعدادات" : "Settings", null);
        }
        warning = builder.create();
        warning.show();
        // Hides other apps' overlays above the dialog where the platform supports it.
        TouchGuard.hideOverlays(warning.getWindow());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Forces a package rescan. If the result is clear, evaluate dismisses this dialog.
            nextPackageCheck = 0L;
            evaluate();
        });
        if (detected.kind != Kind.DEBUGGER) {
            warning.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> openSettings());
        }
    }

    private void openSettings() {
        Intent intent;
        // An installed app opens its details page, where it can be uninstalled. An enabled service
        // opens the accessibility settings.
        if (detected.kind == Kind.INSTALLED) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", detected.packageName, null));
        } else {
            intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        }
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            Log.w(TAG, "حماية Zenrelix | تعذر فتح الإعدادات من داخل اللعبة.");
        }
    }

    private void exitGame() {
        // Guards against repeated exit paths, so the task is finished only once.
        if (closing) return;
        closing = true;
        handler.removeCallbacks(monitor);
        dismissWarning();
        activity.finishAndRemoveTask();
    }

    private void dismissWarning() {
        if (warning == null) return;
        warning.dismiss();
        warning = null;
    }

    /**
     * Leaves closing and detected untouched; a disposed gate is never reused.
     */
    private void dispose() {
        resumed = false;
        handler.removeCallbacks(monitor);
        dismissWarning();
        releaseInput();
    }
}
