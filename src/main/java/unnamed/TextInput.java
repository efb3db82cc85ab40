/*
 * Input layer pool entry of kind 17 that turns raw key codes into posted key events. handleKey
 * resolves a code through the key groups switched on by mode's bits, and can apply multi-tap
 * letter entry. It then posts a copy of keyEvent carrying index, mode, resolved key and repeat
 * flag to GameLoop. setZOrder moves the layer within GameLoop's layer order.
 */
package unnamed;

public final class TextInput extends PoolEntry {
 public boolean enabled;
 public MarkerOp paintEvent;
 public CommandBuffer board;
 public boolean visible;
 public Rect bounds;
 public CopyOp keyEvent;
 public ObjectQueue history;
 public int mode;
 public int zOrder;
 private boolean upperCase;
 /**
  * Letters cycled by digit keys in multi-tap mode, indexed by digit; digits 0 and 1 carry none.
  */
 private static String[] KEYS_LOWER = new String[] {"", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
 private static String[] KEYS_UPPER = new String[] {"", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
 protected TextInput(Rect bounds) {
 super((byte) 17);
 this.bounds = bounds;
 this.zOrder = 0;
 // 27 is 1 + 2 + 8 + 16, so those key groups are on and group 4 is off.
 this.mode = 27;
 this.visible = false;
 this.enabled = true;
 this.board = new CommandBuffer(bounds.width, bounds.height);
 this.history = new ObjectQueue(4);
 this.paintEvent = new MarkerOp(this);
 this.keyEvent = new CopyOp(this);
 }
 public final void setZOrder(int zOrder) {
 // The layer is removed under its old zOrder and inserted again under the new one.
 GameLoop.removeLayer(this);
 this.zOrder = zOrder;
 GameLoop.insertLayer(this);
 }
 public final boolean handleKey(int keyCode, boolean repeated, int repeatCount) {
 // -128 means nothing resolved yet. Each later group is tried only while nothing has matched, so
 // earlier mode bits win.
 int resolvedKey = -128;
 if ((this.mode & 1) != 0) {
 switch (keyCode) {
 case -1:
 case 1:
 resolvedKey = -1;
 break;
 case -4:
 case 4:
 resolvedKey = -4;
 break;
 case -3:
 case 3:
 resolvedKey = -3;
 break;
 case -2:
 case 2:
 resolvedKey = -2;
 break;
 }
 }
 if ((resolvedKey == -128) && ((this.mode & 2) != 0)) {
 switch (keyCode) {
 case -7:
 case 7:
 resolvedKey = -7;
 break;
 case -5:
 case 5:
 resolvedKey = -5;
 break;
 case -6:
 case 6:
 resolvedKey = -6;
 break;
 }
 }
 // Group 4 maps the digit keys '2', '8', '4', '6' and '5' onto the same codes as group 1 and group
 // 2.
 if ((resolvedKey == -128) && ((this.mode & 4) != 0)) {
 switch (keyCode) {
 case 50:
 resolvedKey = -1;
 break;
 case 56:
 resolvedKey = -2;
 break;
 case 52:
 resolvedKey = -3;
 break;
 case 54:
 resolvedKey = -4;
 break;
 case 53:
 resolvedKey = -5;
 break;
 }
 }
 if ((resolvedKey == -128) && ((this.mode & 16) != 0)) {
 switch (keyCode) {
 case 42:
 resolvedKey = 42;
 break;
 case 35:
 resolvedKey = 35;
 break;
 }
 }
 if ((resolvedKey == -128) && ((this.mode & 8) != 0)) {
 if ((keyCode >= 48) && (keyCode <= 57)) {
 resolvedKey = keyCode;
 }
 }
 // Mode 59 (bits 1, 2, 8, 16 and 32) enables multi-tap. # toggles case and sends nothing, 0
 // becomes a space that is never marked repeated, -3 becomes -8, and the other digits pick
 // letters.
 if (this.mode == 59) {
 if (resolvedKey == 35) {
 this.upperCase = !this.upperCase;
 resolvedKey = -128;
 } else if (resolvedKey == 48) {
 resolvedKey = 32;
 repeated = false;
 } else if (resolvedKey == -3) {
 resolvedKey = -8;
 } else if (resolvedKey >= 48 && resolvedKey <= 57) {
 if (this.upperCase) {
 int charCount = KEYS_UPPER[resolvedKey - 48].length();
 if (charCount > 0) {
 // repeatCount cycles through the letters: key 7 in lower case with repeatCount 5 gives
 // "pqrs".charAt(1), which is 'q'.
 resolvedKey = 0 + KEYS_UPPER[resolvedKey - 48].charAt(repeatCount % charCount);
 } else {
 resolvedKey = -128;
 }
 } else {
 int charCount = KEYS_LOWER[resolvedKey - 48].length();
 if (charCount > 0) {
 resolvedKey = 0 + KEYS_LOWER[resolvedKey - 48].charAt(repeatCount % charCount);
 } else {
 resolvedKey = -128;
 }
 }
 }
 }
 // Arguments are posted as index, mode, key and repeat flag; the method returns false whatever the
 // key.
 if (resolvedKey != -128) {
 int[] eventArgs = new int[] {this.index, this.mode, resolvedKey, repeated ? 1 : 0};
 Element event = this.keyEvent.copy(eventArgs);
 GameLoop.post(event);
 }
 return false;
 }
}
