/*
 * A BitBuffer built with capacity argument 65536; DeflateEncoder writes through it.
 */
package app.form;

final class BitWriter extends BitBuffer {
    public BitWriter() {
        super(65536);
    }
}
