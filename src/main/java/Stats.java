/**
 * Counts the pause requests GameCanvas has served; nothing reads it.
 */
public final class Stats {

	public static int pauseCount = 0;
}
