/*
 * Builds the sign-in screen entirely in code. It is a scrolling, centred card with a header
 * (emblem, brand, world name, language toggle, close), a form with account and password fields and
 * its buttons and status line, and a saved-accounts panel. At 660 dp and wider the form and the
 * saved panel sit side by side; below that they stack. All language-dependent text and the layout
 * direction come from translate(), which reads the arabic flag and the world string. The
 * constructor calls translate() once at the end, and the language toggle and world() call it
 * again. Host code reaches widgets by string key through control(), and taps on saved accounts, on
 * "another" and on the language toggle are reported through Listener.
 */
package com.Tq.CQ2ClientAndroid;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class LoginPanel {
    /**
     * another() fires from the "use another account" button, choose() receives the account string
     * of the tapped saved entry, and languageChanged() runs after the new choice is persisted and
     * the text is redrawn.
     */
    public interface Listener { void another(); void choose(String account); void languageChanged(); }

    private static final int INK = 0xFF091522, CARD = 0xF2112436, LINE = 0xFF3F5366;
    private static final int GOLD = 0xFFEBC77E, WHITE = 0xFFF1F5F8, MUTED = 0xFFC0CEDA;
    private final Activity activity;
    private final Listener listener;
    /**
     * Only widgets put here can be fetched through control(); translate() looks up the two text
     * fields here, so they must be registered before it first runs.
     */
    private final HashMap<String, View> controls = new HashMap<>();
    public final LinearLayout root;
    private final TextView headline, worldName, accountLabel, passwordLabel, status, savedTitle;
    private final Button locale, close, another;
    private final LinearLayout saved, list;
    /**
     * Picks the headline wording in translate(): the switch-account text when true, the sign-in
     * text otherwise.
     */
    private final boolean switching;
    /**
     * Never null, because world() maps null to ""; an empty value hides the world line.
     */
    private String world = "";
    private boolean arabic;

    public LoginPanel(Activity activity, boolean switching, Listener listener) {
        this.activity = activity; this.listener = listener; this.switching = switching;
        String savedLocale = AndroidRememberStore.language(activity);
        // A stored language wins; when the store returns an empty string the device language is
        // used. Only "ar" selects Arabic, so a device set to "fr" with nothing stored gets
        // English.
        arabic = "ar".equals(savedLocale.isEmpty() ? Locale.getDefault().getLanguage() : savedLocale);

        root = column(); root.setBackground(backdrop(activity)); root.setPadding(dp(14), dp(12), dp(14), dp(12)); root.setFocusableInTouchMode(true);
        // fillViewport stretches the frame to at least the viewport height, so Gravity.CENTER can
        // centre a short card vertically.
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        FrameLayout center = new FrameLayout(activity); scroll.addView(center, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        android.content.res.Configuration config = activity.getResources().getConfiguration();
        // Uses screenWidthDp when the configuration reports it; when it is 0, derives the width
        // from pixels, e.g. 1080 px at density 3 gives 360 dp.
        int widthDp = config.screenWidthDp > 0 ? config.screenWidthDp : Math.round(activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density);
        boolean wide = widthDp >= 660;
        LinearLayout card = column(); card.setPadding(dp(wide ? 22 : 15), dp(14), dp(wide ? 22 : 15), dp(14));
        card.setBackground(shape(0xF2091726, 0xFF7C633E, 22));
        // The card is the screen width minus 32 dp, capped at 760 dp and never below 120 dp. A 360
        // dp screen gives 328 dp, a 1000 dp screen gives 760 dp, and a 100 dp screen (negative
        // after subtraction) gives 120 dp.
        center.addView(card, new FrameLayout.LayoutParams(Math.max(dp(120), Math.min(dp(widthDp - 32), dp(760))), WRAP_CONTENT, Gravity.CENTER));

        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        // The emblem is optional: if the asset cannot be opened, the IOException is swallowed and
        // the header simply has no image.
        try (InputStream in = activity.getAssets().open("zenrelix/emblem.png")) {
            ImageView image = new ImageView(activity); image.setImageDrawable(Drawable.createFromStream(in, null)); image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(dp(42), dp(42)); imageLayout.setMarginEnd(dp(10));
            header.addView(image, imageLayout);
        } catch (IOException ignored) {}
        LinearLayout titles = column(); TextView brand = text("ZENRELIX ONLINE", wide ? 21 : 18, GOLD, true);
        // Forced left to right so the brand keeps its reading order when the root switches to RTL.
        brand.setTextDirection(View.TEXT_DIRECTION_LTR); brand.setLetterSpacing(.06f); titles.addView(brand);
        worldName = text("", 12, MUTED, false); titles.addView(worldName);
        header.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Order matters here: flip, persist, redraw, then notify, so the listener already sees the
        // new arabic() value and the updated labels.
        locale = button("", false); locale.setOnClickListener(v -> { arabic = !arabic; AndroidRememberStore.language(activity, arabic ? "ar" : "en"); translate(); listener.languageChanged(); });
        header.addView(locale, new LinearLayout.LayoutParams(dp(56), WRAP_CONTENT));
        // No click listener is set here; the host attaches close behaviour by fetching this button
        // through control().
        close = button("×", false); close.setTextSize(22); controls.put("nd_iv_dialog_close", close);
        LinearLayout.LayoutParams closeLayout = new LinearLayout.LayoutParams(dp(48), WRAP_CONTENT); closeLayout.setMarginStart(dp(6)); header.addView(close, closeLayout);
        card.addView(header, row(14));

        LinearLayout body = new LinearLayout(activity); body.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout form = column(); headline = text("", 21, WHITE, true); form.addView(headline, row(10));
        accountLabel = text("", 13, MUTED, true); passwordLabel = text("", 13, MUTED, true);
        // field() assigns generated ids, which setNextFocusForwardId and setLabelFor need to point
        // at real views.
        EditText account = field(false), password = field(true); account.setNextFocusForwardId(password.getId());
        accountLabel.setLabelFor(account.getId()); passwordLabel.setLabelFor(password.getId());
        controls.put("nd_et_login_account", account); controls.put("nd_et_login_password", password);
        form.addView(accountLabel, row(4)); form.addView(account, row(9));
        form.addView(passwordLabel, row(4)); form.addView(password, row(8));
        // The confirm, register and forget buttons get no listeners in this class; they are
        // reachable only through their control() keys.
        Button confirm = button("", true); controls.put("nd_tv_confirm_btn_confirm", confirm); form.addView(confirm, row(6));
        Button fastRegister = button("", false); fastRegister.setTextSize(13); fastRegister.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        controls.put("nd_tv_fast_register_link", fastRegister); form.addView(fastRegister, row(4));
        // Stays hidden until status() receives non-empty text; the polite live region lets
        // accessibility services announce changes.
        status = text("", 13, MUTED, false); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); status.setVisibility(View.GONE); form.addView(status, row(0));

        saved = column(); saved.setPadding(dp(12), dp(10), dp(12), dp(8)); saved.setBackground(shape(CARD, LINE, 14));
        savedTitle = text("", 14, GOLD, true); saved.addView(savedTitle, row(8));
        list = column(); saved.addView(list, row(2));
        another = button("", false); another.setOnClickListener(v -> listener.another()); saved.addView(another, row(5));
        Button forget = button("", false); forget.setTextSize(12); controls.put("nd_forget_pwd", forget); saved.addView(forget, row(0));
        // Hidden until accounts() is given a non-empty list.
        saved.setVisibility(View.GONE);
        // Zero widths with weights split the wide row 62/38; the saved panel's start margin
        // follows layout direction, so it flips under RTL.
        if (wide) {
            body.addView(form, new LinearLayout.LayoutParams(0, WRAP_CONTENT, .62f));
            LinearLayout.LayoutParams savedLayout = new LinearLayout.LayoutParams(0, WRAP_CONTENT, .38f); savedLayout.setMarginStart(dp(15)); body.addView(saved, savedLayout);
        } else {
            body.addView(form, row(10)); body.addView(saved, row(0));
        }
        card.addView(body, row(0));
        // The byline is added only when the credits asset yields a non-empty first line.
        String credits = credits(activity);
        if (!credits.isEmpty()) {
            TextView byline = text(credits, 10, MUTED, false); byline.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams bylineLayout = row(0); bylineLayout.topMargin = dp(8); card.addView(byline, bylineLayout);
        }
        // Must run last, because it writes to every label and to the registered fields.
        translate();
    }

    /**
     * Returns the first line of the UTF-8 asset. A missing file, an empty file or a read error all
     * give "".
     */
    private static String credits(Activity activity) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        activity.getAssets().open("zenrelix/credits.txt"),
                        StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            return line == null ? "" : line;
        } catch (IOException failure) { return ""; }
    }

    /**
     * Uses the decoded image when the asset opens and decodes; if the open fails or decoding
     * returns null, it falls back to a three-stop diagonal gradient.
     */
    private static Drawable backdrop(Activity activity) {
        try (InputStream input = activity.getAssets().open("zenrelix/login-backdrop.webp")) {
            Bitmap image = BitmapFactory.decodeStream(input);
            if (image != null) return new Backdrop(image);
        } catch (IOException ignored) {}
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0xFF060D17, 0xFF173B4C, 0xFF060D17 });
    }

    /**
     * Draws the bitmap scaled to cover its bounds, cropping the overflow. The crop rectangle is
     * computed only when the bounds change, and draw() reuses it.
     */
    private static final class Backdrop extends Drawable {
        private final Bitmap image;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Rect crop = new Rect();

        Backdrop(Bitmap image) { this.image = image; }

        @Override protected void onBoundsChange(Rect bounds) {
            if (bounds.isEmpty()) return;
            int width = image.getWidth(), height = image.getHeight();
            // The larger ratio makes the image cover both dimensions, and the source size is the
            // bounds divided by that scale, clamped to between 1 and the image size. For a
            // 2000×1000 image in 1080×1920 bounds, scale = max(0.54, 1.92) = 1.92, source =
            // 563×1000, left = 1437*2/3 = 958, top = 0.
            float scale = Math.max(bounds.width() / (float) width, bounds.height() / (float) height);
            int sourceWidth = Math.max(1, Math.min(width, Math.round(bounds.width() / scale)));
            int sourceHeight = Math.max(1, Math.min(height, Math.round(bounds.height() / scale)));
            // Crop biased two-thirds toward the right, centred vertically.
            int left = (width - sourceWidth) * 2 / 3;
            int top = (height - sourceHeight) / 2;
            crop.set(left, top, left + sourceWidth, top + sourceHeight);
        }

        @Override public void draw(Canvas canvas) {
            // With empty bounds the crop was never set, so nothing is drawn.
            if (getBounds().isEmpty()) return;
            canvas.drawBitmap(image, crop, getBounds(), paint);
            // The fixed translucent colour floods the whole canvas clip after the image, tinting
            // it.
            canvas.drawColor(0x63081422);
        }
        /**
         * Alpha and colour filter affect only the bitmap paint, not the overlay colour drawn after
         * it.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    public boolean arabic() { return arabic; }
    /**
     * Reads the flag at call time, so text built once (such as the saved-account descriptions)
     * keeps its language until it is rebuilt.
     */
    private String t(String en, String ar) { return arabic ? ar : en; }
    /**
     * Rounds to the nearest pixel, e.g. 14 dp at density 2.625 becomes 36.75 and then 37 px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    /**
     * A transparent stroke colour means no border is drawn at all.
     */
    private GradientDrawable shape(int fill, int stroke, int radius) { GradientDrawable shape = new GradientDrawable(); shape.setColor(fill); shape.setCornerRadius(dp(radius)); if (stroke != Color.TRANSPARENT) shape.setStroke(dp(1), stroke); return shape; }
    private LinearLayout.LayoutParams row(int bottom) { LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); layout.bottomMargin = dp(bottom); return layout; }
    private TextView text(String value, int sp, int color, boolean strong) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(sp); view.setTextColor(color); if (strong) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return view; }
    /**
     * Primary buttons are gold-filled with dark text, no border and a 52 dp minimum height.
     * Secondary ones use the card fill with a line border and a 48 dp minimum. Both put a ripple
     * over that shape.
     */
    private Button button(String value, boolean primary) {
        Button button = new Button(activity); button.setText(value); button.setTextSize(primary ? 16 : 13); button.setAllCaps(false);
        button.setMinHeight(dp(primary ? 52 : 48));
        button.setMinWidth(0); button.setTextColor(primary ? INK : WHITE); button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setPadding(dp(10), dp(3), dp(10), dp(3));
        ColorStateList press = ColorStateList.valueOf(primary ? 0x24081522 : 0x35EBC77E);
        button.setBackground(new RippleDrawable(press, shape(primary ? GOLD : CARD, primary ? Color.TRANSPARENT : LINE, 11), null));
        return button;
    }
    /**
     * Text is forced left to right even in Arabic. Input is limited to 16 characters for the
     * account and 32 for the password. The IME action moves from account to password and then
     * finishes. On API 26+ the account field gets a username autofill hint.
     */
    private EditText field(boolean password) {
        EditText field = new EditText(activity); field.setId(View.generateViewId());
        field.setMinHeight(dp(48)); field.setSingleLine(true); field.setTextColor(WHITE); field.setHintTextColor(MUTED); field.setTextSize(15);
        field.setPadding(dp(12), dp(5), dp(12), dp(5)); field.setBackground(shape(0xFF081421, LINE, 10));
        field.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); field.setTextDirection(View.TEXT_DIRECTION_LTR);
        field.setInputType(InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(password ? 32 : 16) });
        field.setImeOptions(password ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !password) field.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        return field;
    }

    /**
     * Throws IllegalArgumentException for an unknown key or a wrong type; a missing key yields
     * null, which isInstance rejects.
     */
    public <T extends View> T control(String key, Class<T> type) {
        View view = controls.get(key);
        if (!type.isInstance(view)) throw new IllegalArgumentException("Unknown login control");
        return type.cast(view);
    }

    /**
     * Rewrites every language-dependent label, hint and description, plus the layout direction,
     * from the current flag and world.
     */
    private void translate() {
        root.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // The toggle shows the language it switches to, not the current one.
        locale.setText(arabic ? "EN" : "عربي"); locale.setContentDescription(t("Switch to Arabic", "التبديل للإنجليزية"));
        close.setContentDescription(t("Close sign-in", "إغلاق تسجيل الدخول"));
        headline.setText(t(switching ? "Switch account" : "Sign in", switching ? "تبديل الحساب" : "تسجيل الدخول"));
        worldName.setText(world); worldName.setVisibility(world.isEmpty() ? View.GONE : View.VISIBLE);
        savedTitle.setText(t("Saved accounts", "الحسابات المحفوظة")); another.setText(t("Use another account", "استخدام حساب آخر"));
        accountLabel.setText(t("Account name", "اسم الحساب")); passwordLabel.setText(t("Password", "كلمة المرور"));
        control("nd_et_login_account", EditText.class).setHint(t("Enter account name", "اكتب اسم الحساب"));
        control("nd_et_login_password", EditText.class).setHint(t("Enter password", "اكتب كلمة المرور"));
    }

    public void world(String value) { world = value == null ? "" : value; translate(); }
    /**
     * Null or empty text hides the line, so the form shows no gap when there is no message.
     */
    public void status(String value) { status.setText(value); status.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE); }
    /**
     * Rebuilds the whole list on each call; an empty list hides the panel. A null selected matches
     * nothing, so no entry is marked, and the selected entry is shown as "name  ✓" in gold.
     */
    public void accounts(List<SavedAccountIndex.Entry> accounts, String selected) {
        list.removeAllViews(); saved.setVisibility(accounts.isEmpty() ? View.GONE : View.VISIBLE);
        for (SavedAccountIndex.Entry item : accounts) {
            boolean current = item.account.equals(selected);
            Button choice = button(item.account + (current ? "  ✓" : ""), false);
            choice.setTextColor(current ? GOLD : WHITE); choice.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            // Account names are always laid out left to right.
            choice.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            choice.setContentDescription(t("Select account ", "اختيار الحساب ") + item.account);
            // The lambda captures its own entry, so each button reports the account it displays.
            choice.setOnClickListener(v -> listener.choose(item.account)); list.addView(choice, row(5));
        }
    }
}
