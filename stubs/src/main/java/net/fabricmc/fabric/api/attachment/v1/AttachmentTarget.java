// Stand-in for Fabric API (not served here): only the members this mod calls.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.Map;

/** Something that carries attachments: entities, levels, chunks. */
public interface AttachmentTarget {
	/** The target's attachment values by type (mutable). */
	Map<AttachmentType<?>, Object> getAttachments();

	@SuppressWarnings("unchecked")
	default <A> A getAttached(AttachmentType<A> type) {
		return (A) getAttachments().get(type);
	}

	/** The value, or the initializer's value stored first; throws for a type without initializer. */
	@SuppressWarnings("unchecked")
	default <A> A getAttachedOrCreate(AttachmentType<A> type) {
		A value = (A) getAttachments().get(type);
		if (value == null) {
			if (type.initializer() == null) throw new IllegalArgumentException("Attachment " + type.identifier() + " has no initializer");
			value = type.initializer().get();
			getAttachments().put(type, value);
		}
		return value;
	}

	default <A> A getAttachedOrElse(AttachmentType<A> type, A defaultValue) {
		A value = getAttached(type);
		return value != null ? value : defaultValue;
	}

	/** Stores the value (null removes it) and returns the previous one. */
	@SuppressWarnings("unchecked")
	default <A> A setAttached(AttachmentType<A> type, A value) {
		return (A) (value == null ? getAttachments().remove(type) : getAttachments().put(type, value));
	}
}
