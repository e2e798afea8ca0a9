/*
 * Tests Bowtie against the real bowtie tools, using a 1000-base random reference written into a
 * fresh temporary folder before each test. It checks where bowtieBuild puts the index by default,
 * for given locations, and when a bowtie.properties is on the class path. It also checks that
 * bowtie aligns simulated pairs into a SAM in the reads' folder, and that failures come back as
 * strings starting with FATAL.
 */
package nl.garrovex.medgen.ngspipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BowtieTest {

    /**
     * Pairs start 80 bases apart, so the last one (i = 9) ends at base 870, inside the 1000-base
     * reference.
     */
    private static final int PAIRS = 10;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String seq;
    private File ref;

    @Before
    public void writeReference() throws Exception {
        // reference seeds its Random with the length, so each run gets the same sequence.
        seq = TestData.reference(1000);
        ref = TestData.fasta(tmp.getRoot(), seq);
    }

    @Test
    public void bowtieBuildWithDefaults() {
        String index = new Bowtie().bowtieBuild(ref.getPath(), null, null);

        // By default the index goes in an index folder beside the FASTA, with the base name
        // reference.
        assertEquals(new File(tmp.getRoot(), "index/reference").getPath(), index);
        assertTrue(new File(index + ".1.ebwt").exists());
        assertTrue(new File(index + ".rev.2.ebwt").exists());
    }

    @Test
    public void bowtieAlignsThePairsIntoSam() throws Exception {
        File reads = tmp.newFolder("reads");
        // Reads and reference are passed as relative paths, yet the SAM is still expected in the
        // reads' folder.
        ArrayList<String> forward = new ArrayList<String>(List.of(TestData.relative(new File(reads, "r_1.fq"))));
        ArrayList<String> reverse = new ArrayList<String>(List.of(TestData.relative(new File(reads, "r_2.fq"))));
        StringBuilder mate1 = new StringBuilder();
        StringBuilder mate2 = new StringBuilder();
        for (int i = 0; i < PAIRS; i++) {
            // Mate 1 is the 40 bases from start, and mate 2 is the reverse complement of the 40
            // bases from start+110, so each fragment spans 150 bases; for i = 2, mate 1 covers
            // 160–199 and mate 2 covers 270–309 (0-based).
            int start = 80 * i;
            mate1.append("@p" + i + "/1\n" + seq.substring(start, start + 40) + "\n+\n" + "I".repeat(40) + "\n");
            mate2.append("@p" + i + "/2\n" + reverseComplement(seq.substring(start + 110, start + 150)) + "\n+\n" + "I".repeat(40) + "\n");
        }
        Files.writeString(new File(forward.get(0)).toPath(), mate1);
        Files.writeString(new File(reverse.get(0)).toPath(), mate2);
        Bowtie bowtie = new Bowtie();

        String sam = bowtie.bowtie(bowtie.bowtieBuild(TestData.relative(ref), null, null), forward, reverse, null);

        // Canonical paths are compared because the returned path may be relative.
        assertEquals(new File(reads, "alignment.sam").getCanonicalPath(), new File(sam).getCanonicalPath());
        List<String> records = TestData.records(new File(sam));
        assertEquals(2 * PAIRS, records.size());
        for (String record : records) {
            // Masking the flag with 6 keeps bits 2 (properly paired) and 4 (unmapped); only 2 may
            // remain, so each read is paired properly and mapped.
            assertEquals(record, 2, Integer.parseInt(record.split("\t")[1]) & 6);   // proper pair, mapped
        }
    }

    @Test
    public void bowtieBuildLocationRules() throws Exception {
        Bowtie bowtie = new Bowtie();
        // Each location is paired with the folder under the reference's directory where the index
        // is expected: leading "/", "./" and "~/", trailing "/" and "x/.." all reduce to a plain
        // name, while no/such leaves the index in the reference's folder itself.
        String[][] cases = { {"/a/", "a"}, {"./b", "b"}, {"~/c/", "c"}, {"x/../d", "d"}, {"no/such", ""} };
        for (String[] c : cases) {
            String index = bowtie.bowtieBuild(ref.getPath(), "idx", c[0]);

            assertEquals(c[0], new File(new File(tmp.getRoot(), c[1]), "idx").getPath(), index);
            assertTrue(c[0], new File(index + ".1.ebwt").exists());
        }
    }

    @Test
    public void failuresGiveFatal() {
        Bowtie bowtie = new Bowtie();
        // The reads only need to name an existing file; the missing index is what must make bowtie
        // fail.
        ArrayList<String> reads = new ArrayList<String>(List.of(ref.getPath()));

        assertTrue(bowtie.bowtieBuild(new File(tmp.getRoot(), "missing.fa").getPath(), null, null).startsWith("FATAL"));
        assertTrue(bowtie.bowtie(new File(tmp.getRoot(), "missing").getPath(), reads, reads, null).startsWith("FATAL"));
    }

    @Test
    public void bowtiePropertiesOnTheClassPathWins() throws Exception {
        File conf = tmp.newFolder("conf");
        Files.writeString(new File(conf, "bowtie.properties").toPath(),
                "bowtie_command=bowtie\nbowtie-build_command=bowtie-build\nindex_loc=custom\nindex_basename=mine\n");
        // A loader with a null parent and the conf folder first loads its own copy of Bowtie, so
        // that copy finds this bowtie.properties before any other on the test class path;
        // reflection is needed because that class differs from the Bowtie compiled here.
        URL classes = Bowtie.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {conf.toURI().toURL(), classes}, null)) {
            Object bowtie = loader.loadClass(Bowtie.class.getName()).getConstructor().newInstance();

            Object index = bowtie.getClass().getMethod("bowtieBuild", String.class, String.class, String.class)
                    .invoke(bowtie, ref.getPath(), null, null);

            // index_loc and index_basename replace index and reference, still under the
            // reference's folder.
            assertEquals(new File(tmp.getRoot(), "custom/mine").getPath(), index);
        }
    }

    private static String reverseComplement(String s) {
        StringBuilder r = new StringBuilder();
        // Each base maps by position in ACGT to its complement in TGCA; a character outside ACGT
        // makes indexOf return -1 and charAt throw.
        for (int i = s.length() - 1; i >= 0; i--) { r.append("TGCA".charAt("ACGT".indexOf(s.charAt(i)))); }
        return r.toString();
    }

}
