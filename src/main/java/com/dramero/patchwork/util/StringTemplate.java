/*
 * Fills placeholders written as ${name} in a text, using set values or the output of nested
 * templates. Values are set per name and passed down to every sub-template. A name can instead
 * hold a list of sub-templates, and the first one that isSatisfied supplies the text. One
 * character-by-character parser both collects the names in the text and produces the substituted
 * output. isSatisfied and getParameterNames parse only while no names have been collected yet.
 */
package com.dramero.patchwork.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class StringTemplate {
	
	private final String _id;
	private String _templateText;
	/**
	 * Names found in this text, kept sorted; filled as a side effect of each parse, so empty until
	 * one has run.
	 */
	private final Set<String> _localParameters;
	/**
	 * A name never holds a non-null value and sub-templates at the same time: each setter rejects
	 * the other case.
	 */
	private final Map<String, String> _valuesByParameterName;
	private final Map<String, List<StringTemplate>> _subtemplatesByParameterName;
	
	public StringTemplate(final String id) {
		_id = id;
		_localParameters = new TreeSet<String>();
		_valuesByParameterName = new HashMap<String, String>();
		_subtemplatesByParameterName = new HashMap<String, List<StringTemplate>>();
	}
	
	public StringTemplate(final String id, final String templateText) {
		this(id);
		setText(templateText);
	}

	public String getId() {
		return _id;
	}
	
	public void setText(final String templateText) {
		if (templateText == null) throw new NullPointerException();
		_templateText = templateText;
	}
	
	/**
	 * True when every name in this text has a non-null value or a satisfied sub-template; a text
	 * without names counts as satisfied.
	 */
	public boolean isSatisfied() throws ParseException {
		
		boolean result = true;
		
		// Only this template's own names count; nested ones are checked by its sub-templates.
		if (_localParameters.size() == 0) {
			process(false);
		}
		for (final String parameterName : _localParameters) {
			if (_valuesByParameterName.get(parameterName) == null) {
				final List<StringTemplate> subtemplates = _subtemplatesByParameterName.get(parameterName);
				if (subtemplates != null) {
					boolean foundSatisfiedSubtemplate = false;
					for (final StringTemplate subtemplate : subtemplates) {
						if (subtemplate.isSatisfied()) {
							foundSatisfiedSubtemplate = true;
							break;
						}
					}
					if (!foundSatisfiedSubtemplate) {
						result = false;
					}
				}
				else {
					result = false;
				}
			}
			if (!result) {
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Sorted, read-only union of this text's names and, recursively, the names of all
	 * sub-templates.
	 */
	public Set<String> getParameterNames() throws ParseException {
		
		if (_localParameters.size() == 0) {
			process(false);
		}
		
		final Set<String> result = new TreeSet<String>();
		
		result.addAll(_localParameters);
		for (final List<StringTemplate> subtemplates : _subtemplatesByParameterName.values()) {
			for (final StringTemplate subtemplate : subtemplates) {
				result.addAll(subtemplate.getParameterNames());
			}
		}
		
		return Collections.unmodifiableSet(result);
	}
	
	/**
	 * Stores the value at this level first, then passes it to every sub-template under any name,
	 * so nested templates see values set on their parent. A null value counts as unset for
	 * isSatisfied and substitutes as an empty string. If a sub-template throws because it holds
	 * sub-templates for that name, this level has already been updated.
	 */
	public void setParameterValue(final String name, final String value) {
		if (name == null || name.length() == 0) throw new IllegalArgumentException("Invalid parameter name.");
		if (_subtemplatesByParameterName.get(name) != null) throw new IllegalArgumentException("Parameter \"" + name + "\" already has associated sub-templates.");
		_valuesByParameterName.put(name, value);
		for (final List<StringTemplate> subtemplates : _subtemplatesByParameterName.values()) {
			for (final StringTemplate subtemplate : subtemplates) {
				subtemplate.setParameterValue(name, value);
			}
		}
	}
	
	/**
	 * Wraps the value in double quotes, e.g. abc becomes "abc"; a null value becomes the bare text
	 * null.
	 */
	public void setParameterValueQuoted(final String name, final String value) {
		final String transformedValue = value == null ? "null" : "\"" + value + "\"";
		setParameterValue(name.toString(), transformedValue);
	}
	
	public void setParameterValueNullable(final String name, final String value) {
		final String transformedValue = value == null ? "null" : value;
		setParameterValue(name.toString(), transformedValue);
	}
	
	public void setParameterValue(final Object name, final String value) {
		setParameterValue(name.toString(), value);
	}
	
	/**
	 * Numbers take Java's toString form, e.g. 1e10 becomes 1.0E10.
	 */
	public void setParameterValue(final Object name, final double value) {
		setParameterValue(name.toString(), Double.toString(value));
	}
	
	public void setParameterValue(final Object name, final float value) {
		setParameterValue(name.toString(), Float.toString(value));
	}
	
	public void setParameterValue(final Object name, final long value) {
		setParameterValue(name.toString(), Long.toString(value));
	}
	
	public void clearParameterValues() {
		_valuesByParameterName.clear();
		for (final List<StringTemplate> subtemplates : _subtemplatesByParameterName.values()) {
			for (final StringTemplate subtemplate : subtemplates) {
				subtemplate.clearParameterValues();
			}
		}
	}
	
	/**
	 * Several sub-templates may share one name; they keep insertion order and the first satisfied
	 * one wins at substitution.
	 */
	public void addSubtemplate(final String parameterName, final StringTemplate subtemplate) {
		if (parameterName == null || parameterName.length() == 0) throw new IllegalArgumentException("Invalid parameter name.");
		if (subtemplate == null) throw new NullPointerException();
		if (_valuesByParameterName.get(parameterName) != null) throw new IllegalArgumentException("Parameter \"" + parameterName + "\" has already been assigned a value.");
		List<StringTemplate> subtemplates = _subtemplatesByParameterName.get(parameterName);
		if (subtemplates == null) {
			subtemplates = new ArrayList<StringTemplate>();
			_subtemplatesByParameterName.put(parameterName, subtemplates);
		}
		subtemplates.add(subtemplate);
	}
	
	public String getUnprocessedText() {
		return _templateText;
	}
	
	public String getProcessedText() throws ParseException {
		return process(true);
	}
	
	/**
	 * Walks the text as a three-state machine: '$' then '{' opens a name, '}' closes it, and '$$'
	 * gives a literal '$'. Any other character after '$', a '$' or '{' inside a name, '}' right
	 * after '$', or an empty name throws ParseException with its position. A plain '{' or '}' is
	 * copied as text. Example: a${x}b$$ with x=1 yields a1b$.
	 */
	private String process(final boolean performsubstitution) throws ParseException {
		
		final StringBuilder processedBuffer = new StringBuilder();
		final StringBuilder parameterNameBuffer = new StringBuilder();
		ParseContext parseContext = ParseContext.PLAIN_TEXT;
		
		char c;
		final int n = _templateText.length();
		for (int i = 0; i < n; ++i) {
			switch (c = _templateText.charAt(i)) {
			case ESCAPE_CHARACTER:
				if (parseContext == ParseContext.ESCAPED) {
					processedBuffer.append(c);
					parseContext = ParseContext.PLAIN_TEXT;
				}
				else if (parseContext == ParseContext.PARAMETER_NAME) {
					badCharacter(c, i);
				}
				else {
					parseContext = ParseContext.ESCAPED;
				}
				break;
			case OPEN_BRACKET_CHARACTER:
				if (parseContext == ParseContext.ESCAPED) {
					parseContext = ParseContext.PARAMETER_NAME;
				}
				else if (parseContext == ParseContext.PARAMETER_NAME) {
					badCharacter(c, i);
				}
				else {
					processedBuffer.append(c);
				}
				break;
			case CLOSE_BRACKET_CHARACTER:
				if (parseContext == ParseContext.ESCAPED) {
					badCharacter(c, i);
				}
				else if (parseContext == ParseContext.PARAMETER_NAME) {
					if (parameterNameBuffer.length() == 0) throw new ParseException("Parameter name expected at position " + i + ".", i);
					final String parameterName = parameterNameBuffer.toString();
					// Recorded on every parse, the substituting one included.
					_localParameters.add(parameterName);
					if (performsubstitution) {
						processedBuffer.append(getParameterSubstitution(parameterName));
					}
					parameterNameBuffer.setLength(0);
					parseContext = ParseContext.PLAIN_TEXT;
				}
				else {
					processedBuffer.append(c);
				}
				break;
			default:
				if (parseContext == ParseContext.ESCAPED) {
					badCharacter(c, i);
				}
				else if (parseContext == ParseContext.PARAMETER_NAME) {
					parameterNameBuffer.append(c);
				}
				else {
					processedBuffer.append(c);
				}
			}
		}
		
		return processedBuffer.toString();
	}
	
	private void badCharacter(char c, int offset) throws ParseException {
		throw new ParseException("Invalid character at position " + offset + ": '" + c + "'", offset);
	}
	
	/**
	 * Lookup order: a non-null value, then the processed text of the first satisfied sub-template,
	 * else an empty string, so an unresolved name vanishes from the output instead of failing.
	 */
	private String getParameterSubstitution(final String parameterName) throws ParseException {
		String parameterValue = _valuesByParameterName.get(parameterName);
		if (parameterValue == null) {
			final List<StringTemplate> subtemplates = _subtemplatesByParameterName.get(parameterName);
			if (subtemplates != null) {
				for (final StringTemplate subtemplate : subtemplates) {
					if (subtemplate.isSatisfied()) {
						parameterValue = subtemplate.getProcessedText();
						break;
					}
				}
			}
		}
		return parameterValue == null ? "" : parameterValue;
	}
	
	private enum ParseContext {
		PLAIN_TEXT,
		ESCAPED,
		PARAMETER_NAME;
	}

	private static final char ESCAPE_CHARACTER = '$';
	private static final char OPEN_BRACKET_CHARACTER = '{';
	private static final char CLOSE_BRACKET_CHARACTER = '}';

}
