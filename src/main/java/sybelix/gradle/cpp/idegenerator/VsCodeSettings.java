/*
 * Creates or repairs the VS Code workspace settings.json so the C/C++ extension's IntelliSense
 * engine is disabled and clangd reads compile_commands.json from the build's meta directory. The
 * constructor resolves the project, build and settings paths and builds a Jackson mapper that
 * accepts trailing commas. create writes a fresh file, while update reads the existing one,
 * corrects entries in place and saves only when something changed. Both take the expected
 * directory from getCompileCommandDir.
 */
package sybelix.gradle.cpp.idegenerator;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.gradle.api.Project;
import org.gradle.api.file.Directory;

class VsCodeSettings {
    private static final String DirVsCode = ".vscode";
    private static final String DirMeta = "meta";
    private static final String DirDebug = "debug";
    private static final String DirRelease = "release";
    private static final String FileSettings = "settings.json";
    private static final String FileCompileCommands = "compile_commands.json";

    private static final String JsonClangd = "clangd.arguments";
    private static final String JsonClangdPath = "clangd.path";
    private static final String JsonCompileCommandsDir = "--compile-commands-dir";
    private static final String JsonCompileCommandsDelimiter = "=";
    private static final String JsonIntelliSenseEngine = "C_Cpp.intelliSenseEngine";
    private static final String JsonDisabled = "disabled";

    private final Path projectDir;
    private final Path buildDir;
    private final File settingsFile;

    private final ObjectMapper mapper;

    public VsCodeSettings(Project project){

        // getOrNull yields null when the build directory property has no value; every path below
        // derives from it, so construction fails at once.
        Directory dir = project.getLayout().getBuildDirectory().getOrNull();
        if (dir == null){
            throw new IllegalStateException("Failed to obtain build directory");
        }
        buildDir = dir.getAsFile().toPath();
        projectDir = project.getProjectDir().toPath();
        settingsFile = new File(project.getProjectDir(), DirVsCode + File.separator + FileSettings);

        JsonFactory factory = new JsonFactory();
        // Lets settings files that have a comma after the last element or entry still parse.
        factory.configure(JsonReadFeature.ALLOW_TRAILING_COMMA.mappedFeature(), true);
        mapper = new ObjectMapper(factory);
    }

    public File getSettingsFile(){
        return settingsFile;
    }

    public void create() throws IOException{
        // Creates .vscode when missing; the ignored return value means an existing directory is
        // fine.
        settingsFile.getParentFile().mkdirs();

        ObjectNode node = mapper.createObjectNode();
        node.put(JsonIntelliSenseEngine, JsonDisabled);
        ArrayNode clangd = mapper.createArrayNode();
        // Written relative to the project, e.g. project /p and build /p/build give
        // "--compile-commands-dir=build/meta/debug".
        clangd.add(JsonCompileCommandsDir + JsonCompileCommandsDelimiter + getCompileCommandDir(false, false));
        node.set(JsonClangd, clangd);
        saveSettings(node);
    }

    public boolean update() throws IOException{
        // Expects the file to exist and hold a JSON object at the root, since the result is cast
        // to ObjectNode.
        ObjectNode node = (ObjectNode)mapper.readTree(settingsFile);

        boolean needUpdate = false;

        JsonNode senseEngine = node.get(JsonIntelliSenseEngine);
        if (senseEngine != null){
            // Trimmed, case-insensitive match, so " Disabled " counts as already disabled and
            // causes no rewrite.
            if (!senseEngine.asText().trim().equalsIgnoreCase(JsonDisabled)){
                node.put(JsonIntelliSenseEngine, JsonDisabled);
                needUpdate = true;
            }
        } else {
            node.put(JsonIntelliSenseEngine, JsonDisabled);
            needUpdate = true;
        }

        JsonNode clangdPath = node.get(JsonClangdPath);
        if (clangdPath != null){
            // A relative clangd.path is checked against the project (workspace) directory, and a
            // bare command name is also looked up in the PATH directories.
            String path = clangdPath.asText().trim();
            File clangdFile = new File(path);
            // True only for a bare name such as "clangd"; "bin/clangd" has a parent and is checked
            // only against the project directory.
            boolean isCommand = clangdFile.getParent() == null;
            if (!clangdFile.isAbsolute()){
                clangdFile = new File(projectDir.toFile(), path);
            }
            // Removed when empty, or when the file is missing and it is not a bare command found
            // on PATH as-is or with ".exe".
            if (path.isEmpty() || !clangdFile.exists() && !(isCommand && Arrays.stream(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
                    .anyMatch(dir -> new File(dir, path).isFile() || new File(dir, path + ".exe").isFile()))){
                System.out.format("Warning: Invalid path '%s' to clangd has been removed.%n", clangdPath.asText());
                node.remove(JsonClangdPath);
                needUpdate = true;
            }
        }

        JsonNode clangd = node.get(JsonClangd);
        if (clangd != null && clangd.isArray()){
            ArrayNode args = (ArrayNode) clangd;
            boolean found = false;

            // Walk backwards so the last compile-commands-dir argument is kept and earlier duplicates are removed
            for (int i = args.size() - 1; i >= 0; --i){
                String arg = args.get(i).asText();
                // Only arguments with exactly one non-empty value after "=" match;
                // "--compile-commands-dir=" splits to one part and is ignored.
                String[] parts = arg.split(JsonCompileCommandsDelimiter);
                if (parts.length == 2 && parts[0].trim().equalsIgnoreCase(JsonCompileCommandsDir)){
                    if (!found){
                        File dir = new File(parts[1].trim());
                        if (!dir.isAbsolute()){
                            // Relative values are resolved against the project directory, the same
                            // base create uses for its relative path.
                            dir = new File(projectDir.toFile(), dir.toString()).getAbsoluteFile();
                        }
                        // Pointing at the build's meta/debug or meta/release directory is accepted
                        // unchanged; any other directory is reset to the debug one unless it
                        // already holds compile_commands.json.
                        if (!dir.equals(getCompileCommandDir(true,false).toFile()) && !dir.equals(getCompileCommandDir(true, true).toFile())){
                            File compileCommandsFile = new File(dir, FileCompileCommands);
                            if (!compileCommandsFile.exists()){
                                args.set(i, JsonCompileCommandsDir + JsonCompileCommandsDelimiter + getCompileCommandDir(false, false));
                                needUpdate = true;
                            } else {
                                System.out.format("Warning: %s points to exist custom file '%s'%n", JsonCompileCommandsDir, compileCommandsFile);
                            }
                        }
                        found = true;
                    } else {
                        // Removing at i while walking backwards leaves the indices still to be
                        // visited unchanged.
                        args.remove(i);
                        needUpdate = true;
                    }
                }
            }
        } else {
            // Covers a missing key and a non-array value, which is overwritten.
            ArrayNode clangdArgs = mapper.createArrayNode();
            clangdArgs.add(JsonCompileCommandsDir + JsonCompileCommandsDelimiter + getCompileCommandDir(false, false));
            node.set(JsonClangd, clangdArgs);
            needUpdate = true;
        }

        // Skipping the write keeps an unchanged file's formatting; the return value tells callers
        // whether the file was rewritten.
        if (needUpdate){
            saveSettings(node);
        }
        return needUpdate;
    }

    private void saveSettings(ObjectNode node) throws IOException{
        // Replaces the whole file with the pretty-printed tree.
        mapper.writerWithDefaultPrettyPrinter().writeValue(settingsFile, node);
    }

    private Path getCompileCommandDir(boolean isAbsolute, boolean isRelease){
        // Example with build /p/build: absolute debug gives /p/build/meta/debug, relative release
        // gives build/meta/release.
        return Paths.get((isAbsolute ? buildDir : projectDir.relativize(buildDir)).toString(), DirMeta, isRelease ? DirRelease : DirDebug);
    }
}
