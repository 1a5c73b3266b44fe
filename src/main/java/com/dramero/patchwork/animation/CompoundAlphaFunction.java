/*
 * Renders a list of alpha functions as one AS3 string, by filling the SUB_FUNCTIONS parameter of
 * the template for this object's runtime class with each sub-function's own AS3 output, joined by
 * commas in list order.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.util.StringTemplate;

import java.text.ParseException;
import java.util.List;

/**
 * An alpha function that is a composite of multiple <code>AlphaFunction</code>
 * objects.
 */
public class CompoundAlphaFunction extends AlphaFunction
{
	private final List<AlphaFunction> subFunctions;

	public CompoundAlphaFunction(List<AlphaFunction> subFunctions)
	{
		this.subFunctions = subFunctions;
	}

	@Override
	public String toAS3String(TemplateLibrary templates) throws ParseException
	{
		StringTemplate template = templates.getTemplate(this.getClass());
		assert template != null : "Missing template: " + this.getClass();

		StringBuilder subFuncList = new StringBuilder();
		for (AlphaFunction func : subFunctions)
		{
			// A comma is added only once something has been written, so an empty list gives an
			// empty SUB_FUNCTIONS value.
			if (subFuncList.length() > 0)
				subFuncList.append(",");
			subFuncList.append(func.toAS3String(templates));
		}

		template.setParameterValue("SUB_FUNCTIONS", subFuncList.toString());

		return template.getProcessedText();
	}
}
