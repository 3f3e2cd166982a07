/*
 * Collects characters from key events into an Editable inside a focusable view that presents
 * itself as a text editor but shows no text. Key-down events go through processEnterdKey, which
 * appends each allowed character and notifies the listener once per character. Callers read or
 * reset the collected text with getText and setText.
 */
package com.fenmevio.flexnet.android;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

public class HiddenBarcodeReceiverView extends FrameLayout {
    private Editable text;
    private OnCharReceivedListener onCharReceivedListener;

    public HiddenBarcodeReceiverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public HiddenBarcodeReceiverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HiddenBarcodeReceiverView(Context context) {
        super(context);
        init();
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        BaseInputConnection connection = new BaseInputConnection(this, false);
        outAttrs.actionLabel = null;
        // TYPE_NULL asks input methods to send plain key events, which then arrive through
        // dispatchKeyEvent.
        outAttrs.inputType = InputType.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;

        return connection;
    }

    public interface OnCharReceivedListener {
        void onCharReceived();
    }

    public void init() {
        // ---- make the view focusable so it receives key events
        setFocusable(true);
        setFocusableInTouchMode(true);

        text = Editable.Factory.getInstance().newEditable("");

        setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return processEnterdKey(event);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Accepted events are consumed here before super runs, so the key listener only sees
        // events that processEnterdKey already rejected.
        if (processEnterdKey(event)) return true;

        return super.dispatchKeyEvent(event);
    }

    private boolean processEnterdKey(KeyEvent event) {
        // Only non-system key-down events are handled. Every such event is consumed, even when its
        // character is dropped.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.isSystem()) return false;

        char c = (char) event.getUnicodeChar();
        // getUnicodeChar returns 0 for keys that have no character, and the 0 check keeps those
        // out of the text.
        if (!isForbiddenCharInBarcode(c)) {
            text.append(c);

            if (onCharReceivedListener != null) onCharReceivedListener.onCharReceived();
        }

        return true;
    }

    public Editable getText() {
        return text;
    }

    public void setText(String s) {
        // Replaces the Editable, so an Editable obtained earlier from getText stops receiving new
        // characters.
        text = Editable.Factory.getInstance().newEditable(s);
    }

    public void setOnCharReceivedListener(OnCharReceivedListener onCharReceivedListener) {
        this.onCharReceivedListener = onCharReceivedListener;
    }

    private boolean isForbiddenCharInBarcode(char c) {
        return c == 0x00 || c == 0x09 || c == 0x0A;
    }
}
