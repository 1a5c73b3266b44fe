/*
 * Loads template libraries from XML and checks how their StringTemplates render. A small library
 * written to a temporary file covers nesting and escaping, and the shipped as3templates.xml covers
 * completeness. getTemplate takes either a full id or a class plus a suffix, as TemplateLibrary
 * and "PRICE" together find the id "TemplateLibrary.PRICE".
 */
package com.dramero.patchwork.app.scenecomposer.as3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dramero.patchwork.util.StringTemplate;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemplateLibraryTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * A nested template fills the parent's ${itsId} once all its own placeholders are set;
	 * templates sharing an id are tried in order, and $$ is a literal $.
	 */
	@Test
	public void nestedTemplatesFillOptionalPartsAndDollarsEscape() throws Exception {
		final File file = temp.newFile("lib.xml");
		Files.write(file.toPath(), ("<lib><template id=\"TemplateLibrary.PRICE\">cost $$${AMOUNT}${NOTE}"
				+ "<template id=\"NOTE\"> (was $$${OLD})</template><template id=\"NOTE\">!</template></template>"
				+ "<template id=\"Other\">x</template></lib>").getBytes(StandardCharsets.UTF_8));
		// The file holds two top-level templates, PRICE and Other, and PRICE holds two
		// alternatives that share the id NOTE.
		final TemplateLibrary library = new TemplateLibrary(file);

		final StringTemplate price = library.getTemplate(TemplateLibrary.class, "PRICE");
		price.setParameterValue("AMOUNT", "5");
		// With OLD unset, the first NOTE cannot be filled, so the second, "!", is used, and $$
		// followed by ${AMOUNT} gives "$5".
		assertEquals("cost $5!", price.getProcessedText());
		price.setParameterValue("OLD", "7");
		// Once OLD is set, the first NOTE is complete and is chosen over "!".
		assertEquals("cost $5 (was $7)", price.getProcessedText());
		price.clearParameterValues();
		// After clearing, AMOUNT renders as empty and NOTE falls back to "!".
		assertEquals("cost $!", price.getProcessedText());

		// Nested templates are parts of their parent, not library entries.
		assertNull(library.getTemplate("NOTE"));
		assertEquals("x", library.getTemplate("Other").getProcessedText());
	}

	/**
	 * The shipped library holds every template id the generator and the Composer's Export AS3 ask
	 * for.
	 */
	@Test
	public void shippedLibraryHasEveryTemplateTheCodeAsksFor() throws Exception {
		final TemplateLibrary library = new TemplateLibrary(new File("as3 templates/as3templates.xml"));
		for (final String id : new String[] { "GameConfig", "GameConfig.ADD_CARD", "Card", "Card.RESOURCE",
				"SHADOW_IMAGE", "CardState", "CardState.CUSTOM_SHADOW", "SceneLocation", "Hotspot", "CardLinkCriteria",
				"ConditionalStateTransition", "CardLinkCondition", "OnGridCondition", "CompoundCondition",
				"AnimationMask", "AS3Animation.ADD_TO_ARRAY", "AS3Animation.ADD_TO_DICTIONARY",
				"MultiPropertyKeyframes.ADD_TO_DICTIONARY", "StillImage", "CompoundAnimation",
				"CompoundAnimation.ADD_CHILD_KEYFRAMES", "SerialAnimation", "ImportedAnimation", "AnimationInstance",
				"KeyframesInstance", "MultiPropertyKeyframes", "MultiPropertyKeyframes.ADD_KEYFRAMES",
				"AnimationSequencer", "SerialSequencer", "ScriptedSequencer", "ScriptedSequencer.ADD_KEYFRAMES",
				"AdjustableRampFunction", "NumericalAlphaFunction", "CompoundAlphaFunction", "SinFunction" }) {
			assertNotNull(id, library.getTemplate(id));
			// Rendering with no parameters set must not throw for any shipped template.
			library.getTemplate(id).getProcessedText();
		}
	}
}
