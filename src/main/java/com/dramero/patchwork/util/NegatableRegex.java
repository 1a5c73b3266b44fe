package com.dramero.patchwork.util;

import java.util.regex.Pattern;

/**
 * A regular expression whose result can be inverted, as in render.control.MatchPattern: the whole
 * string must match, and a negated regex accepts exactly the strings the pattern rejects.
 * <p>
 * The empty pattern matches only the empty string, so an empty (not negated) regex selects nothing.
 * A null pattern is not allowed: Pattern.compile throws.
 */
public class NegatableRegex {

	private final Pattern pattern;
	private final boolean negated;

	/**
	 * @param regex the regular expression
	 * @param negated true to invert the result of {@link #matches(String)}
	 */
	public NegatableRegex(final String regex, final boolean negated) {
		// Compiled once, so a bad pattern fails here with PatternSyntaxException, not at each
		// match.
		this.pattern = Pattern.compile(regex);
		this.negated = negated;
	}

	/**
	 * Whether the whole of s matches the pattern, flipped when negated.
	 */
	public boolean matches(final String s) {
		// != works as exclusive or: a negated regex flips the whole-string match result.
		return pattern.matcher(s).matches() != negated;
	}
}
