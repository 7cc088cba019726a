/*
 * Drives the command-line entry point through its run method, capturing everything it prints in a
 * UTF-8 buffer and checking both the exit code and the text. Test resources are resolved to file
 * paths, and each reasoning task runs either on the shop ontology with its resources and requests
 * files or on the incoherent ontology alone. The output is then searched for one expected line or
 * block. Bad arguments and unreadable files must exit with 1 and print usage or a single error
 * line.
 */
package it.garlevia.sisinflab.tinyme.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.garlevia.sisinflab.tinyme.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MainTest {

    /**
     * Turns a classpath resource into a file path, so Main receives a real file name; getResource
     * returns null for an unknown name, so a missing resource fails here before any task runs.
     */
    private String path(String name) throws Exception {
        return Paths.get(getClass().getResource("/" + name).toURI()).toString();
    }

    /**
     * Autoflush pushes every printed line into the buffer before it is decoded; the exit code is
     * asserted first, so a wrong code fails without returning the text.
     */
    private static String run(int expectedCode, String... args) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertEquals(expectedCode, Main.run(args, new PrintStream(bytes, true, StandardCharsets.UTF_8)));
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * One telling line (or block of lines) of each task, worked out by hand from native-core.md and
     * the test files. shop.owl always comes with resources.owl and requests.owl; incoherent.owl
     * alone.
     */
    @Test
    void printsEveryTask() throws Exception {
        String shop = path("shop.owl");
        String incoherent = path("incoherent.owl");
        String[][] cases = {
            {"tbox", shop, "Laptop: (Computer ∧ ¬Desktop ∧ ≤1hasScreen)"},
            {"abox", shop, "laptopA: (Laptop ∧ ≥1hasGPU ∧ ≥1hasOS ∧ ∀hasOS.Linux)"},
            {"classification", shop, "Laptop: Computer, PC"},
            {"coherence", incoherent, "Coherent: false\nUnsatisfiable classes: CatDog"},
            {"normalization", shop, "Laptop: (Computer ∧ Device ∧ PC ∧ ¬Desktop ∧ ≤1hasScreen)"},
            {"satisfiability", incoherent, "CatDog: false"},
            {"subsumption", shop, "wantAnyComputer, laptopA: true"},
            {"compatibility", shop, "wantOpenWorkstation, desktopB: false"},
            {"abduction", shop, "wantOpenWorkstation, laptopA: Hypothesis: ≥2hasGPU\nPenalty: 1.00"},
            {"contraction", shop, "wantDesktop, gpuBox: Keep: (Computer ∧ Desktop ∧ Device ∧ PC ∧ ¬Laptop"
                    + " ∧ ∀hasOS.(Linux ∧ OS ∧ ¬Windows))\nGive up: ≤0hasGPU\nPenalty: 1.00"},
            {"bonus", shop, "wantAnyComputer, gpuBox: Surplus: ≥2hasGPU\nIncentive: 1.00"},
            // difference(request, resource): what the request asks and the resource lacks
            {"difference", shop, "wantOpenWorkstation, laptopA: ≥2hasGPU"},
            // the whole output, in natural order of the requests
            {"max-penalty", shop, "wantAnyComputer: 4.0\nwantDesktop: 9.0\nwantOpenTablet: 7.0"
                    + "\nwantOpenWorkstation: 7.0"},
            {"covering", shop, "wantOpenWorkstation: Cover resources: gpuBox, laptopA\nUncovered request: Thing"},
            // incompatible pair: the contraction, then the abduction of what is kept against the
            // normalized resource, which meets all of it
            {"abduction-contraction", shop, "wantDesktop, laptopA: Keep: (Computer ∧ Device ∧ PC"
                    + " ∧ ∀hasOS.(Linux ∧ OS ∧ ¬Windows))\nGive up: (Desktop ∧ ¬Laptop ∧ ≤0hasGPU)"
                    + "\nPenalty: 3.00\nHypothesis: Thing\nPenalty: 0.00"},
        };
        for (String[] c : cases) {
            // Shop cases pass three files after the task name, incoherent cases only one.
            String out = c[1].equals(shop)
                    ? run(0, c[0], shop, path("resources.owl"), path("requests.owl"))
                    : run(0, c[0], c[1]);
            // Adding a newline before the output and requiring one after the expected text matches
            // whole lines only: a block at the very start still counts, but a longer line
            // containing it does not. The output must end in a newline for its last line to match.
            assertTrue(("\n" + out).contains("\n" + c[2] + "\n"), c[0] + ":\n" + out);
        }
    }

    @Test
    void sortsNamesWhoseDigitsPassTheIntRange() {
        // The digits of the third name exceed the int range, yet it must still sort after order10,
        // because 20261218093000 is greater than 10.
        List<String> names = new ArrayList<>(List.of("order20261218093000", "order10", "order2"));
        names.sort(StringUtils.naturalComparator());
        assertEquals(List.of("order2", "order10", "order20261218093000"), names);
    }

    @Test
    void rejectsBadArgumentsAndFiles() throws Exception {
        String tasks = "Tasks: " + String.join(", ", ReasoningTask.allStrings());
        // no arguments, an unknown task, a task that needs resources and requests
        for (String[] args : new String[][] {{}, {"foo", path("shop.owl")}, {"covering", path("shop.owl")}}) {
            // Each of these argument lists must exit with 1 and print both the usage text and the
            // full task list.
            String out = run(1, args);
            assertTrue(out.contains("Usage: ") && out.contains(tasks), out);
        }
        // A file that does not exist must give exactly one line, starting with the error prefix
        // and the name as given.
        String out = run(1, "tbox", "missing.owl");
        assertTrue(out.startsWith("Error: cannot load missing.owl: ") && out.lines().count() == 1, out);
    }
}
