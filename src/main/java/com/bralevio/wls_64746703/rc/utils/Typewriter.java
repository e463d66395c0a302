/*
 * Reveals a string in one or more TextViews a few characters at a time. type() runs the first step
 * at once. Each run() appends the next charsPerTick characters to every view, then reposts itself
 * on the first view after tickTime ms. When the text runs out it pauses and reports
 * onTypewriterEnd. reset() and pause() cancel the pending post, and flush() shows the whole text
 * immediately.
 */
package com.bralevio.wls_64746703.rc.utils;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Typewriter implements Runnable {
    private String _text;
    private boolean _typing;
    private int _current;
    private List<TextView> _views;

    public interface Listener {
        void onTypewriterEnd(Typewriter typewriter);
    }

    public Listener listener;

    public int tickTime = 50;
    public int charsPerTick = 1;

    public Typewriter(TextView view) {
        super();
        _views = Arrays.asList(view);
    }

    public Typewriter(TextView[] views) {
        super();
        _views = Arrays.asList(views);
    }

    public boolean isTyping() {
        return _typing;
    }

    public TextView getTextView() {
        return _views.get(0);
    }

    public List<TextView> getTextViews() {
        ArrayList<TextView> copy = new ArrayList<TextView>(_views.size()); 
        copy.addAll(_views);
        return copy;
    }

    public void reset() {
        reset("");
    }
    
    private void setText(CharSequence text) { 
        for(TextView view : _views) {
            view.setText(text);
        }
    }

    private void appendText(CharSequence text, int start, int end) {
        for(TextView view : _views) {
            view.append(text, start, end);
        }
    }

    public void reset(String text) {
        pause();
        _text = text;
        setText("");
        _current = 0;
    }

    public void type() {
        // This guard stops a second call from starting a second chain of posts.
        if (!_typing) {
            _typing = true;
            run();
        }
    }

    public void type(String text) {
        reset(text);
        type();
    }

    public void pause() {
        if (_typing) {
            if(_views.size() > 0) {
                _views.get(0).removeCallbacks(this);
            }
            _typing = false;
        }
    }

    public void flush() {
        pause();
        setText(_text);
        // All typed, so a later type() only reports the end.
        _current = (_text == null) ? 0 : _text.length();
    }

    @Override
    public void run() {
        // Example: "abcde" with charsPerTick 2 appends 0..2, then 2..4, then 4..5. The next tick
        // finds _current 6 ≥ 5 and ends.
        if (_views.size() > 0 && _current < _text.length()) {
            appendText(_text
                    , _current
                    , Math.min(_current + charsPerTick, _text.length())
            );
            _current += charsPerTick;
            if(_views.size() > 0) {
                // Only the first view is used to post, which matches the removal in pause().
                _views.get(0).postDelayed(this, tickTime);
            }
        } else {
            pause();
            if (listener != null) {
                listener.onTypewriterEnd(this);
            }
        }
    }
}
