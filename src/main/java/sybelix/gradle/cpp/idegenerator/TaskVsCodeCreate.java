/*
 * Gradle task that creates the VS Code settings file through VsCodeSettings.create when that file
 * does not yet exist, declaring the file as its output.
 */
package sybelix.gradle.cpp.idegenerator;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.CacheableTask;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;

@CacheableTask
class TaskVsCodeCreate extends DefaultTask
{
   public static final String Name = "VsCodeCreate";

   private final VsCodeSettings settings;
   private final File settingsFile;

   @Inject
   public TaskVsCodeCreate(VsCodeSettings settings)
   {
      this.settings = settings;
      settingsFile = settings.getSettingsFile();
   }

   @OutputFile
   public File getSettingsFile()
   {
      return settingsFile;
   }

   @TaskAction
   public void create() throws IOException
   {
      // An existing file is left untouched whatever its content, and the two messages appear only
      // when a file is created.
      if (!settingsFile.exists())
      {
         settings.create();

         System.out.println("VS Code settings file has been successfully created.");
         System.out.println("Please, install clangd plugin in VS Code.");
      }
   }
}
