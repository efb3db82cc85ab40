/*
 * digest loads the given bytes through the interpreter's resource loader, then posts a new
 * operation created with the returned int as its only argument.
 */
package unnamed;

public final class DigestTask extends Operation {
    public DigestTask() {
        super((byte) 20, new byte[] { 64 }, (byte) 10);
    }

    @Override
    public final void digest(final byte[] data) {
        final int[] args = new int[1];
        args[0] = Interpreter.state.resourceLoader.load(Interpreter.findEntry((byte) 4, (byte) 0, (byte) 1), data);
        GameMidlet.post(this.create(args));
    }
}
