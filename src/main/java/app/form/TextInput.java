package app.form;

import javax.microedition.lcdui.Font;

/**
 * Text item of an ItemForm, edited from the keypad: digits only, or multi-tap letters and digits.
 */
public final class TextInput {
    /**
     * Input modes of a text field, selected by '#': letters (multi-tap) and digits.
     */
    public static final char[][] optionLabels = { { 'a', '1' } };
    /**
     * Indexed by the digit key's code minus 48 ('0'). Key 0 has only the space and key 1 the
     * punctuation; the other keys carry letters.
     */
    private static final String[] keyLetters = { " ", "./:-_", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };

    public String title;
    public String text;
    public int caret;
    public int offset;
    public int length;
    public boolean leftAligned;
    public boolean dirty;
    public int optionSet;
    public int selectedOption;
    public boolean upperCase;
    private int maxSize;
    private ItemForm owner;
    private int tapKey;
    private int tapIndex;
    private long tapTime;

    /**
     * Type 1 takes digits only; type 0 takes text.
     */
    public TextInput(String title, String text, int maxSize, byte type) {
        this.title = title;
        this.maxSize = maxSize;
        // -1 marks a digits-only field. '#' and '*' then do nothing, and keys other than digits
        // are dropped.
        this.optionSet = type == 1 ? -1 : 0;
        this.leftAligned = true;
        setText(text);
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
        // The caret always starts after the last character. The text must not be null.
        caret = text.length();
        dirty = true;
    }

    /**
     * Picks the part of the text that fits between the form's margins and keeps the caret in it;
     * leftAligned set means the part starts at offset and is drawn from the left margin, cleared
     * that it ends at offset + length and is drawn against the right margin.
     */
    public final void layout(ItemForm form) {
        owner = form;
        Font font = BaseCanvas.font;
        int room = form.width - 20;
        int size = text.length();
        // The text may have shrunk since the last layout, so the old window is clamped to it
        // first.
        int start = offset < size ? offset : size;
        int end = offset + length < size ? offset + length : size;
        if (leftAligned) {
            if (caret < start) {
                start = caret;
            }
            end = fitFrom(font, start, room);
            if (caret > end) {
                leftAligned = false;
                end = caret;
                start = fitTo(font, end, room);
            }
        } else {
            if (caret > end) {
                end = caret;
            }
            start = fitTo(font, end, room);
            if (caret < start) {
                leftAligned = true;
                start = caret;
                end = fitFrom(font, start, room);
            }
        }
        // Show as much text as fits: a tail that fits is pinned right, a head that fits left.
        if (leftAligned && end == size && start > 0) {
            leftAligned = false;
            start = fitTo(font, size, room);
        }
        if (!leftAligned && start == 0) {
            leftAligned = true;
            end = fitFrom(font, 0, room);
        }
        offset = start;
        length = end - start;
    }

    /**
     * Returns the index after the last character that fits, counting from start. It returns start
     * itself when the first character is already wider than room. For example, with 6-pixel
     * characters and room 10, one character fits (6), and the second would make 12.
     */
    private int fitFrom(Font font, int start, int room) {
        int end = start;
        int w = 0;
        while (end < text.length()) {
            w += font.charWidth(text.charAt(end));
            if (w > room) {
                break;
            }
            end++;
        }
        return end;
    }

    /**
     * Mirror of fitFrom: returns the lowest start whose characters up to end fit in room.
     */
    private int fitTo(Font font, int end, int room) {
        int start = end;
        int w = 0;
        while (start > 0) {
            w += font.charWidth(text.charAt(start - 1));
            if (w > room) {
                break;
            }
            start--;
        }
        return start;
    }

    /**
     * In letter mode a digit key inserts its first letter, and pressing it again within a second
     * replaces that letter with the next one; a changed text is reported to the form's listener.
     */
    public final void handleKey(int keyCode) {
        int lastTapKey = tapKey;
        // Any key, arrows included, ends a multi-tap run. Only a letter that is inserted or
        // replaced sets tapKey again.
        tapKey = 0;
        boolean changed = false;
        switch (keyCode) {
            case -8:
                if (caret > 0) {
                    text = text.substring(0, caret - 1) + text.substring(caret);
                    caret--;
                    changed = true;
                }
                break;
            case -3:
                if (caret > 0) {
                    caret--;
                }
                break;
            case -4:
                if (caret < text.length()) {
                    caret++;
                }
                break;
            case 35: // '#'
                if (optionSet != -1) {
                    // Cycles through the labels of the field's set. With the single set {'a',
                    // '1'}, 0 is letters and 1 is digits.
                    selectedOption = (selectedOption + 1) % optionLabels[optionSet].length;
                }
                break;
            case 42: // '*'
                if (optionSet != -1) {
                    upperCase = !upperCase;
                }
                break;
            default:
                if (keyCode >= 48 && keyCode <= 57) {
                    if (optionSet == -1 || selectedOption == 1) {
                        changed = insert((char) keyCode);
                    } else {
                        String letters = keyLetters[keyCode - 48];
                        if (upperCase) {
                            letters = letters.toUpperCase();
                        }
                        long now = System.currentTimeMillis();
                        // Replacing the character before the caret relies on the caret still
                        // following the letter just typed. Any caret move clears tapKey, so this
                        // cannot happen otherwise. Key 0 has one letter, so repeated presses
                        // insert more spaces.
                        if (keyCode == lastTapKey && now - tapTime < 1000 && letters.length() > 1) {
                            // Wraps round: on "abc" a fourth tap gives 'a' again.
                            tapIndex = (tapIndex + 1) % letters.length();
                            // The length is unchanged here, so maxSize is not checked.
                            text = text.substring(0, caret - 1) + letters.charAt(tapIndex) + text.substring(caret);
                            changed = true;
                        } else {
                            tapIndex = 0;
                            changed = insert(letters.charAt(0));
                        }
                        // A press refused by a full field leaves tapKey at 0, so the next press
                        // tries to insert again.
                        if (changed) {
                            tapKey = keyCode;
                            tapTime = now;
                        }
                    }
                } else if (keyCode >= 32 && optionSet != -1) {
                    changed = insert((char) keyCode);
                }
        }
        dirty = true;
        if (changed) {
            // owner is set only by layout, so layout must have run before the first key.
            owner.listener.onEvent(owner);
        }
        owner.paintItems();
    }

    private boolean insert(char c) {
        // At maxSize the key is refused and false tells the caller nothing changed.
        if (text.length() >= maxSize) {
            return false;
        }
        text = text.substring(0, caret) + c + text.substring(caret);
        caret++;
        return true;
    }
}
