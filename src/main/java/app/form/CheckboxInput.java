package app.form;

/**
 * Multiple-choice item of an ItemForm: cursor is the highlighted entry, flags the checked ones.
 */
public final class CheckboxInput {
    public String label;
    public String[] options;
    public int cursor;
    public boolean[] flags;
    public ItemForm owner;

    public CheckboxInput(String label, String[] options) {
        this.label = label;
        this.options = options;
        // There is one flag per option, all false at first. The options array is kept without
        // copying.
        this.flags = new boolean[options.length];
    }
}
