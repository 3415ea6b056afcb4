package app.form;

final class BitWriter extends BaseBitBuffer {
    public BitWriter() {
        super(65536);
    }
}
