// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

import net.minecraft.tags.TagKey;

/** A list of holders: direct, or the members of a tag. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
	List<Holder<T>> holders();

	@Override
	default Iterator<Holder<T>> iterator() {
		return holders().iterator();
	}

	@SafeVarargs
	static <T> HolderSet<T> direct(Holder<T>... holders) {
		List<Holder<T>> list = List.of(holders);
		return () -> list;
	}

	/** The members of a tag. */
	final class Named<T> implements HolderSet<T> {
		private final TagKey<T> key;
		private final List<Holder<T>> holders;

		public Named(TagKey<T> key, List<Holder<T>> holders) {
			this.key = key;
			this.holders = List.copyOf(holders);
		}

		public TagKey<T> key() {
			return key;
		}

		@Override
		public List<Holder<T>> holders() {
			return holders;
		}
	}
}
