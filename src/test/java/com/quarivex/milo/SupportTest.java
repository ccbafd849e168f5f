/*
 * Covers the support screen against the fake server: raising a ticket, replying, paging a long
 * conversation, keeping a draft across recreation, showing server errors and the fallback when no
 * email app exists. support() pairs and opens the screen, then settles so the first ticket load
 * has finished before any text is checked.
 */
package com.quarivex.milo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SupportTest extends Fixture {
    SupportActivity support() throws Exception { pair(DAY); SupportActivity s = start(SupportActivity.class, new Intent()); settle(); return s; }
    /**
     * Indexes count the EditText views present at that moment, so index 0 is the subject on the
     * new-ticket form and the reply box inside a conversation.
     */
    void type(SupportActivity s, int field, String text) { all(s.getWindow().getDecorView(), EditText.class).get(field).setText(text); }

    @Test public void createsATicketAfterRefusingAShortOneThenRepliesAndListsIt() throws Exception {
        SupportActivity s = support();
        assertTrue(text(s).contains("No tickets on this page."));
        tap(s, "＋ Raise an issue / suggest an enhancement"); type(s, 0, "Sync stopped"); type(s, 1, "Too short");
        // "Too short" has 9 characters, one below the 10 required, so nothing reaches the server
        // and its ticket list stays empty.
        tap(s, "Send ticket →");
        assertTrue(text(s).contains("Enter a subject and at least 10 characters")); assertEquals(0, server.pairings.get(pairId).getJSONArray("tickets").length());
        type(s, 1, "Reminders stopped arriving after the update."); tap(s, "Send ticket →");
        assertTrue(text(s).contains("Ticket conversation")); assertTrue(text(s).contains("Reminders stopped arriving after the update."));
        // Sending a ticket clears its saved subject draft.
        assertFalse(s.drafts.contains("subject"));
        type(s, 0, "It happens every morning."); tap(s, "Send reply");
        assertTrue(text(s).contains("It happens every morning."));
        tap(s, "← Your tickets");
        assertTrue(text(s).contains("Sync stopped"));
    }

    @Test public void aDraftSurvivesRecreation() throws Exception {
        pair(DAY); ActivityController<SupportActivity> c = Robolectric.buildActivity(SupportActivity.class).setup(); settle();
        tap(c.get(), "＋ Raise an issue / suggest an enhancement"); type(c.get(), 0, "Half typed");
        c.recreate(); settle();
        tap(c.get(), "＋ Raise an issue / suggest an enhancement");
        // The half-typed subject must reappear after recreation once the form is opened again.
        assertEquals("Half typed", all(c.get().getWindow().getDecorView(), EditText.class).get(0).getText().toString());
    }

    @Test public void aLongConversationOffersOlderMessages() throws Exception {
        SupportActivity s = support();
        String id = server.handle(device("support-create").put("request_id", "r0").put("subject", "Long story").put("message", "Message number 0")).getJSONObject("ticket").getString("id");
        for (int i = 1; i <= 12; i++) server.handle(device("support-reply").put("id", id).put("request_id", "r" + i).put("message", "Message number " + i));
        // A second reply under the repeated request id r12 must not show up in the conversation.
        server.handle(device("support-reply").put("id", id).put("request_id", "r12").put("message", "Repeated"));
        tap(s, "Refresh tickets"); tap(s, "Long story");
        // The conversation holds 13 messages and the first view leaves out the oldest; the
        // trailing newline keeps "Message number 0" from matching messages 10 to 12.
        assertTrue(text(s).contains("Message number 12")); assertFalse(text(s).contains("Repeated")); assertFalse(text(s).contains("Message number 0\n"));
        tap(s, "View older messages");
        assertTrue(text(s).contains("Message number 0\n"));
    }

    @Test public void anUnknownTicketShowsTheServersMessage() throws Exception {
        SupportActivity s = support(); s.detail("ffffffffffffffff", 0); settle();
        assertTrue(text(s).contains("That ticket was not found."));
    }

    @Test public void emailSupportStartsAMailtoOrSaysWhereToWrite() throws Exception {
        SupportActivity s = support(); tap(s, "Email support");
        Intent mail = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction()); assertEquals("mailto", mail.getData().getScheme());
        // checkActivities(true) makes Robolectric refuse starts that no installed app can handle,
        // so the second tap must take the path that tells the user where to write.
        shadowOf(app).checkActivities(true); tap(s, "Email support");
        assertTrue(text(s).contains("No email app is set up. Write to help@support.example."));
    }
}
