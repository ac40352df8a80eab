package dev.mc3;

import java.util.Locale;

/**
 * Decides whether an instance's JVM heap limit is below this profile's documented
 * requirements. Pure and dependency-free; callers own delivery.
 */
public final class Mc3HeapGuidance {
	/** 12 GiB — the recommended heap limit. */
	public static final long RECOMMENDED_HEAP_BYTES = 12L * 1024 * 1024 * 1024;
	/** 8 GiB — the workable floor; below it, collection stalls are expected. */
	public static final long WORKABLE_HEAP_BYTES = 8L * 1024 * 1024 * 1024;

	private Mc3HeapGuidance() {}

	/**
	 * @param maxMemoryBytes the effective heap limit ({@code Runtime#maxMemory})
	 * @return a chat-ready warning when the limit is below the recommendation, else {@code null}
	 */
	public static String warningFor(long maxMemoryBytes) {
		if (maxMemoryBytes >= RECOMMENDED_HEAP_BYTES) {
			return null;
		}
		String gib = String.format(Locale.ROOT, "%.1f", maxMemoryBytes / (double) (1024L * 1024 * 1024));
		if (maxMemoryBytes < WORKABLE_HEAP_BYTES) {
			return "MC³: the JVM heap limit is "
				+ gib
				+ " GiB. This profile needs 12 GiB (8 GiB workable minimum); below that, "
				+ "garbage-collection stalls are expected while roaming. Raise this instance's "
				+ "memory in your launcher (see MC3-PROFILE-SETUP.txt).";
		}
		return "MC³: the JVM heap limit is "
			+ gib
			+ " GiB; 12 GiB is recommended for this profile (see MC3-PROFILE-SETUP.txt).";
	}

	/** Whether the limit is below the workable floor. */
	public static boolean isBelowWorkable(long maxMemoryBytes) {
		return maxMemoryBytes < WORKABLE_HEAP_BYTES;
	}
}
