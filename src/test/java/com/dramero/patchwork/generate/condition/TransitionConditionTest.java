/*
 * Decodes card XML snippets through the DECODER fields and checks the ActionScript that
 * toAS3String writes from the template file. Whitespace is collapsed by oneLine before comparing.
 * The second test loads the classes again in a fresh class loader, so that OnGridCondition is the
 * first class of its family to initialize there. Because the classes in that loader differ from
 * the test's own, the test reaches them only by reflection.
 */
package com.dramero.patchwork.generate.condition;

import static org.junit.Assert.assertEquals;

import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Node;

/**
 * Conditional transitions and card links as decoded from card XML and written with the shipped
 * templates.
 */
public class TransitionConditionTest {

	@Test
	public void conditionsNestAndCarryTheirFlags() throws Exception {
		// The template file path is relative to the working directory.
		final TemplateLibrary templates = new TemplateLibrary(new File("as3 templates/as3templates.xml"));

		final ConditionalStateTransition transition = ConditionalStateTransition.DECODER.decode(element(
				"<conditional_trans destination_state_id='end'><compound_condition negate='true'>"
				+ "<link_condition link_id='L1' negate='true'/><on_grid_condition/>"
				+ "<compound_condition satisfy_all='true'><link_condition link_id='L2'/></compound_condition>"
				+ "</compound_condition></conditional_trans>"));
		// A compound condition's arguments are satisfy_all and then negate. The outer one, with
		// negate set, gives (false, true), and the inner one, with satisfy_all set, gives (true,
		// false). A link condition carries only its negate flag, and an on-grid condition without
		// negate gives false.
		assertEquals("new ConditionalStateTransition(\"end\", new CompoundCondition([ new CardLinkCondition(\"L1\", true) ,"
				+ " new OnGridCondition(false) , new CompoundCondition([ new CardLinkCondition(\"L2\", false) ], true, false) ],"
				+ " false, true) )", oneLine(transition.toAS3String(templates)));

		// The direction north is written as GridDirection.NORTH. With no other_card_states the
		// last argument is null, and with 'open' it becomes the array ["open"].
		assertEquals("new CardLinkCriteria(\"up\", GridDirection.NORTH, \"Attic\", null)", oneLine(CardLinkCriteria.DECODER
				.decode(element("<card_link id='up' other_card_id='Attic' direction='north'/>")).toAS3String(templates)));
		assertEquals("new CardLinkCriteria(\"up\", GridDirection.OVER, \"Attic\", [\"open\"])", oneLine(CardLinkCriteria.DECODER
				.decode(element("<card_link id='up' other_card_id='Attic' other_card_states='open' direction='over'/>"))
				.toAS3String(templates)));
	}

	/** A condition class initialized before TransitionCondition still has its decoder in the shared set. */
	@Test
	public void conditionsDecodeAfterAConditionClassWasUsedFirst() throws Exception {
		// A class loader of its own, so that OnGridCondition is the first class of the family to initialize.
		final List<URL> urls = new ArrayList<URL>();
		for (final String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			urls.add(new File(entry).toURI().toURL());
		// With the platform loader as parent, the project's classes are loaded anew by this loader
		// instead of coming from the test's own. The DOM Node type still comes from the platform,
		// so nodes built by element() work in both.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			Class.forName(OnGridCondition.class.getName(), true, loader);
			final Object decoder = Class.forName(ConditionalStateTransition.class.getName(), true, loader)
					.getField("DECODER").get(null);
			// decode has to be called through the loader's own DocumentNodeDecoder class.
			final Object transition = loader.loadClass(DocumentNodeDecoder.class.getName()).getMethod("decode", Node.class)
					.invoke(decoder, element("<conditional_trans destination_state_id='end'><on_grid_condition/></conditional_trans>"));
			final Class<?> library = loader.loadClass(TemplateLibrary.class.getName());
			// toAS3String expects this loader's TemplateLibrary, so that class is looked up and
			// built through the loader as well.
			assertEquals("new ConditionalStateTransition(\"end\", new OnGridCondition(false) )", oneLine((String) transition.getClass()
					.getMethod("toAS3String", library).invoke(transition, library.getConstructor(File.class)
							.newInstance(new File("as3 templates/as3templates.xml")))));
		}
	}

	private static Node element(final String xml) throws Exception {
		return XMLUtils.getXMLDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true)
				.getDocumentElement();
	}

	private static String oneLine(final String as3) {
		// Every run of whitespace becomes one space, so line breaks and indentation in the
		// templates do not affect the comparisons.
		return as3.replaceAll("\\s+", " ").trim();
	}
}
