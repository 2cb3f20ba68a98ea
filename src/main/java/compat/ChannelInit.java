/*
 * An empty static method: calling it has no effect at all.
 */
package compat;

/**
 * Called before each channel is built; nothing needs setting up first.
 */
public class ChannelInit {

	public static void init() {
	}
}
