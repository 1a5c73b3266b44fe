/*
 * Checks StringTemplate. Each ${name} placeholder is replaced by its value, and a dollar that does
 * not open a valid placeholder is a ParseException.
 */
package com.dramero.patchwork.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

public class StringTemplateTest {

	@Test
	public void placeholdersTakeTheirValuesAndUnsetOnesAreEmpty() throws Exception {
		final StringTemplate template = new StringTemplate("T", "f(${A}, ${B}, ${C}, ${D}) {${A}}");
		template.setParameterValue("A", "1");
		template.setParameterValueQuoted("B", "b");
		template.setParameterValueQuoted("C", null);
		// A quoted null becomes a bare null, the unset D becomes empty, and A is filled in both
		// places.
		assertEquals("f(1, \"b\", null, ) {1}", template.getProcessedText());

		template.setParameterValueNullable("D", null);
		// setParameterValueNullable writes null for a null value, while setParameterValue writes
		// nothing.
		template.setParameterValue("A", (String) null);
		assertEquals("f(, \"b\", null, null) {}", template.getProcessedText());
	}

	@Test
	public void aDollarMustOpenAPlaceholderOrEscapeADollar() {
		// The three cases are a lone dollar, an empty name, and a dollar inside a name; each must
		// throw, either when built or when processed.
		for (final String text : new String[] { "a $b", "${}", "${a$}" }) {
			try {
				new StringTemplate("T", text).getProcessedText();
				fail(text);
			}
			catch (final ParseException e) {
				// expected
			}
		}
	}
}
