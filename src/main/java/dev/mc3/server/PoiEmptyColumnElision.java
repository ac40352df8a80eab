/*
 * Elides a packed chunk only when tallPoiStorage is set and the chunk is null, or has no sections
 * by Y and no version change.
 */
package dev.mc3.server;

import dev.mc3.mixin.server.SectionStoragePackedChunkAccessor;

public final class PoiEmptyColumnElision {
	private PoiEmptyColumnElision() {
	}

	public static boolean shouldElide(boolean tallPoiStorage, Object packedChunk) {
		if (!tallPoiStorage) {
			return false;
		}
		if (packedChunk == null) {
			return true;
		}

		// Any non-null packedChunk must implement the accessor mixin, or this cast throws
		// ClassCastException.
		SectionStoragePackedChunkAccessor packed = (SectionStoragePackedChunkAccessor) packedChunk;

		return packed.mc3$getSectionsByY().isEmpty() && !packed.mc3$isVersionChanged();
	}
}
