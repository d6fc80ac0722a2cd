/*
 * Shows the Help screen. onCreateView inflates the layout, fills the FAQ container and wires the
 * link rows, buttons and version label. buildFaq turns each FAQ string resource into a question
 * and answer with splitFaq, then adds a row built by faqRow, with hairline dividers between rows.
 * Each row toggles its own answer view, chevron and spoken description when tapped. Link taps go
 * through openUrl, and dp converts sizes through the fragment's resources, so these helpers need
 * the fragment to be attached.
 */
package io.github.albenix.instaeclipse2.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.google.android.material.color.MaterialColors;

import io.github.albenix.instaeclipse2.R;

/**
 * Help & About: two sections — FAQ (accordion) and About (info + how-to guides).
 *
 * <p>FAQ question/answer pairs are read from {@code faq_N} strings,
 * splitting on either {@code "\n"} (if present) or the first {@code '?'} /
 * {@code '؟'} / {@code '？'} fallback, so translations don't need the
 * newline at the question/answer boundary.
 */
public class HelpFragment extends Fragment {

    private static final String LSPOSED_URL =
            "https://github.com/JingMatrix/LSPosed/releases/latest";
    private static final String LSPATCH_URL =
            "https://github.com/JingMatrix/LSPatch/releases/latest";
    private static final String LSPATCH_GUIDE_URL =
            "https://chat.example/discussion/guide";

    /**
     * The order of this array is the on-screen order of the FAQ, and adding an entry only needs a
     * new resource id here.
     */
    private static final int[] FAQ_STRINGS = {
            R.string.faq_1, R.string.faq_2, R.string.faq_3,
            R.string.faq_4, R.string.faq_5, R.string.faq_6,
            R.string.faq_7, R.string.faq_8, R.string.faq_9,
    };

    /**
     * Inflates the Help layout and wires up the FAQ accordion, the two LSP
     * install guides, the support/source links, and the version label.
     *
     * <p>All FAQ rows are built programmatically into a single
     * {@code faq_container} so the question/answer source-of-truth stays in
     * the string resources.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_help, container, false);
        // The view found here is passed straight to buildFaq, so the layout must declare
        // faq_container as a LinearLayout.
        buildFaq(v.findViewById(R.id.faq_container));

        v.findViewById(R.id.lsposed_row).setOnClickListener(x -> openUrl(LSPOSED_URL));
        v.findViewById(R.id.lspatch_row).setOnClickListener(x -> openUrl(LSPATCH_URL));
        v.findViewById(R.id.lspatch_guide_button).setOnClickListener(x -> openUrl(LSPATCH_GUIDE_URL));
        // Both logos get 12 dp rounded corners by clipping to an outline; the outline reads the
        // view's current width and height, so it follows the size the view has after layout.
        for (int logoId : new int[]{R.id.lsposed_logo, R.id.lspatch_logo}) {
            View logo = v.findViewById(logoId);
            logo.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(12));
                }
            });
            logo.setClipToOutline(true);
        }

        v.findViewById(R.id.github_button)
                .setOnClickListener(x -> openUrl("https://code.example/project/issues"));
        v.findViewById(R.id.telegram_button).setOnClickListener(x -> openUrl("https://chat.example/channel"));
        v.findViewById(R.id.source_button)
                .setOnClickListener(x -> openUrl("https://code.example/project"));

        ((TextView) v.findViewById(R.id.about_version))
                .setText(getString(R.string.help_version, readVersionName(requireContext())));
        return v;
    }

    /**
     * Adds one row per FAQ entry into {@code container}, separated by
     * hairline dividers.
     */
    private void buildFaq(LinearLayout container) {
        Context ctx = container.getContext();

        for (int i = 0; i < FAQ_STRINGS.length; i++) {
            // A divider goes before every row except the first, so nine entries give eight
            // dividers.
            if (i > 0) container.addView(hairline(ctx));
            // getText keeps the resource's styling, but splitFaq reduces it to plain strings.
            CharSequence[] qa = splitFaq(getText(FAQ_STRINGS[i]));
            container.addView(faqRow(container, qa[0], qa[1]));
        }
    }

    /**
     * Builds a single FAQ row: a clickable question {@link TextView} with a
     * chevron that rotates 180° on expansion, plus an answer TextView
     * that is shown or hidden under an {@link AutoTransition}.
     *
     * <p>The row's content description tells TalkBack users whether tapping
     * expands or collapses the answer.
     */
    private View faqRow(LinearLayout parent, CharSequence question, CharSequence answer) {
        Context ctx = parent.getContext();
        // Example at density 2: padV is 32 px and padH is 40 px.
        int padV = dp(16), padH = dp(20);

        LinearLayout item = new LinearLayout(ctx);
        item.setOrientation(LinearLayout.VERTICAL);

        // ─── Question row: text + chevron ─────────────────────────────────
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(dp(52));
        header.setPadding(padH, padV, dp(12), padV);
        // The themed touch feedback background comes from selectableItemBackground, resolved to a
        // resource id by resolveResId.
        header.setBackgroundResource(resolveResId(ctx, android.R.attr.selectableItemBackground));
        header.setClickable(true);
        header.setFocusable(true);

        TextView questionView = new TextView(ctx);
        questionView.setTextAppearance(R.style.TextAppearance_IE_Headline);
        questionView.setTextColor(MaterialColors.getColor(parent,
                com.google.android.material.R.attr.colorOnSurface));
        questionView.setText(question.toString());
        // Zero width with weight 1 lets the question take all the space left after the chevron, so
        // long questions wrap.
        header.addView(questionView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        ImageView chevron = new ImageView(ctx);
        chevron.setImageResource(R.drawable.ic_ui_expand_more);
        chevron.setImageTintList(ColorStateList.valueOf(MaterialColors.getColor(
                parent, com.google.android.material.R.attr.colorOnSurfaceVariant)));
        // Accessibility services skip the chevron; the header's content description carries the
        // expand or collapse state instead.
        chevron.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams chevLp = new LinearLayout.LayoutParams(dp(24), dp(24));
        chevLp.setMarginStart(dp(12));
        header.addView(chevron, chevLp);

        // ─── Answer body: hidden until expanded ───────────────────────────
        TextView answerView = new TextView(ctx);
        answerView.setTextAppearance(R.style.TextAppearance_IE_Subhead);
        answerView.setTextColor(MaterialColors.getColor(parent,
                com.google.android.material.R.attr.colorOnSurfaceVariant));
        answerView.setLineSpacing(0, 1.15f);
        answerView.setText(answer);
        answerView.setPadding(padH, 0, padH, padV);
        // Answers start collapsed, and GONE takes them out of layout so a collapsed row is only as
        // tall as its header.
        answerView.setVisibility(View.GONE);

        item.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        item.addView(answerView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Rows without an answer can't expand, so their chevron is hidden.
        boolean expandable = answer.length() > 0;
        // INVISIBLE rather than GONE keeps the chevron's 24 dp slot, so the question text has the
        // same width as in expandable rows.
        if (!expandable) chevron.setVisibility(View.INVISIBLE);

        header.setContentDescription(question + ". "
                + getString(R.string.help_faq_expand));

        header.setOnClickListener(v -> {
            if (!expandable) return;
            // The answer's visibility is the only toggle state: if it is visible now, this tap
            // collapses it.
            boolean show = answerView.getVisibility() != View.VISIBLE;
            // Run the transition on the FAQ container's grandparent so the whole
            // list re-flows; fall back to the container itself.
            ViewGroup target = (ViewGroup) parent.getParent().getParent();
            // Layout changes under the chosen root animate for 220 ms, the same duration as the
            // chevron rotation, so the rows below slide instead of jumping.
            TransitionManager.beginDelayedTransition(
                    target != null ? target : parent,
                    new AutoTransition().setDuration(220));
            answerView.setVisibility(show ? View.VISIBLE : View.GONE);
            chevron.animate().rotation(show ? 180f : 0f).setDuration(220).start();
            // After the toggle, the description announces what the next tap will do: collapse
            // while shown, expand while hidden.
            header.setContentDescription(question + ". "
                    + getString(show
                            ? R.string.help_faq_collapse
                            : R.string.help_faq_expand));
        });

        return item;
    }

    /**
     * Splits a FAQ entry into [question, answer] by the first newline,
     * falling back to the first question mark when there is none.
     */
    static CharSequence[] splitFaq(CharSequence text) {
        // Example: "Why? Because." has no newline, so the loop finds '?' at index 3, sep and
        // answerStart become 4, and the result is ["Why?", "Because."].
        String full = text.toString();
        // Newlines become <br/> before HTML parsing, because the parser would otherwise fold them
        // into spaces and lose the break between question and answer.
        if (full.contains("<")) {
            full = Html.fromHtml(full.replace("\n", "<br/>"), Html.FROM_HTML_MODE_LEGACY).toString();
        }
        // Because the text is trimmed first, a newline can't sit at index 0, so a newline
        // separator always leaves a non-empty question.
        full = full.trim();
        int sep = full.indexOf('\n');
        // On the newline path, the newline itself is dropped: the question ends before it and the
        // answer starts after it.
        int answerStart = sep + 1;
        if (sep < 0) {
            for (int i = 0; i < full.length(); i++) {
                char c = full.charAt(i);
                if (c == '?' || c == '؟' /* ؟ Arabic question mark */
                        || c == '？' /* ？ fullwidth */) {
                    sep = i + 1;
                    answerStart = sep;
                    break;
                }
            }
        }
        // No separator (sep is -1) or a question mark as the last character returns the whole text
        // as the question with an empty answer, which faqRow shows as a row that can't expand.
        if (sep <= 0 || sep >= full.length()) return new CharSequence[]{full, ""};
        String question = full.substring(0, sep).trim();
        String answer = full.substring(answerStart).trim();
        // Strip a leading dash from the answer.
        if (answer.startsWith("-")) answer = answer.substring(1).trim();
        return new CharSequence[]{question, answer};
    }

    /**
     * Builds a hairline divider inset {@code dp(20)} from the leading edge.
     */
    private View hairline(Context ctx) {
        View v = new View(ctx);
        v.setBackgroundColor(ContextCompat.getColor(ctx, R.color.ie_separator));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, Math.round(dp(1) / 2f)));
        lp.setMarginStart(dp(20));
        v.setLayoutParams(lp);
        return v;
    }

    private void openUrl(String url) {
        try {
            // If no app can handle the link, the exception is swallowed and the tap does nothing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Reads the app's {@code versionName} via {@link PackageManager}; defaults to
     * {@code "?"} if it is missing or the package isn't found.
     */
    private static String readVersionName(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "?";
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    /** Resolves an attribute id from the supplied context's theme to its resource id. */
    private static int resolveResId(Context ctx, int attrId) {
        TypedValue tv = new TypedValue();
        ctx.getTheme().resolveAttribute(attrId, tv, true);
        // With resolveRefs true, references are followed so resourceId names the final resource;
        // it stays 0 when the attribute is absent.
        return tv.resourceId;
    }

    /** Converts the supplied density-independent pixel value to physical pixels. */
    private int dp(int v) {
        // Example: density 2.625 turns dp(12) into 31.5, which rounds to 32 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
