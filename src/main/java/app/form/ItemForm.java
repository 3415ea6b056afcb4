/*
 * Keeps an ordered Vector of four item kinds and draws them itself: paintItems lays them out top
 * to bottom, shifted up by scrollOffset lines, while getFocusOffset counts the same lines to find
 * where the focus sits. keyPressed moves focus with up and down, stepping through the entries of
 * choice and checkbox items before leaving them, adjusts scrollOffset to keep the focus on screen,
 * and hands other keys to the focused item. Added items other than text inputs get this form as
 * owner so they can repaint it and reach its listener; adds and removes repaint only while shown.
 */
package app.form;

import java.util.Vector;

/**
 * Form that draws a vertical list of text, choice, slider and checkbox items itself and moves a
 * single focus through them; scrolling is counted in lines of fontHeight * 4 / 3 pixels.
 */
public final class ItemForm extends BaseCanvas {
    /**
     * Only TextInput, ChoiceInput, Slider and CheckboxInput are drawn or counted; anything else
     * takes no lines.
     */
    private Vector items;
    /**
     * True between showNotify and hideNotify; item adds and removes repaint only then.
     */
    private boolean shown;
    /**
     * Counted in lines, not pixels.
     */
    private int scrollOffset; // 滚动偏移量
    private int visibleLines; // 可见行数
    private int focusIndex; // 当前聚焦的索引

    public ItemForm(String title) {
        super(title);
        items = new Vector();
        // Lines between the two bars of fontHeight + 4, e.g. height 320 and fontHeight 16 give
        // (320 - 40) / 21 = 13.
        visibleLines = (this.height - (fontHeight + 4) * 2) / (fontHeight * 4 / 3);
        focusIndex = 0;
        scrollOffset = 0;
        shown = false;
    }

    public final void showNotify() {
        shown = true;
        paintChrome();
        paintItems();
    }

    public final void hideNotify() {
        shown = false;
    }

    public final int getFocusIndex() {
        return focusIndex;
    }

    public final int getItemCount() {
        return items.size();
    }

    public final void paintItems() {
        graphics.setColor(0xffffff); // 白色背景
        graphics.fillRect(0, 0, this.width, this.height);
        // The first line starts just below the title bar and each scrolled-off line moves it up by
        // the line height, fontHeight * 4 / 3.
        int y = fontHeight + 5 - scrollOffset * (fontHeight * 4 / 3); // 考虑滚动偏移的绘制起始 y 坐标
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Object item = items.elementAt(i);
            if (item instanceof TextInput) {
                TextInput textInput = (TextInput) item;
                // 检查并更新脏标记
                if (textInput.dirty) {
                    textInput.layout(this);
                    textInput.dirty = false;
                }
                graphics.setColor(0); // 黑色文本
                graphics.setFont(titleFont);
                graphics.drawString(textInput.title, 14, y + 2, 20);
                graphics.setFont(font);
                // 绘制单选选项
                if (textInput.optionSet != -1) {
                    int optionX = width - 5;
                    for (int j = TextInput.optionLabels[textInput.optionSet].length - 1; j >= 0; j--) {
                        // The concatenation turns the label element into a String so it can be
                        // upper-cased and measured.
                        String optionText = "" + TextInput.optionLabels[textInput.optionSet][j];
                        if (textInput.upperCase) {
                            optionText = optionText.toUpperCase();
                        }
                        int optionWidth = font.stringWidth(optionText);
                        if (j == textInput.selectedOption) {
                            graphics.setColor(0x40af40); // 深绿色
                            graphics.fillRect(optionX - (optionWidth + 2), y + 1, optionWidth + 4, fontHeight);
                            graphics.setColor(0); // 黑色文本
                        }
                        graphics.drawString(optionText, optionX, y + 1, 24);
                        optionX -= optionWidth + 2;
                    }
                }
                // The title takes one line; the field and its caret take the next.
                y += fontHeight * 4 / 3;
                if (i == focusIndex) { // 如果当前文本输入框获得焦点
                    graphics.setColor(0x40af40); // 深绿色
                    drawFrame(6, y, width - 12, fontHeight + 4);
                    graphics.setColor(0x93ea93); // 浅绿色
                    graphics.fillRect(7, y + 1, width - 14, fontHeight + 2);
                    graphics.setColor(0); // 黑色文本
                    int caretX;
                    // Left-aligned, the caret is the width of the visible text before it plus 9;
                    // right-aligned, it is the right edge minus 10 minus the width from the caret
                    // to the end of the visible span, e.g. width 240 with 30 pixels after the
                    // caret gives x 200.
                    if (textInput.leftAligned) {
                        caretX = font.substringWidth(textInput.text, textInput.offset, textInput.caret - textInput.offset) + 9;
                    } else {
                        caretX = width - font.substringWidth(textInput.text, textInput.caret, textInput.length - (textInput.caret - textInput.offset)) - 10;
                    }
                    graphics.fillRect(caretX, y + 2, 2, fontHeight);
                }
                if (textInput.leftAligned) {
                    graphics.drawSubstring(textInput.text, textInput.offset, textInput.length, 10, y + 2, 20);
                } else {
                    graphics.drawSubstring(textInput.text, textInput.offset, textInput.length, width - 10, y + 2, 24);
                }
                y += fontHeight * 4 / 3;
            } else if (item instanceof ChoiceInput) {
                ChoiceInput choiceInput = (ChoiceInput) item;
                graphics.setColor(0); // 黑色文本
                graphics.setFont(titleFont);
                graphics.drawString(choiceInput.label, 14, y + 2, 20);
                y += fontHeight * 4 / 3;
                // A choice list takes a title line plus one line per entry; the highlight follows
                // cursor only while this item has focus, and the 6 x 6 fill marks selectedIndex.
                for (int j = 0; j < choiceInput.choices.length; j++) {
                    if (i == focusIndex && j == choiceInput.cursor) {
                        graphics.setColor(0x40af40); // 深绿色
                        drawFrame(6, y, width - 12, fontHeight + 4);
                        graphics.setColor(0x93ea93); // 浅绿色
                        graphics.fillRect(7, y + 1, width - 14, fontHeight + 2);
                        graphics.setColor(0); // 黑色文本
                    }
                    graphics.setFont(font);
                    graphics.drawString(choiceInput.choices[j], 26, y + 2, 20);
                    // The 10-pixel box is centred on the text line: with fontHeight 16 it starts 5
                    // pixels down.
                    drawFrame(12, y + (fontHeight - 6) / 2, 10, 10);
                    graphics.setColor(0xffffff); // 白色背景
                    graphics.fillRect(13, y + (fontHeight - 6) / 2 + 1, 8, 8);
                    graphics.setColor(0); // 黑色文本
                    if (j == choiceInput.selectedIndex) {
                        graphics.fillRect(14, y + (fontHeight - 6) / 2 + 2, 6, 6);
                    }
                    y += fontHeight * 4 / 3;
                }
            } else if (item instanceof Slider) {
                Slider slider = (Slider) item;
                graphics.setColor(0); // 黑色文本
                graphics.setFont(titleFont);
                graphics.drawString(slider.label, 14, y + 2, 20);
                y += fontHeight * 4 / 3;
                if (i == focusIndex) { // 如果当前进度条获得焦点
                    graphics.setColor(0x40af40); // 深绿色
                    drawFrame(6, y, width - 12, fontHeight + 4);
                    graphics.setColor(0x93ea93); // 浅绿色
                    graphics.fillRect(7, y + 1, width - 14, fontHeight + 2);
                    graphics.setColor(0); // 黑色文本
                }
                // The bar sits a quarter font height down and is half a font height tall.
                drawFrame(10, y + fontHeight / 4 + 3, width - 20, fontHeight / 2);
                graphics.setColor(0xffffff); // 白色背景
                graphics.fillRect(11, y + fontHeight / 4 + 4, width - 22, fontHeight / 2 - 2);
                graphics.setColor(0x40af40); // 绿色进度条填充
                // Fill width is (width - 22) * value / maxValue, multiplied first to keep integer
                // precision, e.g. width 240, value 5, maxValue 10 give 109; maxValue must be
                // nonzero.
                graphics.fillRect(11, y + fontHeight / 4 + 4, (width - 22) * slider.value / slider.maxValue, fontHeight / 2 - 2);
                y += fontHeight * 4 / 3;
            } else if (item instanceof CheckboxInput) {
                CheckboxInput checkBox = (CheckboxInput) item;
                graphics.setColor(0); // 黑色文本
                graphics.setFont(titleFont);
                graphics.drawString(checkBox.label, 14, y + 2, 20);
                y += fontHeight * 4 / 3;
                for (int j = 0; j < checkBox.options.length; j++) {
                    if (i == focusIndex && j == checkBox.cursor) {
                        graphics.setColor(0x40af40); // 深绿色
                        drawFrame(6, y, width - 12, fontHeight + 4);
                        graphics.setColor(0x93ea93); // 浅绿色
                        graphics.fillRect(7, y + 1, width - 14, fontHeight + 2);
                        graphics.setColor(0); // 黑色文本
                    }
                    graphics.setFont(font);
                    graphics.drawString(checkBox.options[j], 26, y + 2, 20);
                    drawFrame(12, y + (fontHeight - 6) / 2, 10, 10);
                    graphics.setColor(0xffffff); // 白色背景
                    graphics.fillRect(13, y + (fontHeight - 6) / 2 + 1, 8, 8);
                    graphics.setColor(0); // 黑色文本
                    // A set flag is shown as six offset diagonals spanning rows centerY to endY.
                    if (checkBox.flags[j]) {
                        int centerY = y + (fontHeight - 6) / 2 + 2;
                        int endY = y + (fontHeight - 6) / 2 + 7;
                        // thick cross mark
                        graphics.drawLine(15, centerY, 19, endY - 1);
                        graphics.drawLine(14, centerY, 19, endY);
                        graphics.drawLine(14, centerY + 1, 18, endY);
                        graphics.drawLine(18, centerY, 14, endY - 1);
                        graphics.drawLine(19, centerY, 14, endY);
                        graphics.drawLine(19, centerY + 1, 15, endY);
                    }
                    y += fontHeight * 4 / 3;
                }
            }
            // The check runs after each whole item, so the last item drawn may run past the bottom
            // bar, and later items are skipped.
            if (y > height - (fontHeight + 4)) {
                break;
            }
        }
        flushGraphics();
    }

    public final void keyPressed(int keyCode) {
        // elementAt throws on an empty form, so at least one item must exist before keys arrive.
        Object currentItem = items.elementAt(focusIndex);
        switch (keyCode) {
            case -6: //left softkey
                fireLeftSoftKey();
                return;
            case -7: //right softkey
                fireRightSoftKey();
                return;
            case -1: // 上键
                // Text and slider items are single focus stops; choice and checkbox items first
                // move their inner cursor and hand focus on only when it would pass their first
                // entry.
                if (currentItem instanceof TextInput) {
                    focusIndex--;
                } else if (currentItem instanceof ChoiceInput) {
                    ChoiceInput choiceInput = (ChoiceInput) currentItem;
                    choiceInput.cursor--;
                    if (choiceInput.cursor < 0) {
                        choiceInput.cursor = 0;
                        focusIndex--;
                    }
                } else if (currentItem instanceof Slider) {
                    focusIndex--;
                } else if (currentItem instanceof CheckboxInput) {
                    CheckboxInput checkBox = (CheckboxInput) currentItem;
                    checkBox.cursor--;
                    if (checkBox.cursor < 0) {
                        checkBox.cursor = 0;
                        focusIndex--;
                    }
                }
                // At the first item the focus stays put.
                if (focusIndex < 0) {
                    focusIndex = 0;
                }
                // Scrolls up until the focused line is at least the second visible line, which
                // keeps a text or slider title line in view; an offset of 1 lowers scrollOffset by
                // 1.
                int visibleIndex = getFocusOffset();
                if (visibleIndex < 2) { // 确保滚动偏移不超过可见区域
                    scrollOffset -= 2 - visibleIndex;
                }
                break;
            case -2: // 下键
                // Moving down mirrors moving up, leaving choice and checkbox items only past their
                // last entry.
                if (currentItem instanceof TextInput) {
                    focusIndex++;
                } else if (currentItem instanceof ChoiceInput) {
                    ChoiceInput choiceInput = (ChoiceInput) currentItem;
                    choiceInput.cursor++;
                    if (choiceInput.cursor >= choiceInput.choices.length) {
                        choiceInput.cursor = choiceInput.choices.length - 1;
                        focusIndex++;
                    }
                } else if (currentItem instanceof Slider) {
                    focusIndex++;
                } else if (currentItem instanceof CheckboxInput) {
                    CheckboxInput checkBox = (CheckboxInput) currentItem;
                    checkBox.cursor++;
                    if (checkBox.cursor >= checkBox.options.length) {
                        checkBox.cursor = checkBox.options.length - 1;
                        focusIndex++;
                    }
                }
                // On the last item the focus stays, and a choice or checkbox cursor stays on its
                // last entry.
                if (focusIndex >= items.size()) {
                    focusIndex--;
                }
                int visibleIdx = getFocusOffset();
                // Scrolls just enough that the focused line is no deeper than visibleLines, e.g.
                // offset 15 with 13 visible lines adds 2.
                if (visibleIdx > visibleLines) {
                    // 确保滚动偏移不超过可见区域
                    scrollOffset += visibleIdx - visibleLines;
                }
                break;
            default:
                // Other keys go to the focused item and the method returns without repainting the
                // form itself.
                if (currentItem instanceof TextInput) {
                    ((TextInput) currentItem).handleKey(keyCode);
                } else if (currentItem instanceof ChoiceInput) {
                    ChoiceInput choiceInput = (ChoiceInput) currentItem;
                    // Key -5 selects the entry under the cursor; only an actual change repaints
                    // and calls the owner's listener with the form.
                    if (keyCode == -5) {
                        if (choiceInput.selectedIndex != choiceInput.cursor) {
                            choiceInput.selectedIndex = choiceInput.cursor;
                            choiceInput.owner.paintItems();
                            choiceInput.owner.listener.onEvent(choiceInput.owner);
                        }
                    }
                } else if (currentItem instanceof Slider) {
                    ((Slider) currentItem).startAdjust(keyCode);
                } else if (currentItem instanceof CheckboxInput) {
                    CheckboxInput checkBox = (CheckboxInput) currentItem;
                    if (keyCode == -5) {
                        // Toggles the flag under the cursor and repaints, without notifying the
                        // listener.
                        checkBox.flags[checkBox.cursor] = !checkBox.flags[checkBox.cursor];
                        checkBox.owner.paintItems();
                    }
                }
                return;
        }
        // Only up and down reach this repaint.
        paintItems();
    }

    /**
     * Held keys repeat the press handling, which keeps slider adjustment and cursor moves going.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Releasing any key stops a running slider adjustment on the focused slider.
     */
    public final void keyReleased(int keyCode) {
        // Fetched as in keyPressed, so an empty form throws here as well.
        Object currentItem = items.elementAt(focusIndex);
        if (currentItem instanceof Slider) {
            ((Slider) currentItem).stop();
        }
        System.gc();
    }

    public final void addCheckBox(CheckboxInput checkBox) {
        items.addElement(checkBox);
        // The owner link lets the item repaint this form and reach its listener.
        checkBox.owner = this;
        if (shown) {
            paintItems();
        }
    }

    public final void addTextItem(TextInput textInput) {
        items.addElement(textInput);
        // Text items get no owner here; dirty makes the next paint run their layout.
        textInput.dirty = true;
        if (shown) {
            paintItems();
        }
    }

    public final void addSlider(Slider slider) {
        items.addElement(slider);
        slider.owner = this;
        if (shown) {
            paintItems();
        }
    }

    public final void addChoice(ChoiceInput choiceInput) {
        items.addElement(choiceInput);
        choiceInput.owner = this;
        if (shown) {
            paintItems();
        }
    }

    public final void removeItem(int index) {
        // Negative indexes are not checked; a focus past the new end moves to the last item.
        if (index < items.size()) {
            items.removeElementAt(index);
            // The focusIndex > 0 test keeps an empty form at focus 0 instead of -1.
            if (focusIndex >= items.size() && focusIndex > 0) {
                focusIndex = items.size() - 1;
            }
            if (shown) {
                paintItems();
            }
        }
    }

    /**
     * Returns the 1-based line of the focus counted from the top of the item list, minus
     * scrollOffset, using the same line counts as paintItems, e.g. a text item then a three-entry
     * choice with cursor 1 gives 2 + 1 + 2 = 5 before scrolling.
     */
    private int getFocusOffset() {
        int totalLines = 0;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Object item = items.elementAt(i);
            if (item instanceof TextInput) {
                // Text and slider items take a title line plus one content line.
                totalLines += 1 + 1;
                if (i == focusIndex) {
                    break;
                }
            } else if (item instanceof ChoiceInput) {
                // A list counts its title line, then its entries up to and including the cursor
                // entry when focused, or all entries otherwise.
                totalLines++;
                ChoiceInput choiceInput = (ChoiceInput) item;
                if (i == focusIndex) {
                    for (int j = 0; j < choiceInput.choices.length; j++) {
                        totalLines++;
                        if (j == choiceInput.cursor) {
                            break;
                        }
                    }
                    break;
                } else {
                    totalLines += choiceInput.choices.length;
                }
            } else if (item instanceof Slider) {
                totalLines += 1 + 1;
                if (i == focusIndex) {
                    break;
                }
            } else if (item instanceof CheckboxInput) {
                totalLines++;
                CheckboxInput checkBox = (CheckboxInput) item;
                if (i == focusIndex) {
                    for (int j = 0; j < checkBox.options.length; j++) {
                        totalLines++;
                        if (j == checkBox.cursor) {
                            break;
                        }
                    }
                    break;
                } else {
                    totalLines += checkBox.options.length;
                }
            }
        }
        return totalLines - scrollOffset;
    }
}
