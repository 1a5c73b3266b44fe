/*
 * Publishes the first card of a project from PatchworkProjectPublishTest.newProject through
 * AS3Publisher and reads the written ActionScript files back as UTF-8 text. The template file and
 * the image output folder reach the publisher as system properties under
 * PatchworkProjectPublishTest.PREFIX. tearDown removes these, with three others, after each test
 * so they do not carry into later tests in the same JVM.
 */
package com.dramero.patchwork.app.scenecomposer.as3;

import static org.junit.Assert.assertTrue;

import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProjectPublishTest;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LayeredImageGraphic;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AS3PublisherTest {

	private static final String PREFIX = PatchworkProjectPublishTest.PREFIX;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@After
	public void tearDown() {
		for (final String name : new String[] { "artDir", "projectDir", "publish", "as3TemplateFile", "as3ImageOutputDir" }) {
			System.clearProperty(PREFIX + name);
		}
	}

	/**
	 * Export AS3 with the shipped template library: the card class, the game config listing it,
	 * and each graphic's image in the AS3 image dir.
	 */
	@Test
	public void exportWritesTheSelectedCardsAndTheirImages() throws Exception {
		final PatchworkProject project = PatchworkProjectPublishTest.newProject(temp.newFolder("art"));
		final File imageDir = temp.newFolder("images");
		final File outputDir = temp.newFolder("as3");
		// The relative path resolves against the working directory, so the test must run from the
		// folder that holds "as3 templates".
		System.setProperty(PREFIX + "as3TemplateFile", new File("as3 templates/as3templates.xml").getAbsolutePath());
		System.setProperty(PREFIX + "as3ImageOutputDir", imageDir.getPath());
		final Card card = project.getCards().get(0);
		// Each graphic's image is expected under its GUID plus ".png", both named in the card
		// class and written to the image folder.
		final String image = project.getDescendantsByType(LayeredImageGraphic.class).iterator().next().getGUID() + ".png";

		new AS3Publisher().publishProject(project, Collections.singleton(card), outputDir);

		final String cardClass = read(new File(outputDir, "c1.as"));
		assertTrue(cardClass, cardClass.contains("class c1 extends Card"));
		assertTrue(cardClass, cardClass.contains("\"s1.a\""));
		assertTrue(cardClass, cardClass.contains("\"" + image + "\""));
		assertTrue(read(new File(outputDir, "MyGameConfig.as")).contains("addCard(new c1());"));
		assertTrue(new File(imageDir, image).isFile());
	}

	private static String read(final File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
