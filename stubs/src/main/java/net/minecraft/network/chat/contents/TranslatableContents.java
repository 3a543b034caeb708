// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
	/**
	 * Translation table (key to format): the host's own texts that the mod's screens use; the
	 * launcher adds the mods' assets/&lt;namespace&gt;/lang/en_us.json.
	 */
	public static final Map<String, String> LANGUAGE = new HashMap<>(Map.of(
			"gui.done", "Done", "gui.back", "Back", "gui.cancel", "Cancel",
			"options.on", "ON", "options.off", "OFF"));

	private final String key;
	private final Object[] args;

	public TranslatableContents(String key, Object[] args) {
		this.key = key;
		this.args = args;
	}

	public String getKey() {
		return key;
	}

	/** The translated format with %s, %d, %n$s and %% filled in; the key itself when untranslated. */
	@Override
	public String text() {
		String fmt = LANGUAGE.getOrDefault(key, key);
		StringBuilder out = new StringBuilder();
		int next = 0;
		for (int i = 0; i < fmt.length(); i++) {
			char c = fmt.charAt(i);
			if (c != '%' || i + 1 >= fmt.length()) {
				out.append(c);
				continue;
			}
			int j = i + 1;
			if (fmt.charAt(j) == '%') {
				out.append('%');
				i = j;
				continue;
			}
			int index = -1;
			int k = j;
			while (k < fmt.length() && Character.isDigit(fmt.charAt(k))) k++;
			if (k > j && k < fmt.length() && fmt.charAt(k) == '$') {
				index = Integer.parseInt(fmt.substring(j, k)) - 1;
				j = k + 1;
			}
			if (j < fmt.length() && (fmt.charAt(j) == 's' || fmt.charAt(j) == 'd')) {
				int n = index >= 0 ? index : next++;
				if (n < args.length) {
					out.append(args[n] instanceof Component comp ? comp.getString() : String.valueOf(args[n]));
				} else {
					out.append(fmt, i, j + 1);
				}
				i = j;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TranslatableContents t && key.equals(t.key) && Arrays.equals(args, t.args);
	}

	@Override
	public int hashCode() {
		return 31 * key.hashCode() + Arrays.hashCode(args);
	}
}
