// Stand-in for the redmadrobot input-mask library, which no registry serves: only the members this app calls.
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Formats an EditText's text with a mask such as "0739-[00000000]-[00]" while it is typed.
 * Characters outside brackets are fixed: they are inserted, and a typed character equal to one is
 * taken as that character. Inside brackets, 0 is one mandatory digit; other typed characters are
 * dropped, and so is anything beyond the mask's end. The bracketed digits are the extracted value.
 */
public class MaskedTextChangedListener implements TextWatcher, View.OnFocusChangeListener {

    private final char[] slots;
    private final boolean[] fixed;
    private final boolean autocomplete;
    private final EditText field;
    private final TextWatcher listener;
    private final ValueListener valueListener;

    private boolean formatting;
    private boolean deleting;
    private int caretAfterEdit;

    public MaskedTextChangedListener(String format, boolean autocomplete, EditText field, TextWatcher listener, ValueListener valueListener) {
        StringBuilder slotChars = new StringBuilder();
        StringBuilder fixedFlags = new StringBuilder();
        boolean inBrackets = false;
        for (char c : format.toCharArray()) {
            if (c == '[' && !inBrackets) {
                inBrackets = true;
            } else if (c == ']' && inBrackets) {
                inBrackets = false;
            } else if (inBrackets && c != '0') {
                throw new IllegalArgumentException("Unsupported mask symbol '" + c + "' in " + format);
            } else {
                slotChars.append(c);
                fixedFlags.append(inBrackets ? '0' : '1');
            }
        }
        this.slots = slotChars.toString().toCharArray();
        this.fixed = new boolean[slots.length];
        for (int i = 0; i < slots.length; i++) {
            fixed[i] = fixedFlags.charAt(i) == '1';
        }
        this.autocomplete = autocomplete;
        this.field = field;
        this.listener = listener;
        this.valueListener = valueListener;
    }

    /**
     * The mask as a hint: fixed characters as they are, a 0 for every digit.
     */
    public String placeholder() {
        return new String(slots);
    }

    /**
     * Puts the text into the field through the mask, with the caret at its end.
     */
    public void setText(String text) {
        Result result = apply(text, text.length(), autocomplete);
        formatting = true;
        field.setText(result.text);
        formatting = false;
        field.setSelection(result.caret);
        notifyValue(result);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!formatting && listener != null) {
            listener.beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (formatting) {
            return;
        }
        deleting = before > 0 && count == 0;
        caretAfterEdit = start + count;
        if (listener != null) {
            listener.onTextChanged(s, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        // After a deletion the trailing fixed characters are not added again, or they could never
        // be deleted.
        Result result = apply(s.toString(), caretAfterEdit, autocomplete && !deleting);
        if (!result.text.equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), result.text);
            formatting = false;
        }
        field.setSelection(Math.min(result.caret, field.length()));
        notifyValue(result);
        if (listener != null) {
            listener.afterTextChanged(s);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (autocomplete && hasFocus) {
            setText(field.getText().toString());
        }
    }

    private void notifyValue(Result result) {
        if (valueListener != null) {
            valueListener.onTextChanged(result.complete, result.value);
        }
    }

    /**
     * Runs the text through the mask. caret is a position in the text; the result's caret is the
     * matching position in the formatted text (its end when the caret was at the text's end).
     */
    private Result apply(String text, int caret, boolean complete) {
        StringBuilder out = new StringBuilder();
        StringBuilder value = new StringBuilder();
        int in = 0;
        int newCaret = caret == 0 ? 0 : -1;
        int slot = 0;
        for (; slot < slots.length; slot++) {
            if (fixed[slot]) {
                if (in < text.length()) {
                    out.append(slots[slot]);
                    if (text.charAt(in) == slots[slot]) {
                        in++;
                        if (in == caret) {
                            newCaret = out.length();
                        }
                    }
                } else if (complete) {
                    out.append(slots[slot]);
                } else {
                    break;
                }
            } else {
                while (in < text.length() && !Character.isDigit(text.charAt(in))) {
                    in++;
                    if (in == caret) {
                        newCaret = out.length();
                    }
                }
                if (in >= text.length()) {
                    break;
                }
                out.append(text.charAt(in));
                value.append(text.charAt(in));
                in++;
                if (in == caret) {
                    newCaret = out.length();
                }
            }
        }
        if (caret >= text.length() || newCaret < 0) {
            newCaret = out.length();
        }
        return new Result(out.toString(), newCaret, value.toString(), slot == slots.length);
    }

    private static class Result {
        final String text;
        final int caret;
        final String value;
        final boolean complete;

        Result(String text, int caret, String value, boolean complete) {
            this.text = text;
            this.caret = caret;
            this.value = value;
            this.complete = complete;
        }
    }

    public interface ValueListener {

        void onTextChanged(boolean maskFilled, String extractedValue);
    }
}
