/*
 * Gradle task that brings an existing VS Code settings file up to date through
 * VsCodeSettings.update; when update throws, it renames the unrecognized file to a numbered backup
 * and creates a fresh one. After any run that does not throw, it touches a ready marker beside the
 * settings file, which is its declared output. setCompileCommands is meant to be called before
 * execution; otherwise the flag stays false and update prints a warning.
 */
package sybelix.gradle.cpp.idegenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.OutputFiles;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.UntrackedTask;

@UntrackedTask(because = "It edits its own input, the settings file, so an earlier run's state cannot tell whether it is needed")
class TaskVsCodeUpdate extends DefaultTask
{
   public static final String Name = "VsCode";

   private static final String FileReady = ".ide-generator-ready";
   private static final String SuffixBak = ".bak";
   private static final int MaxBackupAttempts = 10;

   private final VsCodeSettings settings;
   private final File settingsFile;
   private final File readyFile;

   @Inject
   public TaskVsCodeUpdate(VsCodeSettings settings)
   {
      this.settings = settings;
      settingsFile = settings.getSettingsFile();
      // The marker sits in the settings file's directory; outputFiles is already initialized here
      // because field initializers run before the constructor body, even though the field is
      // declared at the end.
      readyFile = new File(settingsFile.getParentFile(), FileReady);
      outputFiles.add(readyFile);
   }

   @InputFile
   @PathSensitive(PathSensitivity.ABSOLUTE)
   public File getSettingsFile()
   {
      return settingsFile;
   }

   @OutputFiles
   public Collection<File> getOutputFiles()
   {
      return outputFiles;
   }

   @TaskAction
   public void update() throws IOException
   {
      if (!hasCompileCommands)
         System.out.println("Warning: The task 'compileCommands' not found: Please use 'sybelix.cpp-build-tuner' plugin.");

      try
      {
         // A false result prints nothing, yet the marker is still touched afterwards.
         if (settings.update())
         {
            System.out.println("VS Code settings file has been successfully updated.");
            System.out.println("Please, install clangd plugin in VS Code.");
         }
      }
      catch (Exception e)
      {
         System.out.format(
            "Warning: Existing VS code settings file '%s' was not recognized with reason:%n%s%n", settingsFile, e.getLocalizedMessage());

         // create runs only after a successful rename, so the unrecognized file is never
         // overwritten; if all ten names fail, the thrown IOException carries the original
         // exception as its cause.
         final File backupFile = createBackupFile();

         if (backupFile != null)
            System.out.format("Settings file '%s' has been renamed into '%s'%n", settingsFile, backupFile);
         else
            throw new IOException(String.format("Failed to rename file '%s'", settingsFile), e);

         settings.create();
         System.out.println("VS Code settings file has been successfully created.");
         System.out.println("Please, install clangd plugin in VS Code.");
      }

      // createNewFile returns false when the marker already exists; the result is ignored, so an
      // existing marker does not fail the run.
      readyFile.createNewFile();
   }

   public void setCompileCommands(boolean hasCompileCommands)
   {
      this.hasCompileCommands = hasCompileCommands;
   }

   /**
    * Tries names "<name>.000.bak" through "<name>.009.bak", e.g. "s.json.003.bak". It moves to the
    * next name whenever that name exists or renameTo returns false and gives up with null after 10
    * attempts.
    */
   private File createBackupFile()
   {
      final File parent = settingsFile.getParentFile();
      final String name = settingsFile.getName();

      for (int i = 0; i < MaxBackupAttempts; ++i)
      {
         final File file = new File(parent, String.format("%s.%03d%s", name, i, SuffixBak));

         if (!file.exists() && settingsFile.renameTo(file))
            return file;
      }

      return null;
   }

   private final Collection<File> outputFiles = new ArrayList<>();
   /**
    * Defaults to false, which triggers the warning in update unless setCompileCommands(true) was
    * called.
    */
   private boolean hasCompileCommands;
}
