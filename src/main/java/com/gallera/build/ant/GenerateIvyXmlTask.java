/*
 * Walks a three-level directory tree under the repo root (organisation, then revision, then module
 * directories) and writes an Ivy descriptor into each module directory that lacks one. Each file
 * in such a module is first renamed to a normalised form: source and doc variants become
 * "-sources" or "-javadoc", those archives switch from .jar to .zip, and every .jar or .zip gets a
 * "-<revision>" suffix. The normalised names, minus that suffix, fill jar, source and javadoc
 * lists that become the descriptor's publication entries. Ant sets the root through setRepo before
 * calling execute.
 */
package com.gallera.build.ant;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class GenerateIvyXmlTask extends Task {
   /**
    * Root directory path, filled by Ant from the task's "repo" attribute through setRepo.
    */
   protected String repo;

   @Override
   public void execute() throws BuildException {
      final File root = new File(repo);
      // A missing or non-directory root only logs and returns, so the build goes on.
      if (!root.exists() || !root.isDirectory()) {
         log(repo + " is not a directory!");
         return;
      }
      final File[] orgs = root.listFiles();
      // listFiles returns null on an I/O error, and that level is then skipped silently.
      if(orgs==null) return;
      for (final File org : orgs) {
         if (!org.isDirectory()) continue;
         try {
            doOrganization(root, org);
         } catch (IOException e) {
            // The first I/O failure aborts the whole task, and renames already done in earlier
            // modules stay on disk.
            throw new BuildException("Error while creating ivy.xml", e);
         }
      }
   }

   private void doOrganization(final File root, final File org) throws IOException {
      final File[] files = org.listFiles();
      if(files==null) return;
      for (final File revision : files) {
         if (!revision.isDirectory()) continue;
         doRevision(root, org, revision);
      }
   }

   private void doRevision(final File root, final File org, final File revision) throws IOException {
      final File[] files = revision.listFiles();
      if(files==null) return;
      for (final File module : files) {
         if (!module.isDirectory()) continue;
         doModule(root, org, revision, module);
      }
   }

   private void doModule(final File root, final File org, final File revision, final File module) throws IOException {
      final File[] files = module.listFiles();
      if(files==null) return;
      for(final File file : files){
         // A module that already has an ivy.xml is left untouched, with no renaming either.
         if (file.exists() && file.getName().equals("ivy.xml")) return;
      }
      final List<String> jars = new ArrayList<>();
      final List<String> sources = new ArrayList<>();
      final List<String> javadocs = new ArrayList<>();
      for(File file : files){
         if (file.exists()) {
            final String newName = provideAlternativeName(root, org, module, revision, file);
            if(!newName.equals(file.getName())){
               final File dest = new File(module, newName);
               log("Renaming: " + file.getPath() + " -> " + dest.getName());
               Files.move(file.toPath(), dest.toPath());
               file = dest;
            }
            // artifact names drop the "-<revision>" suffix before the extension
            String fname = file.getName();
            if(fname.endsWith(".zip")){
               // Strips ".zip" plus "-" and the revision, e.g. "a-sources-1.2.zip" with revision
               // "1.2": 17 - 4 - 3 - 1 = 9 chars, giving "a-sources" + ".zip".
               fname = fname.substring(0, fname.length() - ".zip".length() - revision.getName().length() - 1) + ".zip";
               // A .zip that is neither a sources nor a javadoc archive is dropped from the
               // descriptor.
               if (fname.contains("-sources.")) {
                  sources.add(fname);
               } else if (fname.contains("-javadoc.")) {
                  javadocs.add(fname);
               }
            } else if (fname.endsWith(".jar")) {
               // Only plain jars reach this branch, since sources and javadoc jars were renamed to
               // .zip.
               fname = fname.substring(0, fname.length() - ".jar".length() - revision.getName().length() - 1) + ".jar";
               jars.add(fname);
            }
         }
      }

      File ivy = new File(module, "ivy.xml");
      System.out.println("Creating file: " + ivy.getPath());
      // The writer's ISO-8859-1 charset matches the encoding declared in the header line below.
      final BufferedWriter bw= new BufferedWriter(new OutputStreamWriter(new FileOutputStream(ivy), StandardCharsets.ISO_8859_1));
      bw.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
      bw.write("<ivy-module version=\"1.0\">\n");
      bw.write("\n    <info organisation=\"" + org.getName() + "\" module=\"" + module.getName() +
            "\" status=\"release\" revision=\"" + revision.getName()+"\">\n");
      bw.write("    </info>\n");

      bw.write("\n    <configurations>\n");
      bw.write("        <conf name=\"default\" />\n");
      bw.write("        <conf name=\"provided\" />\n");
      bw.write("        <conf name=\"test\" />\n");
      bw.write("    </configurations>\n");

      // The publications block is written only when at least one artifact was found.
      if (!(jars.isEmpty() && javadocs.isEmpty() && sources.isEmpty())) {
         bw.write("\n    <publications>\n");
         if (!jars.isEmpty()) {
            bw.write("\n");
         }
         for (final String jar : jars) {
            // Dropping the last four characters removes the ".jar" or ".zip" extension.
            bw.write("        <artifact name=\"" + jar.substring(0, jar.length() - 4)
                  + "\" type=\"jar\"/>\n");
         }
         if (!sources.isEmpty()) {
            bw.write("\n");
         }
         for (final String source : sources) {
            bw.write("        <artifact name=\"" + source.substring(0, source.length() - 4)
                  + "\" type=\"src\" ext=\"zip\" />\n");
         }
         if (!javadocs.isEmpty()) {
            bw.write("\n");
         }
         for (final String javadoc : javadocs) {
            bw.write("        <artifact name=\"" + javadoc.substring(0, javadoc.length() - 4)
                  + "\" type=\"doc\" ext=\"zip\" />\n");
         }
         bw.write("\n    </publications>\n");
      }
      bw.write("</ivy-module>\n");
      bw.close();
   }

   private static String provideAlternativeName(final File root, final File org, final File module, final File revision, final File file){
      String name = file.getName();
      final String rev = "-" + revision.getName();
      // The check keeps an already plural "-sources." from being rewritten.
      if (name.contains("-source.") && !name.contains("-sources.")) {
         name = name.replace("-source.", "-sources.");
      }
      // Example with revision "2.0": "lib-src.jar" becomes "lib-sources.jar", then
      // "lib-sources.zip" at the extension step, then "lib-sources-2.0.zip" at the suffix step.
      if (name.contains("-src.") && !name.contains("-source.")) {
         name = name.replace("-src.", "-sources.");
      }
      if (name.contains("-doc.") && !name.contains("-javadoc.")) {
         name = name.replace("-doc.", "-javadoc.");
      }
      // Source and javadoc archives are treated as zips, whatever extension they arrived with.
      if ((name.contains("-sources.") || name.contains("-javadoc.")) &&
            name.endsWith(".jar")) {
         name = name.substring(0, name.length() - 4) + ".zip";
      }
      // A name that already ends with "-<revision>.jar" is kept, so running the task again adds no
      // second suffix.
      if (name.endsWith(".jar") && !name.endsWith(rev + ".jar")) {
         name = name.substring(0, name.length() - 4) + rev +".jar";
      }
      if (name.endsWith(".zip") && !name.endsWith(rev + ".zip")) {
         name = name.substring(0, name.length() - 4) + rev +".zip";
      }
      return name;
   }

   /**
    * Called by Ant before execute, which builds the root File from this value.
    */
   public void setRepo(String repo) {
      this.repo = repo;
   }
}
