/*
 * Builds a full-screen black view with a centred card holding a logo, title, version, a countdown
 * line and a button that opens the agent. The constructor builds the whole tree once and wires the
 * open callback to the button. After that, callers change only the description line, through
 * countdown, waitingForFocus or message.
 */
package com.ixdalix.remote;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class HomeScreen extends FrameLayout {
    private final TextView description;

    HomeScreen(Context context, Runnable open) {
        super(context);
        setId(R.id.home_screen);
        setBackgroundColor(Color.BLACK);
        // Clickable so that touches on the black area are consumed here and don't reach views
        // behind it.
        setClickable(true);
        setFocusable(true);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Compact below 600 dp of width: 1080 px at density 2.0 is 540 dp, which gives the 18 sp
        // title instead of 24 sp.
        boolean compact = width / density() < 600;
        ScrollView scrollView = new ScrollView(context);
        // Fill viewport stretches backdrop to the screen height, so its centre gravity places the
        // card vertically when the content is short.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        addView(scrollView, new LayoutParams(-1, -1));
        LinearLayout backdrop = new LinearLayout(context);
        backdrop.setGravity(Gravity.CENTER);
        backdrop.setPadding(dp(16), dp(16), dp(16), dp(16));
        scrollView.addView(backdrop, new LayoutParams(-1, -2));
        LinearLayout card = new LinearLayout(context);
        card.setId(R.id.home_card);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(24), dp(22), dp(24), dp(22));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(219, 20, 23, 29));
        background.setCornerRadius(dp(14));
        background.setStroke(dp(1), Color.argb(46, 255, 255, 255));
        card.setBackground(background);
        // The card is 620 dp wide, or the screen width minus both 16 dp paddings if that is
        // smaller: 1080 px at density 2.0 gives min(1240, 1016) = 1016 px.
        backdrop.addView(card, new LinearLayout.LayoutParams(Math.min(dp(620), width - dp(32)), -2));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(header, new LinearLayout.LayoutParams(-1, -2));
        ImageView icon = new ImageView(context);
        icon.setId(R.id.home_logo);
        icon.setImageResource(R.drawable.d24_logo);
        icon.setContentDescription("Display24 Agent");
        LinearLayout.LayoutParams logo = new LinearLayout.LayoutParams(dp(36), dp(36));
        logo.rightMargin = dp(12);
        header.addView(icon, logo);
        TextView title = new TextView(context);
        title.setId(R.id.home_title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(compact ? 18 : 24);
        title.setMaxLines(3);
        SpannableString label = new SpannableString("Display24 Agent");
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The colour span starts after the 10-character prefix, so only the second word turns blue
        // while the whole title stays bold.
        label.setSpan(new ForegroundColorSpan(Color.rgb(0, 163, 236)),
            "Display24 ".length(), label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(label);
        // Zero width with weight 1 gives the title the space left between the logo and the version
        // text, wrapping to at most three lines.
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView version = new TextView(context);
        version.setId(R.id.home_version);
        version.setText("1.1.31 · Релиз 106");
        version.setTextSize(12);
        version.setTextColor(Color.rgb(184, 192, 207));
        version.setSingleLine(true);
        LinearLayout.LayoutParams build = new LinearLayout.LayoutParams(-2, -2);
        build.leftMargin = dp(16);
        header.addView(version, build);

        description = new TextView(context);
        description.setId(R.id.home_countdown);
        description.setTextColor(Color.rgb(238, 242, 248));
        description.setTextSize(25);
        description.setMinHeight(dp(54));
        description.setGravity(Gravity.CENTER_VERTICAL);
        // Tabular figures give every digit the same width, so the line doesn't shift as the
        // countdown number changes.
        description.setFontFeatureSettings("tnum");
        LinearLayout.LayoutParams countdown = new LinearLayout.LayoutParams(-1, -2);
        countdown.topMargin = dp(16);
        card.addView(description, countdown);

        LinearLayout actions = new LinearLayout(context);
        actions.setId(R.id.home_actions);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.topMargin = dp(18);
        card.addView(actions, actionParams);
        Button maintenance = new Button(context);
        maintenance.setId(R.id.home_maintenance);
        maintenance.setText("Открыть агент");
        maintenance.setAllCaps(false);
        maintenance.setTextSize(15);
        maintenance.setTextColor(Color.rgb(226, 234, 255));
        maintenance.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        maintenance.setPadding(dp(18), dp(8), dp(18), dp(8));
        maintenance.setMinWidth(0);
        maintenance.setMinimumWidth(0);
        maintenance.setDefaultFocusHighlightEnabled(false);
        // Pressed is added before focused because a StateListDrawable uses the first state that
        // matches; both draw the 2 dp blue outline that stands in for the disabled default focus
        // highlight.
        StateListDrawable buttonBackground = new StateListDrawable();
        buttonBackground.addState(new int[]{android.R.attr.state_pressed},
            buttonBackground(Color.rgb(66, 72, 82), true));
        buttonBackground.addState(new int[]{android.R.attr.state_focused},
            buttonBackground(Color.rgb(48, 52, 59), true));
        // The empty state set matches anything, so it acts as the unfocused, unpressed fallback
        // and has to come last.
        buttonBackground.addState(new int[]{}, buttonBackground(Color.rgb(48, 52, 59), false));
        maintenance.setBackground(buttonBackground);
        actions.addView(maintenance, new LinearLayout.LayoutParams(-2, dp(48)));
        TextView hint = new TextView(context);
        hint.setId(R.id.home_hint);
        hint.setText("Откройте агент, чтобы отменить отсчёт и продолжить настройку.");
        hint.setTextColor(Color.rgb(196, 204, 218));
        hint.setTextSize(13);
        hint.setLineSpacing(0, 1.5f);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(0, -2, 1);
        hintParams.leftMargin = dp(18);
        actions.addView(hint, hintParams);
        maintenance.setOnClickListener(ignored -> open.run());
        // Key input starts on the button, whose click runs the open callback.
        maintenance.requestFocus();
    }

    private GradientDrawable buttonBackground(int fill, boolean focus) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(dp(9));
        if (focus) background.setStroke(dp(2), Color.rgb(115, 182, 255));
        return background;
    }

    private float density() { return getResources().getDisplayMetrics().density; }
    /**
     * Rounds to the nearest pixel: 9 dp at density 1.5 is 13.5, giving 14 px.
     */
    private int dp(int value) { return Math.round(value * density()); }

    /**
     * Rebuilds the whole line on each call; the number span covers exactly its digits, so 10 gives
     * start 23 and end 25 after the 23-character prefix.
     */
    void countdown(int seconds) {
        String number = String.valueOf(seconds);
        SpannableString text = new SpannableString("Плеер запустится через " + number + " сек.");
        int start = "Плеер запустится через ".length();
        int end = start + number.length();
        text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // AbsoluteSizeSpan takes pixels here, so 40 is multiplied by scaledDensity to act as a 40
        // sp size that follows the font scale.
        text.setSpan(new AbsoluteSizeSpan(Math.round(40 * getResources().getDisplayMetrics().scaledDensity)),
            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        description.setText(text);
    }

    /**
     * All three setters overwrite the same description view, so the last call decides what is
     * shown.
     */
    void waitingForFocus() {
        description.setText("Ожидаем возврата к агенту. После этого плеер запустится автоматически.");
    }

    void message(String value) {
        description.setText(value);
    }
}
