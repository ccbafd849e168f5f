/*
 * One activity shows three screens built entirely in code: the ticket list, the new-ticket form
 * and a ticket conversation. Each screen starts with frame(), which replaces the content view and
 * increments the screen counter. Requests go through run(), which calls Store.support with an
 * action name and a JSON payload on a worker thread. The busy flag blocks overlapping requests,
 * and the counter discards responses for screens the user has left. Typed text is kept in the
 * "milo-support-draft" preferences, and request ids let a retried send reuse the same id.
 */
package com.quarivex.milo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportActivity extends Activity {
    final int purple = 0xFF7544D5, ink = 0xFF30243F, muted = 0xFF8B7C9B;
    LinearLayout body;
    TextView status;
    SharedPreferences drafts;
    /**
     * page is the 1-based ticket page sent with support-list. screen counts frame() calls so run()
     * can detect that its screen was replaced.
     */
    int page = 1, screen = 0;
    /**
     * createId is persisted in onCreate and survives restarts until a ticket is created. replyId
     * is regenerated on every detail() call, so retries of a failed reply on the same screen send
     * the same id.
     */
    String ticket = null, createId = UUID.randomUUID().toString(), replyId = UUID.randomUUID().toString(); boolean busy;
    /**
     * Work runs on the worker thread. Result runs on the UI thread, and any exception it throws is
     * caught by run() and shown in status.
     */
    interface Work { JSONObject run() throws Exception; }
    interface Result { void done(JSONObject j) throws Exception; }

    /**
     * Converts dp to pixels with truncation: at density 2.75, dp(16) gives 44.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
    TextView text(String s, int sp, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setPadding(0, dp(5), 0, dp(5)); return t; }
    GradientDrawable bg(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(16)); return d; }
    /**
     * Appends a rounded white card to body, so frame() must have created body first.
     */
    LinearLayout box() { LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL); b.setPadding(dp(16), dp(12), dp(16), dp(12)); b.setBackground(bg(0xFFFFFFFF)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.setMargins(0, dp(10), 0, dp(6)); body.addView(b, p); return b; }
    Button button(LinearLayout parent, String label, Runnable action) { Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(purple); b.setBackgroundTintList(ColorStateList.valueOf(0xFFEEE6FB)); parent.addView(b, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50))); b.setOnClickListener(v -> action.run()); return b; }
    /**
     * Single-line fields get sentence capitalisation and multi-line fields do not. The length
     * filter silently truncates input beyond max, such as 160 characters for a subject.
     */
    EditText field(LinearLayout parent, String label, int max, int lines) { parent.addView(text(label, 12, muted)); EditText e = new EditText(this); e.setTextColor(ink); e.setTextSize(14); e.setInputType(InputType.TYPE_CLASS_TEXT | (lines > 1 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)); e.setMinLines(lines); e.setGravity(Gravity.TOP); e.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) }); parent.addView(e); return e; }
    /**
     * Any body, status and screen state from the previous screen is discarded here. The
     * window-inset listener pads the root so content clears the system bars.
     */
    void frame(String title) { screen++; LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); r.setBackgroundColor(0xFFF8F5FD); r.setOnApplyWindowInsetsListener((v, wi) -> { v.setPadding(wi.getSystemWindowInsetLeft(), wi.getSystemWindowInsetTop(), wi.getSystemWindowInsetRight(), wi.getSystemWindowInsetBottom()); return wi; }); LinearLayout top = new LinearLayout(this); top.setPadding(dp(16), dp(10), dp(16), dp(10)); top.setGravity(Gravity.CENTER_VERTICAL); TextView t = text(title, 21, ink); t.setTypeface(null, Typeface.BOLD); top.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); Button close = new Button(this); close.setText("Close ×"); close.setAllCaps(false); close.setOnClickListener(v -> finish()); top.addView(close); r.addView(top); ScrollView scroll = new ScrollView(this); body = new LinearLayout(this); body.setPadding(dp(18), dp(8), dp(18), dp(24)); body.setOrientation(LinearLayout.VERTICAL); scroll.addView(body); r.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); status = text("", 12, 0xFFAD5959); body.addView(status); setContentView(r); }

    // Runs the request off the UI thread; results for a screen that has since been replaced are dropped.
    void run(Work work, Result result) { if (busy) return; busy = true; status.setText("Connecting…"); int opened = screen; new Thread(() -> { try { JSONObject response = work.run(); runOnUiThread(() -> { busy = false; if (isFinishing() || opened != screen) return; status.setText(""); try { result.done(response); } catch (Exception e) { status.setText("Unable to display the response. Refresh to retry."); } }); } catch (Exception e) { runOnUiThread(() -> { busy = false; if (!isFinishing() && opened == screen) status.setText((e instanceof SocketTimeoutException ? "The Milo server did not respond in time. Please retry." : e.getMessage()) + "\nAny saved draft is kept. Reconnect and retry."); }); } }).start(); }
    /**
     * Reads the stored request id, falling back to a fresh UUID, and writes it back. A ticket that
     * failed to send therefore keeps its request_id across launches.
     */
    @Override public void onCreate(Bundle saved) { super.onCreate(saved); drafts = getSharedPreferences("milo-support-draft", MODE_PRIVATE); createId = drafts.getString("request", createId); drafts.edit().putString("request", createId).apply(); list(); }
    /**
     * updated_at and created_at are in seconds, so they are scaled to milliseconds: 90 becomes
     * 90,000 ms after the epoch.
     */
    String date(long epoch) { return DateFormat.format("dd MMM yyyy, h:mm a", new Date(epoch * 1000)).toString(); }
    /**
     * If no app handles mailto, the error text is shown in the current screen's status line
     * instead.
     */
    void email() { try { startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:help@support.example"))); } catch (ActivityNotFoundException e) { status.setText("No email app is set up. Write to help@support.example."); } }

    void list() {
        ticket = null; frame("Milo support"); body.addView(text("Issues, ideas and helpful replies—all in one place.", 14, muted));
        button(body, "＋ Raise an issue / suggest an enhancement", () -> { if (!busy) create(); });
        button(body, "Refresh tickets", () -> { if (!busy) list(); });
        LinearLayout list = box(); list.addView(text("Your tickets · Page " + page, 16, ink));
        // Page is clamped at 1, so Previous on page 1 just reloads page 1.
        button(body, "Previous", () -> { if (!busy) { page = Math.max(1, page - 1); list(); } });
        // Next has no upper bound; a page past the end shows the empty-page message.
        button(body, "Next", () -> { if (!busy) { page++; list(); } });
        button(body, "Email support", this::email);
        // Rows fill the "Your tickets" card, which sits above the paging buttons because the card
        // was added first.
        run(() -> Store.support(this, "support-list", new JSONObject().put("page", page)), response -> {
            JSONArray tickets = response.getJSONArray("tickets"); if (tickets.length() == 0) list.addView(text("No tickets on this page.", 14, muted));
            // The short reference uses the first 8 characters of the id, so a shorter id throws,
            // and run() reports it as a display failure. Underscores in the status become spaces:
            // "in_progress" shows as "in progress".
            for (int i = 0; i < tickets.length(); i++) { JSONObject item = tickets.getJSONObject(i); String id = item.getString("id"); button(list, item.getString("subject"), () -> detail(id, 0)); list.addView(text("ML-" + id.substring(0, 8).toUpperCase() + " · " + item.getString("status").replace('_', ' ') + "\n" + date(item.getLong("updated_at")), 11, muted)); }
        });
    }

    // Restores the saved draft into the field and keeps saving it as the user types.
    void watch(EditText field, String key) { field.setText(drafts.getString(key, "")); field.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int c,int d) {} public void onTextChanged(CharSequence s,int a,int b,int c) { drafts.edit().putString(key, s.toString()).apply(); } public void afterTextChanged(Editable s) {} }); }
    void create() {
        frame("New support ticket");
        button(body, "← Your tickets", () -> { if (!busy) list(); });
        LinearLayout form = box(); form.addView(text("How can we help?", 20, ink));
        Spinner type = new Spinner(this); type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[] { "Report an issue", "Suggest an enhancement" })); form.addView(type);
        Spinner priority = new Spinner(this); priority.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[] { "Normal priority", "High priority" })); form.addView(priority);
        EditText subject = field(form, "Subject", 160, 1); EditText message = field(form, "Describe what happened / your idea", 6000, 6); watch(subject, "subject"); watch(message, "message");
        form.addView(text("App version and Android version are included. Do not send passwords, licence keys or card details.", 11, muted));
        // Both checks use trimmed text: a subject of "Hi" or a message under 10 characters stops
        // the send without any request.
        button(form, "Send ticket →", () -> { if (subject.getText().toString().trim().length() < 3 || message.getText().toString().trim().length() < 10) { status.setText("Enter a subject and at least 10 characters describing the request."); return; }
            String s = subject.getText().toString().trim(), m = message.getText().toString().trim(); int kind = type.getSelectedItemPosition(), severity = priority.getSelectedItemPosition();
            // Only after success are the drafts cleared and a new request id generated and stored,
            // so the next ticket is distinct. A failure leaves the same createId for the retry.
            run(() -> Store.support(this, "support-create", new JSONObject().put("request_id", createId).put("subject", s).put("message", m).put("category", kind == 0 ? "issue" : "enhancement").put("priority", severity == 0 ? "normal" : "high")), response -> { drafts.edit().remove("subject").remove("message").remove("request").apply(); createId = UUID.randomUUID().toString(); drafts.edit().putString("request", createId).apply(); detail(response.getJSONObject("ticket").getString("id"), 0); });
        });
    }

    /**
     * A before value of 0 or less requests the newest messages; a positive value is a cursor
     * returned by the server.
     */
    void detail(String id, long before) {
        frame("Ticket conversation"); ticket = id; replyId = UUID.randomUUID().toString();
        button(body, "← Your tickets", () -> { if (!busy) list(); });
        // Long.MAX_VALUE is sent as the "no upper limit" cursor for the newest page.
        run(() -> Store.support(this, "support-detail", new JSONObject().put("id", id).put("before", before <= 0 ? Long.MAX_VALUE : before)), response -> {
            JSONObject t = response.getJSONObject("ticket"); LinearLayout top = box(); top.addView(text(t.getString("subject"), 19, ink)); top.addView(text("ML-" + id.substring(0, 8).toUpperCase() + " · " + t.getString("status").replace('_', ' '), 12, purple));
            // The server's older_before becomes the next cursor. The button is added right after
            // the header card, above the messages.
            if (!response.isNull("older_before")) button(body, "View older messages", () -> { if (!busy) detail(id, response.optLong("older_before")); });
            // Messages by "support" get the tinted background and label; any other author is shown
            // as "You". Message text is selectable for copying.
            JSONArray messages = response.getJSONArray("messages"); for (int i = 0; i < messages.length(); i++) { JSONObject m = messages.getJSONObject(i); LinearLayout bubble = box(); if (m.getString("author").equals("support")) bubble.setBackground(bg(0xFFEEE6FB)); bubble.addView(text(m.getString("author").equals("support") ? "Milo support" : "You", 13, purple)); bubble.addView(text(date(m.getLong("created_at")), 10, muted)); TextView messageText = text(m.getString("message"), 14, ink); messageText.setTextIsSelectable(true); bubble.addView(messageText); }
            // Reply drafts are keyed per ticket, and a blank trimmed reply is ignored. On success
            // the draft is removed and detail(id, 0) reloads the newest messages with a fresh
            // replyId.
            LinearLayout reply = box(); EditText r = field(reply, "Your reply", 6000, 3); watch(r, "reply-" + id); button(reply, "Send reply", () -> { if (r.getText().toString().trim().isEmpty()) return; String value = r.getText().toString().trim(); run(() -> Store.support(this, "support-reply", new JSONObject().put("id", id).put("message", value).put("request_id", replyId)), replied -> { drafts.edit().remove("reply-" + id).apply(); detail(id, 0); }); }); button(body, "Refresh conversation", () -> { if (!busy) detail(id, 0); });
        });
    }
}
