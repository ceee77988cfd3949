/*
 * Tests the IDE generator plugin end to end. Each test calls layout to write settings, a build
 * script and two sources into projectDir, then runs one or more tasks through gradle and inspects
 * the written files through lines, json or xml. JUnit creates fresh projectDir and userHome
 * folders for every test method, so no files carry over between tests. The gradle helper fails the
 * test on a non-zero exit and returns the merged output, which some tests search for task status
 * lines or warnings. Expected names and values follow from layout: project demo, header demo.h,
 * source demo.cpp, and macros EXAMPLE=1 and BARE without a value.
 */
package sybelix.gradle.cpp.idegenerator;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Runs the plugin in Gradle itself (through stubs/gradle) on a small C++ library laid out in a
 * temporary folder, with an empty temporary user home unless a test puts a Qt Creator profile there.
 */
class PluginTest {
    /**
     * Passed to Gradle with -p, so the build runs here and every generated file lands here.
     */
    @TempDir
    Path projectDir;
    /**
     * Passed only as the user.home system property; the Gradle cache folder is set separately,
     * with -g, to the real user's .gradle.
     */
    @TempDir
    Path userHome;

    @Test
    void qtCreatorWritesProjectFilesAndSharedProfile() throws Exception {
        // The Profile.Default variable followed by its value line; the test expects that id,
        // {abc-123}, to reach demo.creator.shared.
        write(userHome.resolve(".config/QtProject/qtcreator/profiles.xml"),
            "<variable>Profile.Default</variable>", "  <value type=\"QString\">{abc-123}</value>");
        layout("ide { qtCreator = true }");
        gradle("generateIdeQtCreator");
        assertEquals(List.of("[General]"), lines("demo.creator"));
        // Headers come first, then sources, then the two build scripts.
        assertEquals(List.of("src/main/public/demo.h", "src/main/cpp/demo.cpp", "build.gradle", "settings.gradle"), lines("demo.files"));
        assertTrue(lines("demo.includes").contains("src/main/public"));
        var config = lines("demo.config");
        // The compiler's __cplusplus value appears next to the script's macros, and the valueless
        // BARE becomes a bare define.
        assertTrue(config.containsAll(List.of("#define __cplusplus 201703L", "#define EXAMPLE 1", "#define BARE")), config.toString());
        assertTrue(Files.readString(projectDir.resolve("demo.creator.shared")).contains("{abc-123}"));
    }

    @Test
    void netBeansWritesSortedConfigurationsAndRunsAgainOnlyWhenSourcesChange() throws Exception {
        layout("ide { netBeans = true }");
        gradle("generateIdeNetBeans");
        assertTrue(Files.readString(projectDir.resolve("nbproject/project.xml")).contains("<name>demo</name>"));
        // A second run with nothing changed is reported as UP-TO-DATE.
        assertTrue(gradle("generateIdeNetBeans").contains("> Task :generateIdeNetBeans UP-TO-DATE"));

        write(projectDir.resolve("src/main/cpp/added.cpp"), "int added;");
        // After a source is added, the task line ends right after the task name, which shows it
        // ran again; %n matches the line separator of the output.
        assertTrue(gradle("generateIdeNetBeans").contains(String.format("> Task :generateIdeNetBeans%n")));
        // Lines are trimmed so that the indentation of the XML does not affect the comparisons.
        var config = lines("nbproject/configurations.xml").stream().map(String::trim).toList();
        // Debug and Release carry the same sorted include directories, macros and source items.
        assertEquals(Collections.nCopies(2, List.of("<Elem>BARE= </Elem>", "<Elem>EXAMPLE=1</Elem>", "<Elem>__GNUC__=6</Elem>", "<Elem>__cplusplus=201703L</Elem>")).stream().flatMap(List::stream).toList(),
            config.stream().filter(it -> it.startsWith("<Elem>")).toList());
        // The include directory appears once in each of the two configurations.
        assertEquals(2, Collections.frequency(config, "<pElem>src/main/public</pElem>"));
        // The added.cpp item sorts before demo.cpp.
        assertEquals(List.of("src/main/public/demo.h", "src/main/cpp/added.cpp", "src/main/cpp/demo.cpp", "build.gradle", "settings.gradle"),
            config.stream().filter(it -> it.startsWith("<itemPath>")).map(it -> it.replaceAll("</?itemPath>", "")).toList());
        // The new source gets an item element in each configuration.
        assertEquals(2, Collections.frequency(config, "<item path=\"src/main/cpp/added.cpp\" ex=\"false\" tool=\"1\" flavor2=\"0\">"));
    }

    @Test
    void vsCodeCreatesSettingsForClangd() throws Exception {
        layout("ide { vsCode = true }");
        var output = gradle("generateIdeVsCode");
        var settings = json(".vscode/settings.json");
        assertEquals("disabled", settings.get("C_Cpp.intelliSenseEngine").asText());
        // A new settings file points clangd at the debug meta folder.
        assertEquals("[\"--compile-commands-dir=build/meta/debug\"]", settings.get("clangd.arguments").toString());
        // With no compileCommands task, the build prints a warning but still succeeds, since
        // gradle asserts exit code 0.
        assertTrue(output.contains("Warning: The task 'compileCommands' not found"), output);
    }

    @Test
    void vsCodeUpdatesExistingSettingsByItsRules() throws Exception {
        // An empty compileCommands task is registered, so the not-found warning must not appear.
        layout("tasks.register('compileCommands')", "ide { vsCode = true }");
        // The trailing commas are not strict JSON, while the result is read back with Jackson's
        // default parser, so the rewritten file must be strict JSON.
        write(projectDir.resolve(".vscode/settings.json"),
            "{ \"C_Cpp.intelliSenseEngine\": \"Default\", \"clangd.path\": \"/no/such/clangd\", \"editor.tabSize\": 3,",
            "  \"clangd.arguments\": [\"--compile-commands-dir=/stale\", \"--log=verbose\", \"--compile-commands-dir=out\",], }");
        var output = gradle("generateIdeVsCode");
        var settings = json(".vscode/settings.json");
        // The existing "Default" engine is overwritten.
        assertEquals("disabled", settings.get("C_Cpp.intelliSenseEngine").asText());
        // A clangd.path that points at a missing file is removed.
        assertFalse(settings.has("clangd.path"));
        // Settings unrelated to C++ are kept with their values.
        assertEquals(3, settings.get("editor.tabSize").asInt());
        // The last compile-commands-dir is kept and, with no compile_commands.json in it, pointed to
        // the debug meta folder; the earlier duplicate is removed.
        assertEquals("[\"--log=verbose\",\"--compile-commands-dir=build/meta/debug\"]", settings.get("clangd.arguments").toString());
        assertFalse(output.contains("compileCommands' not found"), output);
    }

    @Test
    void vsCodeKeepsUnrecognizedSettingsAsBackup() throws Exception {
        layout("ide { vsCode = true }");
        // Valid JSON, but an array rather than an object, so it is not recognized as a settings
        // file.
        write(projectDir.resolve(".vscode/settings.json"), "[]");
        gradle("generateIdeVsCode");
        // The backup name has a three-digit counter that starts at 000.
        assertEquals(List.of("[]"), lines(".vscode/settings.json.000.bak"));
        assertEquals("disabled", json(".vscode/settings.json").get("C_Cpp.intelliSenseEngine").asText());
        // A second unrecognized file goes to the next name and the earlier backup is kept.
        write(projectDir.resolve(".vscode/settings.json"), "[2]");
        gradle("generateIdeVsCode");
        assertEquals(List.of("[]"), lines(".vscode/settings.json.000.bak"));
        assertEquals(List.of("[2]"), lines(".vscode/settings.json.001.bak"));
    }

    @Test
    void vsCodeKeepsClangdFoundInProjectOrOnPathAndUpdatesRevertedSettings() throws Exception {
        layout("ide { vsCode = true }");
        // An empty file, so that the relative path bin/clangd exists inside the project.
        write(projectDir.resolve("bin/clangd"), "");
        // The last value, sh, is expected to be found on PATH; bin/clangd is tried twice in a row.
        for (var clangd : List.of("bin/clangd", "bin/clangd", "sh")) {
            // The second run sees the same content as the first, as after reverting the file.
            write(projectDir.resolve(".vscode/settings.json"), "{ \"clangd.path\": \"" + clangd + "\" }");
            gradle("generateIdeVsCode");
            var settings = json(".vscode/settings.json");
            assertEquals(clangd, settings.get("clangd.path").asText());
            assertEquals("disabled", settings.get("C_Cpp.intelliSenseEngine").asText());
        }
    }

    @Test
    void generateIdeRunsEveryEnabledGeneratorAndCleanIdeDeletesTheirFiles() throws Exception {
        layout("ide { qtCreator = true; netBeans = true; eclipse = true; kdevelop = true; vsCode = true }");
        gradle("generateIde");
        // .ide-generator-ready is the marker the VS Code generator leaves.
        var files = List.of("demo.creator", "demo.files", "demo.includes", "demo.config", "nbproject/project.xml", "nbproject/configurations.xml",
            ".project", ".cproject", "demo.kdev4", ".kdev4/demo.kdev4", ".vscode/.ide-generator-ready");
        files.forEach(it -> assertTrue(Files.exists(projectDir.resolve(it)), it));
        // Without a default profile in the user's Qt Creator settings there is no shared file.
        assertFalse(Files.exists(projectDir.resolve("demo.creator.shared")));

        gradle("cleanIde");
        files.forEach(it -> assertFalse(Files.exists(projectDir.resolve(it)), it));
        // The folders that hold generated files are removed as well.
        assertFalse(Files.exists(projectDir.resolve("nbproject")));
        assertFalse(Files.exists(projectDir.resolve(".kdev4")));
        // The settings file may hold the user's own settings, and is kept.
        assertTrue(Files.exists(projectDir.resolve(".vscode/settings.json")));
    }

    @Test
    void autoGenerateRegeneratesAfterCompilingAndCleanRemovesFiles() throws Exception {
        layout("ide { autoGenerate = true; netBeans = true }");
        // With autoGenerate, assemble also runs the generateIde task.
        assertTrue(gradle("assemble").contains("> Task :generateIde"));
        assertTrue(Files.exists(projectDir.resolve("nbproject/configurations.xml")));
        gradle("clean");
        // clean removes the generated NetBeans folder.
        assertFalse(Files.exists(projectDir.resolve("nbproject")));
    }

    @Test
    void eclipseWritesCdtProjectWithIncludesAndMacros() throws Exception {
        layout("ide { eclipse = true }");
        gradle("generateIdeEclipse");
        // In .project, the project name is the first name element, ahead of the buildCommand
        // names.
        assertEquals("demo", xml(".project").getElementsByTagName("name").item(0).getTextContent());
        var cproject = xml(".cproject");
        assertEquals("demo", ((Element)cproject.getElementsByTagName("project").item(0)).getAttribute("name"));
        var values = new ArrayList<String>();
        // Collects the values of both configurations, so each expected value should be counted
        // twice.
        var nodes = cproject.getElementsByTagName("listOptionValue");
        for (int i = 0; i < nodes.getLength(); ++i)
            values.add(((Element)nodes.item(i)).getAttribute("value"));
        // Debug and Release each carry the include directories and the macros.
        for (var value : List.of(projectDir.toRealPath().resolve("src/main/public").toString(), "EXAMPLE=1", "BARE"))
            assertEquals(2, Collections.frequency(values, value), value);
    }

    @Test
    void kdevelopWritesCustomBuildSystemProject() throws Exception {
        layout("ide { kdevelop = true }");
        gradle("generateIdeKDevelop");
        assertTrue(lines("demo.kdev4").containsAll(List.of("Manager=KDevCustomBuildSystem", "Name=demo")));
        var config = lines(".kdev4/demo.kdev4");
        // The valueless BARE is written with an empty value, and the single include directory is
        // numbered 1.
        assertTrue(config.containsAll(List.of("Arguments=assemble", "Arguments=clean", "EXAMPLE=1", "BARE=",
            "1=" + projectDir.toRealPath().resolve("src/main/public"))), config.toString());
    }

    /**
     * A C++ library with one header, one source and two macros, one without a value, whose build
     * script loads the plugin from this build's classes and ends with the given lines.
     */
    private void layout(String... lines) throws Exception {
        // Keeps the classpath entries that end in target/classes, plus the Jackson jars, and
        // quotes each one for the Groovy files(...) call in the build script.
        var classpath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
            .filter(it -> it.endsWith("target" + File.separator + "classes") || it.contains("jackson"))
            .map(it -> "'" + it + "'").collect(joining(", "));
        // The root project name demo is why the generated files are named demo.*.
        write(projectDir.resolve("settings.gradle"), "rootProject.name = 'demo'");
        var script = new ArrayList<>(List.of(
            "buildscript { dependencies { classpath files(" + classpath + ") } }",
            "apply plugin: 'cpp-library'",
            "apply plugin: 'sybelix.cpp-ide-generator'",
            "library { binaries.configureEach { compileTask.get().macros.putAll([EXAMPLE: '1', BARE: null]) } }"));
        // The test's own lines come after the plugin is applied and the library is configured.
        script.addAll(List.of(lines));
        write(projectDir.resolve("build.gradle"), script.toArray(String[]::new));
        write(projectDir.resolve("src/main/public/demo.h"), "#pragma once");
        write(projectDir.resolve("src/main/cpp/demo.cpp"), "#include \"demo.h\"");
    }

    private String gradle(String task) throws Exception {
        // stubs/gradle is resolved against the working directory of the test run. The plain
        // console prints task lines such as "> Task :generateIdeNetBeans UP-TO-DATE" that the
        // tests search for.
        var process = new ProcessBuilder("stubs/gradle", "-p", projectDir.toString(), "--console=plain",
            "-g", System.getProperty("user.home") + "/.gradle", "-Duser.home=" + userHome, task)
            .redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child process from blocking on a full pipe.
        // Merging stderr means warnings are included in the output.
        var output = new String(process.getInputStream().readAllBytes());
        // On failure, the assertion message shows the build output.
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    private static void write(Path file, String... lines) throws Exception {
        // Parent folders are created so that nested paths such as .vscode/settings.json can be
        // written.
        Files.createDirectories(file.getParent());
        // Each line is written with a line separator, and an existing file is truncated, so
        // repeated writes in a loop replace the whole content.
        Files.write(file, List.of(lines));
    }

    private List<String> lines(String file) throws Exception {
        // Paths are resolved against projectDir.
        return Files.readAllLines(projectDir.resolve(file));
    }

    private JsonNode json(String file) throws Exception {
        // Jackson's default parser rejects trailing commas and comments.
        return new ObjectMapper().readTree(projectDir.resolve(file).toFile());
    }

    private Document xml(String file) throws Exception {
        // The default factory is not namespace-aware, so elements are looked up by their plain tag
        // names.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(projectDir.resolve(file).toFile());
    }
}
