// Stand-in for AutoLinkTextView: a TextView that turns e-mails, URLs and phone numbers into clickable spans.
package com.luseen.autolinklibrary;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only e-mail, URL and phone modes exist here, while the library also finds hashtags, mentions and
 * custom patterns.
 */
public class AutoLinkTextView extends TextView {

    private static final int MIN_PHONE_DIGITS = 7;

    private final Set<AutoLinkMode> mModes = EnumSet.noneOf(AutoLinkMode.class);
    private final Map<AutoLinkMode, Integer> mColors = new EnumMap<>(AutoLinkMode.class);
    private boolean mUnderline;
    private AutoLinkOnClickListener mListener;

    public AutoLinkTextView(Context context) {
        super(context);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAutoLinkMode(AutoLinkMode... modes) {
        mModes.addAll(Arrays.asList(modes));
    }

    public void setPhoneModeColor(int color) {
        mColors.put(AutoLinkMode.MODE_PHONE, color);
    }

    public void setUrlModeColor(int color) {
        mColors.put(AutoLinkMode.MODE_URL, color);
    }

    public void setEmailModeColor(int color) {
        mColors.put(AutoLinkMode.MODE_EMAIL, color);
    }

    public void enableUnderLine() {
        mUnderline = true;
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        mListener = listener;
    }

    public void setAutoLinkText(String text) {
        SpannableString spannable = new SpannableString(text);
        for (AutoLinkMode mode : mModes) {
            Matcher matcher = pattern(mode).matcher(text);
            while (matcher.find()) {
                String match = matcher.group();
                boolean taken = spannable.getSpans(matcher.start(), matcher.end(), ClickableSpan.class).length > 0;
                if (!taken && (mode != AutoLinkMode.MODE_PHONE || match.replaceAll("[^0-9]", "").length() >= MIN_PHONE_DIGITS)) {
                    spannable.setSpan(new LinkSpan(mode, match), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        setText(spannable);
        // A plain LinkMovementMethod is used, so links get no pressed-state colour, unlike the
        // library's own touch handling.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static Pattern pattern(AutoLinkMode mode) {
        switch (mode) {
            case MODE_EMAIL:
                return Patterns.EMAIL_ADDRESS;
            case MODE_URL:
                return Patterns.WEB_URL;
            default:
                return Patterns.PHONE;
        }
    }

    private class LinkSpan extends ClickableSpan {
        private final AutoLinkMode mMode;
        private final String mMatch;

        LinkSpan(AutoLinkMode mode, String match) {
            mMode = mode;
            mMatch = match;
        }

        @Override
        public void onClick(View widget) {
            if (mListener != null) {
                mListener.onAutoLinkTextClick(mMode, mMatch);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            Integer color = mColors.get(mMode);
            ds.setColor(color != null ? color : ds.linkColor);
            ds.setUnderlineText(mUnderline);
        }
    }
}
