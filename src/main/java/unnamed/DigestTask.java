package unnamed;

public final class DigestTask extends Operation {
    public DigestTask() {
        super((byte) 20, new byte[] { 64 }, (byte) 10);
    }

    @Override
    public final void digest(final byte[] array) {
        final int[] array2 = new int[1];
        array2[0] = Interpreter.state.resourceLoader.load(Interpreter.findEntry((byte) 4, (byte) 0, (byte) 1), array);
        // The load result is wrapped in a one-element array so create can copy it into a new
        // operation.
        GameMidlet.post(this.create(array2));
    }
}
