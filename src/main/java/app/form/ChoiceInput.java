package app.form;

/**
 * Single-choice item of an ItemForm: cursor is the highlighted entry, selectedIndex the chosen one.
 */
public final class ChoiceInput {
    public String label;
    public String[] choices;
    /**
     * Both cursor and selectedIndex start at 0, the first entry.
     */
    public int cursor;
    public int selectedIndex;
    public ItemForm owner;

    public ChoiceInput(String label, String[] choices) {
        this.label = label;
        this.choices = choices;
    }
}
