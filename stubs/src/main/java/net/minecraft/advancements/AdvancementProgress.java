// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A player's progress on one advancement: which of its criteria are done. */
public class AdvancementProgress {
	private final Map<String, CriterionProgress> criteria = new LinkedHashMap<>();

	public AdvancementProgress(Collection<String> criterionNames) {
		for (String name : criterionNames) criteria.put(name, new CriterionProgress());
	}

	/** Done when it has criteria and all of them are done. */
	public boolean isDone() {
		return !criteria.isEmpty() && criteria.values().stream().allMatch(CriterionProgress::isDone);
	}

	/** The criterion's progress, or null when the advancement has no such criterion. */
	public CriterionProgress getCriterion(String name) {
		return criteria.get(name);
	}

	public Iterable<String> getCompletedCriteria() {
		List<String> done = criteria.entrySet().stream().filter(e -> e.getValue().isDone()).map(Map.Entry::getKey).toList();
		return done;
	}

	/** Marks the criterion done; false when unknown or already done. */
	public boolean grantProgress(String name) {
		CriterionProgress c = criteria.get(name);
		if (c == null || c.isDone()) return false;
		c.grant();
		return true;
	}

	/** Marks the criterion not done; false when unknown or not done. */
	public boolean revokeProgress(String name) {
		CriterionProgress c = criteria.get(name);
		if (c == null || !c.isDone()) return false;
		c.revoke();
		return true;
	}
}
