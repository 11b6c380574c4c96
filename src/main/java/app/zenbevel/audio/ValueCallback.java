/*
 * Declares a single-method callback that receives an int value when it changes.
 */
package app.zenbevel.audio;

public interface ValueCallback {
	void onValueChanged(int value);
}
