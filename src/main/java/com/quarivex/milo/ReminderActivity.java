/*
 * Shows a full-window prompt for one reminder occurrence, a test preview, or a "no reminders for
 * today" notice, built in code from the intent's extras and the stored snapshot. show() reads the
 * id, occurrence, test and notice extras, checks with current() that the occurrence is still
 * pending, and lays out the message, time and action buttons. While the screen is resumed, watch
 * re-runs current() every two seconds and closes the screen once the reminder is answered, moved
 * or disallowed elsewhere. A separate two-minute timer closes it in any case. Button taps go
 * through respond(), which saves the answer on a background thread.
 */
package com.quarivex.milo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class ReminderActivity extends Activity {
 /**
  * Main-looper handler that carries both the watch and expire timers; onDestroy clears everything
  * posted to it.
  */
 private final Handler h = new Handler(Looper.getMainLooper());
 /**
  * busy is true while an answer is being saved, so further taps are ignored; test marks a preview
  * and notice marks the routine prompt, and both make current() skip the stored-reminder lookup.
  */
 private boolean busy, test, notice;
 private long occurrence;
 private String id;
 /**
  * Re-posts itself every 2000 ms only while current() still holds; onResume starts the chain and
  * onPause stops it.
  */
 private final Runnable watch = new Runnable() {
  @Override public void run() {
   if (!current()) finish();
   else h.postDelayed(this, 2000);
  }
 };
 /**
  * Armed by show() for 120000 ms (two minutes) and re-armed on each new intent.
  */
 private final Runnable expire = this::finish;
 /**
  * Converts dp to pixels with rounding, e.g. at density 2.75, dp(28) is 77.
  */
 int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
 @Override public void onCreate(Bundle state) { super.onCreate(state); show(getIntent()); }
 /**
  * setIntent keeps getIntent() pointing at the newest reminder, and show() rebuilds the whole
  * layout for it.
  */
 @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); show(intent); }
 /**
  * Removing before posting keeps a single watch chain when the activity is resumed repeatedly.
  */
 @Override protected void onResume() { super.onResume(); h.removeCallbacks(watch); h.post(watch); }
 @Override protected void onPause() { h.removeCallbacks(watch); super.onPause(); }
 @Override protected void onDestroy() { h.removeCallbacksAndMessages(null); super.onDestroy(); }
 /**
  * A notice stays current only while its day is still today and nothing exists for today, so
  * adding a reminder or logging activity elsewhere closes it. A real reminder must still be
  * stored, undeleted and enabled, with next equal to this occurrence, so a snooze or reschedule
  * closes the screen. Any exception counts as not current.
  */
 private boolean current() {
  if (test) return true;
  if (notice) {
   try { return Store.allowed(this) && Routine.day(occurrence).equals(Routine.day(System.currentTimeMillis()))
      && !Routine.hasToday(Store.snapshot(this), System.currentTimeMillis()); } catch (Exception ex) { return false; }
  }
  try {
   if (!Store.allowed(this)) return false;
   // optJSONObject yields null for an unknown id, so a removed reminder closes the screen rather
   // than throwing.
   JSONObject item = Store.snapshot(this).getJSONObject("reminders").optJSONObject(id);
   return item != null && !item.optBoolean("deleted") && item.getJSONObject("value").optBoolean("enabled")
    && item.getJSONObject("value").optLong("next") == occurrence;
  } catch (Exception ex) { return false; }
 }
 private TextView label(String s, int size, int color) {
  TextView v = new TextView(this); v.setText(s); v.setTextSize(size); v.setTextColor(color); v.setGravity(Gravity.CENTER);
  v.setPadding(0, dp(8), 0, dp(8)); return v;
 }
 private GradientDrawable pill(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(28)); return d; }
 private void button(LinearLayout parent, String text, int color, Runnable action) {
  Button b = new Button(this); b.setText(text); b.setTextSize(17); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setBackground(pill(color));
  LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(58)); lp.topMargin = dp(12); parent.addView(b, lp);
  b.setOnClickListener(v -> action.run());
 }
 private void show(Intent intent) {
  // busy is reset so the new reminder's buttons respond even if an earlier save is still running;
  // that thread only finishes the screen when its id and occurrence still match.
  h.removeCallbacks(expire); h.postDelayed(expire, 120000); busy = false;
  id = intent.getStringExtra("id"); occurrence = intent.getLongExtra("occurrence", 0); test = intent.getBooleanExtra("test", false); notice = intent.getBooleanExtra("notice", false);
  // A missing occurrence extra defaults to 0 and fails here; id must be present even for tests and
  // notices.
  if (id == null || occurrence <= 0 || !current()) { finish(); return; }
  SharedPreferences display = getSharedPreferences("reminder_display", MODE_PRIVATE);
  boolean fullScreen = display.getBoolean("full_screen", false);
  // From API 27 the calls both set and clear lock-screen display, so the screen follows the
  // setting; older versions only add the flags when it is on.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(fullScreen); setTurnScreenOn(fullScreen); }
  else if (fullScreen) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
  getWindow().setStatusBarColor(0xff11123f); getWindow().setNavigationBarColor(0xff563b8b);
  JSONObject item = new JSONObject();
  // Tests and notices keep the empty object, so the message falls back to fixed text and snooze to
  // 5.
  if (!test && !notice) { try { item = Store.snapshot(this).getJSONObject("reminders").getJSONObject(id).getJSONObject("value"); }
   catch (Exception ex) { finish(); return; } }
  String message = notice ? "You have no reminders for today. Would you like to add one?" :
   test ? "Time to drink some water" : item.optString("message", "Your Milo reminder");
  // The label never shows less than one minute, e.g. a stored 0 reads "Snooze 1 min".
  int snooze = Math.max(1, item.optInt("snooze", 5));
  LinearLayout outer = new LinearLayout(this); outer.setOrientation(LinearLayout.VERTICAL);
  outer.setPadding(dp(28), dp(16), dp(28), dp(24));
  GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xff0b103f, 0xff353477, 0xff8b5aa6});
  outer.setBackground(background);
  // Padding is recomputed from the base values on every call, so repeated inset passes do not
  // stack; requestApplyInsets at the end of show() triggers the first pass.
  outer.setOnApplyWindowInsetsListener((view, insets) -> {
   int top, bottom, left, right;
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
    top = bars.top; bottom = bars.bottom; left = bars.left; right = bars.right;
   } else { top = insets.getSystemWindowInsetTop(); bottom = insets.getSystemWindowInsetBottom(); left = insets.getSystemWindowInsetLeft(); right = insets.getSystemWindowInsetRight(); }
   view.setPadding(dp(28) + left, dp(16) + top, dp(28) + right, dp(24) + bottom);
   return insets;
  });
  ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
  LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
  content.setGravity(Gravity.CENTER); content.setPadding(0, dp(16), 0, dp(16));
  scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
  outer.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
  ImageView logo = new ImageView(this);
  // getIdentifier returns 0 when the drawable is absent, leaving the logo empty.
  int iconId = getResources().getIdentifier("milo", "drawable", getPackageName());
  if (iconId != 0) logo.setImageResource(iconId);
  logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("Milo Character"); content.addView(logo, new LinearLayout.LayoutParams(dp(78), dp(78)));
  content.addView(label(test ? "MILO · TEST REMINDER" : "MILO · YOUR LITTLE NUDGE", 12, 0xffddd7ff));
  TextView title = label(message, 30, Color.WHITE); title.setTypeface(null, Typeface.BOLD); content.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
  content.addView(label(DateFormat.format("EEE, dd MMM · h:mm a", occurrence).toString(), 16, 0xffe4ddff));
  content.addView(label(test ? "This is a preview. Your reminders will appear here." : "A small moment for yourself.", 14, 0xffd8d3ef));
  LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.VERTICAL);
  float density = getResources().getDisplayMetrics().density;
  // A screen under 500 dp tall, e.g. 1080 px at density 2.75 (about 393 dp), puts the buttons
  // inside the scroll view so they stay reachable; taller screens pin them below it.
  boolean compact = getResources().getDisplayMetrics().heightPixels / density < 500;
  if (compact) content.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
  else outer.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
  button(actions, notice ? "Yes, add reminder" : "✓  Done", 0xff7856dc, () -> respond("Done"));
  if (!notice) button(actions, "Snooze " + snooze + " min", 0xff655e9e, () -> respond("Snoozed"));
  button(actions, notice ? "No, ask next working day" : "Dismiss", 0xff43416f, () -> respond("Dismissed"));
  actions.addView(label(notice ? "Milo asks at most once each working day." : "Done records completion · Dismiss skips this occurrence", 11, 0xffd8d3ef));
  setContentView(outer);
  outer.requestApplyInsets();
 }
 /**
  * Notices write nothing: they cancel notification 260, open MainActivity to create a reminder on
  * "Done", and close. Other answers set busy, stop spoken playback and save off the main thread.
  */
 private void respond(String response) {
  if (busy) return;
  if (notice) { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(260); if (response.equals("Done")) startActivity(new Intent(this, MainActivity.class).putExtra("createReminder", true)); finish(); return; }
  busy = true; stopService(new Intent(this, SpeechService.class));
  // The thread keeps the answered occurrence; a replacing intent may change the fields meanwhile.
  String answered = id; long at = occurrence; boolean preview = test;
  new Thread(() -> {
   try {
    // A preview only cancels its notification, whose id is the hash of the reminder id; nothing is
    // stored.
    if (preview) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(answered.hashCode());
    else { Store.answer(this, answered, response, at); Store.syncSoon(this); }
    // Closes only if the screen still shows the answered occurrence; on failure busy is cleared so
    // the user can tap again.
    runOnUiThread(() -> { if (answered.equals(id) && at == occurrence) finish(); });
   } catch (Exception ex) { runOnUiThread(() -> { busy = false; Toast.makeText(this, "Could not save your response. Please try again.", Toast.LENGTH_LONG).show(); }); }
  }).start();
 }
}
