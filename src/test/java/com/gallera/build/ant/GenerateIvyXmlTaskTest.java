/*
 * Tests run the Ivy XML generation task end to end by loading example/build.xml into a fresh Ant
 * Project and running its default target. The "repo" user property points at a temporary folder
 * laid out as organisation/revision/module directories. Helpers create module directories holding
 * empty files, read results as ISO-8859-1 and compare directory listings as sorted sets. Each test
 * builds its layout before calling runExample, and log gathers build messages for later checks.
 */
package com.gallera.build.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the task the way Ant does, through example/build.xml. */
public class GenerateIvyXmlTaskTest {
   @Rule
   public final TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Filled by the listener in runExample; JUnit makes a new test instance per test method, so
    * each test sees only its own messages.
    */
   private final StringBuilder log = new StringBuilder();

   private void runExample(final File repo) {
      final Project project = new Project();
      project.init();
      // Overriding messageLogged skips DefaultLogger's priority filtering, so messages of every
      // level end up in log.
      project.addBuildListener(new DefaultLogger() {
         @Override
         public void messageLogged(final BuildEvent event) {
            log.append(event.getMessage()).append('\n');
         }
      });
      // A user property takes precedence over any property of the same name that the build file
      // sets.
      project.setUserProperty("repo", repo.getPath());
      // The relative path resolves against the working directory, so the tests must run from the
      // project root.
      ProjectHelper.configureProject(project, new File("example/build.xml"));
      project.executeTarget(project.getDefaultTarget());
   }

   private File module(final String path, final String... files) throws IOException {
      final File dir = new File(tmp.getRoot(), path);
      // mkdirs returns false if the directory already exists, so each test may create a given
      // module path only once.
      assertTrue(dir.mkdirs());
      for (final String file : files) {
         assertTrue(new File(dir, file).createNewFile());
      }
      return dir;
   }

   private static String read(final File file) throws IOException {
      // ISO-8859-1 maps each byte to one char, matching the encoding declared in the generated XML
      // header.
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
   }

   private static void assertNames(final File dir, final String... expected) {
      // Sets make the check independent of the order dir.list returns.
      assertEquals(new TreeSet<>(Arrays.asList(expected)), new TreeSet<>(Arrays.asList(dir.list())));
   }

   @Test
   public void renamesArtifactsAndWritesIvyXmlPerModule() throws IOException {
      // widget.jar lacks the revision and should become widget-1.0.jar, while gadget-2.1.jar
      // already carries 2.1 and should keep its name.
      final File widget = module("acme/1.0/widget", "widget.jar");
      final File gadget = module("other/2.1/gadget", "gadget-2.1.jar");
      runExample(tmp.getRoot());

      assertNames(widget, "ivy.xml", "widget-1.0.jar");
      assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
            + "<ivy-module version=\"1.0\">\n\n"
            + "    <info organisation=\"acme\" module=\"widget\" status=\"release\" revision=\"1.0\">\n"
            + "    </info>\n\n"
            + "    <configurations>\n"
            + "        <conf name=\"default\" />\n"
            + "        <conf name=\"provided\" />\n"
            + "        <conf name=\"test\" />\n"
            + "    </configurations>\n\n"
            + "    <publications>\n\n"
            + "        <artifact name=\"widget\" type=\"jar\"/>\n\n"
            + "    </publications>\n"
            + "</ivy-module>\n", read(new File(widget, "ivy.xml")));

      assertNames(gadget, "gadget-2.1.jar", "ivy.xml");
      final String ivy = read(new File(gadget, "ivy.xml"));
      assertTrue(ivy, ivy.contains("organisation=\"other\" module=\"gadget\" status=\"release\" revision=\"2.1\""));
      assertTrue(ivy, ivy.contains("<artifact name=\"gadget\" type=\"jar\"/>"));
   }

   @Test
   public void leavesModuleWithIvyXmlUntouched() throws IOException {
      final File done = module("acme/1.0/done", "done.jar");
      // A module that already has ivy.xml counts as done: the file keeps "kept" and done.jar is
      // not renamed.
      Files.write(new File(done, "ivy.xml").toPath(), "kept".getBytes(StandardCharsets.ISO_8859_1));
      runExample(tmp.getRoot());

      assertNames(done, "done.jar", "ivy.xml");
      assertEquals("kept", read(new File(done, "ivy.xml")));
   }

   @Test
   public void logsRepoThatIsNotADirectory() {
      // The directory is never created; the build logs the problem and executeTarget still returns
      // normally.
      final File missing = new File(tmp.getRoot(), "missing");
      runExample(missing);

      assertTrue(log.toString(), log.toString().contains(missing.getPath() + " is not a directory!"));
   }

   @Test
   public void writesNoPublicationsWithoutJarOrZip() throws IOException {
      // With no jar or zip present, ivy.xml is still written but has no publications block.
      final File notes = module("acme/1.0/notes", "readme.txt");
      runExample(tmp.getRoot());

      assertNames(notes, "ivy.xml", "readme.txt");
      final String ivy = read(new File(notes, "ivy.xml"));
      assertTrue(ivy, ivy.endsWith("    </configurations>\n</ivy-module>\n"));
      assertFalse(ivy, ivy.contains("publications"));
   }

   @Test
   public void renamesMarkersAndPublishesSourcesAndJavadocAsZips() throws IOException {
      // Expected renames: widget-source.jar to widget-sources-1.0.zip, widget-doc.zip to
      // widget-javadoc-1.0.zip, kit-src.zip to kit-sources-1.0.zip, and gadget-sources-2.1.zip
      // kept because it already ends in the revision.
      final File widget = module("acme/1.0/widget", "widget.jar", "widget-source.jar", "widget-doc.zip", "dist.zip");
      final File kit = module("acme/1.0/kit", "kit-src.zip", "kit-javadoc.jar");
      final File gadget = module("acme/2.1/gadget", "gadget-2.1.jar", "gadget-sources-2.1.zip");
      runExample(tmp.getRoot());

      assertNames(widget, "dist-1.0.zip", "ivy.xml", "widget-1.0.jar", "widget-javadoc-1.0.zip",
            "widget-sources-1.0.zip");
      final String widgetIvy = read(new File(widget, "ivy.xml"));
      assertTrue(widgetIvy, widgetIvy.contains("<artifact name=\"widget\" type=\"jar\"/>\n\n"
            + "        <artifact name=\"widget-sources\" type=\"src\" ext=\"zip\" />\n\n"
            + "        <artifact name=\"widget-javadoc\" type=\"doc\" ext=\"zip\" />\n"));
      // dist.zip gets the revision added (dist-1.0.zip) but no entry in the publications.
      assertFalse(widgetIvy, widgetIvy.contains("dist"));

      assertNames(kit, "ivy.xml", "kit-javadoc-1.0.zip", "kit-sources-1.0.zip");
      final String kitIvy = read(new File(kit, "ivy.xml"));
      assertTrue(kitIvy, kitIvy.contains("<artifact name=\"kit-sources\" type=\"src\" ext=\"zip\" />"));
      assertTrue(kitIvy, kitIvy.contains("<artifact name=\"kit-javadoc\" type=\"doc\" ext=\"zip\" />"));

      assertNames(gadget, "gadget-2.1.jar", "gadget-sources-2.1.zip", "ivy.xml");
      assertTrue(read(new File(gadget, "ivy.xml")).contains("<artifact name=\"gadget-sources\" type=\"src\" ext=\"zip\" />"));
   }
}
