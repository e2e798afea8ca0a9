/*
 * Builds a sorted BAM from TestData's reads in an alignment folder, and a FASTA with its .fai in a
 * separate reference folder. It then checks that the pileup lands beside the BAM with one line per
 * reference base. A second run passes a relative FASTA path and only the .fai's file name, and
 * must give the same lines.
 */
package nl.garrovex.medgen.ngspipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PileupToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pileupGivesTheReferenceBaseOfEachCoveredPosition() throws Exception {
        File bamDir = tmp.newFolder("alignment");
        String seq = TestData.reference(70);
        Util util = new Util();
        File ref = TestData.fasta(tmp.newFolder("reference"), seq);
        String fai = util.indexReference(ref.getPath());
        String sorted = new FilterAndSort().filterAndSort(util.samToBam(TestData.sam(bamDir, seq).getPath()));

        String pileup = new PileupTools().pileup(sorted, ref.getPath(), "reads.pileup", fai);

        assertEquals(new File(bamDir, "reads.pileup").getPath(), pileup);
        // pileup must also leave ref.fa.fai in the BAM's folder, besides the one indexReference
        // wrote beside the FASTA.
        assertTrue(new File(bamDir, "ref.fa.fai").exists());
        List<String> lines = Files.readAllLines(new File(pileup).toPath());
        // The 20-base reads at 1, 21, 31 and 51 together cover positions 1–70, so each base gets
        // one line.
        assertEquals(seq.length(), lines.size());   // the reads cover every position
        for (int i = 0; i < lines.size(); i++) {
            String[] fields = lines.get(i).split("\t");
            // The first three columns are sequence name, 1-based position and reference base, so
            // line i holds seq.charAt(i).
            assertEquals("chr1 " + (i + 1) + " " + seq.charAt(i), fields[0] + " " + fields[1] + " " + fields[2]);
        }
        // A bare .fai name must still be found, and the output must match the first run.
        String bare = new PileupTools().pileup(sorted, TestData.relative(ref), "bare.pileup", "ref.fa.fai");
        assertEquals(lines, Files.readAllLines(new File(bare).toPath()));
    }

}
