/*
 * Declares a single play action for a sound.
 */
package shared.onyx.sound;

public interface ISound {
	void play();
}
