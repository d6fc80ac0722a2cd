/*
 * Robolectric tests of HelpFragment hosted in a plain AppCompatActivity: the FAQ rows that expand
 * and collapse, the source link, the version line, and the static splitFaq parser that turns one
 * FAQ string into a question and an answer.
 */
package io.github.albenix.instaeclipse2.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.albenix.instaeclipse2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    /**
     * commitNow attaches the fragment synchronously, so its views can be found as soon as this
     * returns.
     */
    private AppCompatActivity showHelp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new HelpFragment()).commitNow();
        return activity;
    }

    @Test
    public void faqRowsExpandAndCollapseAndLinksOpen() {
        AppCompatActivity activity = showHelp();
        LinearLayout faq = activity.findViewById(R.id.faq_container);
        // nine rows with eight dividers between them
        assertEquals(17, faq.getChildCount());
        // Each FAQ row holds a header whose first child is the question, followed by the answer
        // text.
        ViewGroup row = (ViewGroup) faq.getChildAt(0);
        ViewGroup header = (ViewGroup) row.getChildAt(0);
        TextView question = (TextView) header.getChildAt(0);
        TextView answer = (TextView) row.getChildAt(1);
        CharSequence[] qa = HelpFragment.splitFaq(activity.getText(R.string.faq_1));
        assertEquals(qa[0].toString(), question.getText().toString());
        assertEquals(View.GONE, answer.getVisibility());

        // A click on the header toggles the answer's visibility. While the row is expanded, the
        // header's content description ends with the collapse label.
        header.performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertTrue(header.getContentDescription().toString()
                .endsWith(activity.getString(R.string.help_faq_collapse)));
        header.performClick();
        assertEquals(View.GONE, answer.getVisibility());

        activity.findViewById(R.id.source_button).performClick();
        // The source button starts a VIEW intent for the project's address.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://code.example/project", opened.getDataString());

        TextView version = activity.findViewById(R.id.about_version);
        assertEquals(activity.getString(R.string.help_version, "0.8.4"), version.getText().toString());
    }

    @Test
    public void splitFaqUsesNewlineThenQuestionMarkAndDropsDash() {
        // A newline takes priority: the line after it is the answer with its leading "- " removed,
        // so the later "?" does not split again.
        CharSequence[] nl = HelpFragment.splitFaq("Why?\n- Because. Really?");
        assertEquals("Why?", nl[0]);
        assertEquals("Because. Really?", nl[1]);
        // Without a newline, the split falls after the first "?", which stays with the question.
        CharSequence[] q = HelpFragment.splitFaq("Why? Because.");
        assertEquals("Why?", q[0]);
        assertEquals("Because.", q[1]);
        // With no separator, the whole text becomes the question and the answer is empty.
        CharSequence[] none = HelpFragment.splitFaq("No separator here");
        assertEquals("No separator here", none[0]);
        assertEquals("", none[1]);
        // HTML tags are stripped before splitting.
        CharSequence[] html = HelpFragment.splitFaq("<b>Bold</b> question?\nAnswer");
        assertEquals("Bold question?", html[0]);
        assertEquals("Answer", html[1]);
    }
}
