/*
 * A text view that colors Twitter entities. Unless suppressFormatting is set, each setText runs
 * the twitter-text Extractor over the text and puts a blue span over each entity's start-to-end
 * range before passing the result to the parent class.
 */
package com.bralevio.wls_64746703.rc.feed;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.twitter.Extractor;

import java.util.List;

/**
 * This is a TextView that highlights the Twitter entities found in its text in blue.
 */
public class TwitterTextView extends EllipsizingTextView{

    public TwitterTextView(Context context) {
        super(context);
    }

    public TwitterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwitterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * When true, setText passes text through without extraction, spans or the String cast below.
     */
    public boolean suppressFormatting = false;

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (suppressFormatting)
            super.setText(text, type);
        else {
            Extractor twitterExtractor = new Extractor();
            // With formatting on, the text must be a String; a Spanned or other CharSequence fails
            // this cast with a ClassCastException.
            List<Extractor.Entity> entities = twitterExtractor.extractEntitiesWithIndices((String) text);

            SpannableStringBuilder sb = new SpannableStringBuilder(text);

            for (Extractor.Entity entity : entities) {
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLUE);
                // The span is inclusive on both ends, so text inserted at either edge of an entity
                // also turns blue.
                sb.setSpan(fcs, entity.getStart(), entity.getEnd(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            super.setText(sb, type);
        }
    }
}
