/*
 * Generates a Qt Creator generic-project file set for one build: a .creator file, a .files list of
 * headers, sources and scripts, an .includes list of include directories, a .config file of macro
 * defines, and optionally a .creator.shared XML with Debug and Release configurations that run
 * gradle. The constructor registers the output paths and reads the user's Qt Creator profiles.xml
 * to find a project config id. Only when an id is found is .creator.shared registered and later
 * written. generate then writes each file in turn from the BuildMeta it receives.
 */
package sybelix.gradle.cpp.idegenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.gradle.api.Project;
import org.gradle.internal.os.OperatingSystem;
import org.gradle.nativeplatform.TargetMachine;
import org.gradle.nativeplatform.toolchain.NativeToolChain;

class TaskQtCreator extends AbstractGenerateTask
{
   public static final String Name = "QtCreator";

   /**
    * Each suffix is appended to getProjectName() inside outputDirectory; for a project named app
    * this yields app.creator, app.creator.shared, app.creator.user, app.files, app.includes and
    * app.config.
    */
   private static final String SuffixCreator       = ".creator";
   private static final String SuffixCreatorShared = SuffixCreator + ".shared";
   private static final String SuffixCreatorUser   = SuffixCreator + ".user";
   private static final String SuffixFiles         = ".files";
   private static final String SuffixIncludes      = ".includes";
   private static final String SuffixConfig        = ".config";

   /**
    * Combined by getAppsConfigDir and obtainProjectConfigId into the profiles path; on Windows
    * this gives ~/AppData/Roaming/QtProject/qtcreator/profiles.xml.
    */
   private static final String UserHomeProperty    = "user.home";
   private static final String LinuxAppsConfigDir  = ".config";
   private static final String WindowsAppsConfigDir= "AppData/Roaming";
   private static final String QtCreatorConfig     = "QtProject/qtcreator/profiles.xml";
   /**
    * Plain substring, not a regex: extractProjectConfigId only starts testing lines for an id
    * after the first line that contains it.
    */
   private static final String DefaultProfilePattern = "Profile.Default";

   /**
    * Matches a whole line holding only a QString value wrapped in braces, ignoring case and
    * surrounding whitespace, and captures the text inside; for the line <value type="QString">{
    * ab-12 }</value> group 1 is ab-12. Only word characters and hyphens are accepted, so the id
    * holds no $ or backslash for replaceAll to treat specially in generateCreatorShared.
    */
   private static final Pattern QtProjectIdRegexp = Pattern.compile(
      "^\\s*\\Q<value type=\"QString\">{\\E\\s*([\\w-]+)\\s*\\Q}</value>\\E\\s*$",
      Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

   /**
    * Sole content of the .creator file.
    */
   private static final String CreatorProjectType = "[General]";

   /**
    * Written to .config only when the build has no macros, so that file is never left empty.
    */
   private static final String DefineExample1     = "// Add predefined macros for your project here. For example:";
   private static final String DefineExample2     = "// #define THE_ANSWER 42";
   /**
    * Format strings for a macro with and without a value; %n emits the platform line separator.
    */
   private static final String DefineValue        = "#define %s %s%n";
   private static final String Define             = "#define %s%n";

   /**
    * Marker inside TemplateCreatorShared that is replaced by the project config id; it holds no
    * regex metacharacters, so replaceAll matches it literally.
    */
   private static final String ProjectConfigIdTemplate = 
      "## project config id ##";

   /**
    * Settings for one target with two build configurations, Debug at index 0 (the active one) and
    * Release at index 1; each runs gradle assemble or gradle assembleRelease as its build step and
    * gradle clean as its clean step, in %{buildDir}, which is written verbatim. Only the line
    * carrying ProjectConfigIdTemplate changes on output.
    */
   private static final String[] TemplateCreatorShared =
   {
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
      "<!DOCTYPE QtCreatorProject>",
      "<qtcreator>",
      " <data>",
      "  <variable>ProjectExplorer.Project.Target.0</variable>",
      "  <valuemap type=\"QVariantMap\">",
      "   <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">{" + ProjectConfigIdTemplate + "}</value>",
      "   <value type=\"int\" key=\"ProjectExplorer.Target.ActiveBuildConfiguration\">0</value>",
      "   <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.Target.BuildConfiguration.0\">",
      "    <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.BuildConfiguration.BuildStepList.0\">",
      "     <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.BuildStepList.Step.0\">",
      "      <value type=\"bool\" key=\"ProjectExplorer.BuildStep.Enabled\">true</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.Arguments\">assemble</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.Command\">gradle</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.WorkingDirectory\">%{buildDir}</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Custom</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\"></value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">ProjectExplorer.ProcessStep</value>",
      "     </valuemap>",
      "     <value type=\"int\" key=\"ProjectExplorer.BuildStepList.StepsCount\">1</value>",
      "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Build</value>",
      "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\"></value>",
      "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">ProjectExplorer.BuildSteps.Build</value>",
      "    </valuemap>",
      "    <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.BuildConfiguration.BuildStepList.1\">",
      "     <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.BuildStepList.Step.0\">",
      "      <value type=\"bool\" key=\"ProjectExplorer.BuildStep.Enabled\">true</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.Arguments\">clean</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.Command\">gradle</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.WorkingDirectory\">%{buildDir}</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Custom</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\"></value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">ProjectExplorer.ProcessStep</value>",
      "     </valuemap>",
      "     <value type=\"int\" key=\"ProjectExplorer.BuildStepList.StepsCount\">1</value>",
      "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Clean</value>",
      "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\"></value>",
      "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">ProjectExplorer.BuildSteps.Clean</value>",
      "    </valuemap>",
      "    <value type=\"int\" key=\"ProjectExplorer.BuildConfiguration.BuildStepListCount\">2</value>",
      "    <value type=\"bool\" key=\"ProjectExplorer.BuildConfiguration.ClearSystemEnvironment\">false</value>",
      "    <valuelist type=\"QVariantList\" key=\"ProjectExplorer.BuildConfiguration.UserEnvironmentChanges\"/>",
      "    <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Debug</value>",
      "    <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\">Debug</value>",
      "    <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">GenericProjectManager.GenericBuildConfiguration</value>",
      "   </valuemap>",
      "   <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.Target.BuildConfiguration.1\">",
      "    <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.BuildConfiguration.BuildStepList.0\">",
      "     <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.BuildStepList.Step.0\">",
      "      <value type=\"bool\" key=\"ProjectExplorer.BuildStep.Enabled\">true</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.Arguments\">assembleRelease</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.Command\">gradle</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.WorkingDirectory\">%{buildDir}</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Custom</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\"></value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">ProjectExplorer.ProcessStep</value>",
      "     </valuemap>",
      "     <value type=\"int\" key=\"ProjectExplorer.BuildStepList.StepsCount\">1</value>",
      "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Build</value>",
      "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\"></value>",
      "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">ProjectExplorer.BuildSteps.Build</value>",
      "    </valuemap>",
      "    <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.BuildConfiguration.BuildStepList.1\">",
      "     <valuemap type=\"QVariantMap\" key=\"ProjectExplorer.BuildStepList.Step.0\">",
      "      <value type=\"bool\" key=\"ProjectExplorer.BuildStep.Enabled\">true</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.Arguments\">clean</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.Command\">gradle</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProcessStep.WorkingDirectory\">%{buildDir}</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Custom</value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\"></value>",
      "      <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">ProjectExplorer.ProcessStep</value>",
      "     </valuemap>",
      "     <value type=\"int\" key=\"ProjectExplorer.BuildStepList.StepsCount\">1</value>",
      "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Clean</value>",
      "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\"></value>",
      "     <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">ProjectExplorer.BuildSteps.Clean</value>",
      "    </valuemap>",
      "    <value type=\"int\" key=\"ProjectExplorer.BuildConfiguration.BuildStepListCount\">2</value>",
      "    <value type=\"bool\" key=\"ProjectExplorer.BuildConfiguration.ClearSystemEnvironment\">false</value>",
      "    <valuelist type=\"QVariantList\" key=\"ProjectExplorer.BuildConfiguration.UserEnvironmentChanges\"/>",
      "    <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DefaultDisplayName\">Release</value>",
      "    <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.DisplayName\">Release</value>",
      "    <value type=\"QString\" key=\"ProjectExplorer.ProjectConfiguration.Id\">GenericProjectManager.GenericBuildConfiguration</value>",
      "   </valuemap>",
      "   <value type=\"int\" key=\"ProjectExplorer.Target.BuildConfigurationCount\">2</value>",
      "  </valuemap>",
      " </data>",
      " <data>",
      "  <variable>ProjectExplorer.Project.TargetCount</variable>",
      "  <value type=\"int\">1</value>",
      " </data>",
      " <data>",
      "  <variable>ProjectExplorer.Project.Updater.FileVersion</variable>",
      "  <value type=\"int\">18</value>",
      " </data>",
      " <data>",
      "  <variable>Version</variable>",
      "  <value type=\"int\">18</value>",
      " </data>",
      "</qtcreator>",
   };

   private final File fileCreator;
   private final File fileFiles;
   private final File fileIncludes;
   private final File fileConfig;
   /**
    * Null when no project config id was found; generate relies on that null to skip the shared
    * file.
    */
   private final File fileCreatorShared;

   /**
    * Read once by the constructor; generateCreatorShared writes this instance's own value.
    */
   private final String projectConfigId;

   @Inject
   public TaskQtCreator(Project project, TargetMachine targetMachine, NativeToolChain toolChain, boolean isPublish)
   {
      super(project, targetMachine, toolChain, isPublish);

      // Paths are built after the super call, so outputDirectory and getProjectName() must be
      // usable once the superclass constructor returns.
      getOutputFiles().add(fileCreator    = new File(outputDirectory, getProjectName() + SuffixCreator));
      getOutputFiles().add(fileFiles      = new File(outputDirectory, getProjectName() + SuffixFiles));
      getOutputFiles().add(fileIncludes   = new File(outputDirectory, getProjectName() + SuffixIncludes));
      getOutputFiles().add(fileConfig     = new File(outputDirectory, getProjectName() + SuffixConfig));
      // The .user file is registered in the extra outputs list, not the output list, and generate
      // does not write it.
      getExtraOutputFiles().add(new File(outputDirectory, getProjectName() + SuffixCreatorUser));

      // Because this runs in the constructor, profiles.xml is read when the task is constructed,
      // not when it executes; the final field keeps that value for the task's lifetime.
      projectConfigId = obtainProjectConfigId();
      if (projectConfigId != null)
         getOutputFiles().add(fileCreatorShared =  new File(outputDirectory, getProjectName() + SuffixCreatorShared));
      else
         fileCreatorShared = null;
   }

   /**
    * Writes the four always-registered files in a fixed order, then the shared file when an id
    * exists; an IOException from any step stops the remaining files from being written.
    */
   @Override
   protected void generate(BuildMeta meta) throws IOException
   {
      generateCreator(fileCreator);
      generateFiles(meta, fileFiles);
      generateIncludes(meta, fileIncludes);
      generateConfig(meta, fileConfig);
      if (fileCreatorShared != null)
         generateCreatorShared(fileCreatorShared);
   }

   /**
    * Returns null when profiles.xml does not exist; otherwise extractProjectConfigId decides, and
    * it may also return null.
    */
   private String obtainProjectConfigId()
   {
      final File qtCreatorConfig = new File(getAppsConfigDir(), QtCreatorConfig);

      return qtCreatorConfig.exists() ? extractProjectConfigId(qtCreatorConfig) : null;
   }

   /**
    * Works in two phases: skip lines until one contains the default-profile marker, then return
    * group 1 of the first later line that QtProjectIdRegexp matches. The marker line itself is
    * never tested. For lines "...Profile.Default...", "<value type="QString">{ab-12}</value>" the
    * result is ab-12. Null results when the marker never appears, no later line matches, or
    * reading fails.
    */
   private String extractProjectConfigId(File file)
   {
      // FileReader decodes with the platform default charset; try-with-resources closes the reader
      // on every path, including the early return.
      try (final BufferedReader reader = new BufferedReader(new FileReader(file)))
      {
         boolean foundDefaultProfile = false;
         String line;

         while ((line = reader.readLine()) != null)
         {
            if (!foundDefaultProfile)
            {
               // Once true the flag stays true, since this branch is no longer entered.
               foundDefaultProfile = line.contains(DefaultProfilePattern);
               continue;
            }

            final Matcher matcher = QtProjectIdRegexp.matcher(line);

            if (matcher.matches())
                return matcher.group(1);
         }
      }
      catch (IOException e)
      {
         // unreadable profiles file: treated as having no project config id
      }

      return null;
   }

   /**
    * Chooses the folder by the OS of the host running the build, where the IDE keeps its
    * profiles. For example, on a non-Windows host the profile path becomes
    * ~/.config/QtProject/qtcreator/profiles.xml.
    */
   private File getAppsConfigDir()
   {
      return new File(System.getProperty(UserHomeProperty),
         OperatingSystem.current().isWindows() ? WindowsAppsConfigDir : LinuxAppsConfigDir);
   }

   private void generateCreator(File file) throws IOException
   {
      generateFile(file, writer ->
      {
         writer.println(CreatorProjectType);
      });
   }

   /**
    * One path per line, headers first, then sources, then scripts; a path present in two lists is
    * written twice.
    */
   private void generateFiles(BuildMeta meta, File file) throws IOException
   {
      generateFile(file, writer ->
      {
         meta.getHeaders().forEach(writer::println);
         meta.getSources().forEach(writer::println);
         meta.getScripts().forEach(writer::println);
      });
   }

   /**
    * One include directory per line, in the order BuildMeta supplies them.
    */
   private void generateIncludes(BuildMeta meta, File file) throws IOException
   {
      generateFile(file, writer ->
      {
         meta.getIncludeDirs().forEach(writer::println);
      });
   }

   /**
    * For macros {NDEBUG=null, VERSION=2} the file gets "#define NDEBUG" and "#define VERSION 2",
    * in the map's iteration order; a null value selects the bare form. With no macros, the two
    * example comment lines are written instead.
    */
   private void generateConfig(BuildMeta meta, File file) throws IOException
   {
      generateFile(file, writer ->
      {
         if (meta.getMacros().isEmpty())
         {
            writer.println(DefineExample1);
            writer.println(DefineExample2);
         }
         else
            meta.getMacros().forEach((key, value) ->
            {
               if (value != null)
                  writer.format(DefineValue, key, value);
               else
                  writer.format(Define, key);
            });
      });
   }

   /**
    * Writes the template line by line with projectConfigId substituted for the marker; generate
    * calls it only when that id is non-null.
    */
   private void generateCreatorShared(File file) throws IOException
   {
      generateFile(file, writer ->
      {
         for (String line : TemplateCreatorShared)
            writer.println(line.replaceAll(ProjectConfigIdTemplate, projectConfigId));
      });
   }
}
