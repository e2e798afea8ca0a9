/*
 * Exercises Util's samtools wrappers, deleteSam and path helpers, and CommandlineExecutor, on
 * TestData files in a temporary folder. Outputs are expected next to their inputs: reads.bam
 * beside reads.sam, .bai beside the sorted BAM, and .fai beside the FASTA.
 */
package nl.garrovex.medgen.ngspipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Util util = new Util();

    @Test
    public void samToBamKeepsTheRecords() throws Exception {
        File sam = TestData.sam(tmp.getRoot(), TestData.reference(70));

        String bam = util.samToBam(sam.getPath());

        assertEquals(new File(tmp.getRoot(), "reads.bam").getPath(), bam);
        // All six records, the unaligned pair included, must survive the conversion unchanged.
        assertEquals(TestData.records(sam), TestData.records(new File(bam)));
    }

    @Test
    public void indexBamWritesBai() throws Exception {
        util.samToBam(TestData.sam(tmp.getRoot(), TestData.reference(70)).getPath());
        // indexBam is given a coordinate-sorted BAM, made here with samtools sort run in the
        // temporary folder.
        new CommandlineExecutor().execute("samtools sort -o sorted.bam reads.bam", tmp.getRoot());

        String bai = util.indexBam(new File(tmp.getRoot(), "sorted.bam").getPath());

        assertEquals(new File(tmp.getRoot(), "sorted.bam.bai").getPath(), bai);
        assertTrue(new File(bai).length() > 0);
    }

    @Test
    public void indexReferenceNamesTheSequenceAndItsLength() throws Exception {
        File fasta = TestData.fasta(tmp.getRoot(), TestData.reference(70));

        String fai = util.indexReference(fasta.getPath());

        assertEquals(fasta.getPath() + ".fai", fai);
        // A .fai line starts with the sequence name and its length, here chr1 and 70.
        assertTrue(Files.readString(new File(fai).toPath()).startsWith("chr1\t70\t"));
        File sub = TestData.fasta(tmp.newFolder("sub"), TestData.reference(70));
        // A relative FASTA path must also get its .fai beside the file.
        util.indexReference(TestData.relative(sub));
        assertTrue(new File(sub.getPath() + ".fai").exists());
    }

    @Test
    public void deleteSamSaysWhetherItWorked() throws Exception {
        File sam = TestData.sam(tmp.getRoot(), TestData.reference(70));

        assertEquals(sam.getPath() + " has been successfully removed.", util.deleteSam(sam.getPath()));
        assertFalse(sam.exists());
        // Deleting a file that is already gone returns the failure message rather than throwing.
        assertEquals("Failed to remove " + sam.getPath(), util.deleteSam(sam.getPath()));
    }

    @Test
    public void executeReturnsStdoutAndStderrApart() {
        CommandlineExecutor ce = new CommandlineExecutor();

        // The ";" and ">&2" only work through a shell, and pwd proves the command runs in the
        // given folder.
        String[] output = ce.execute("pwd; echo err >&2", tmp.getRoot());

        // Index 0 holds stdout and index 1 holds stderr.
        assertEquals(tmp.getRoot().getAbsolutePath() + "\n", output[0]);
        assertEquals("err\n", output[1]);
        // A missing working folder is reported as a FATAL message in the stderr slot, not as an
        // exception.
        assertTrue(ce.execute("pwd", new File(tmp.getRoot(), "missing"))[1].startsWith("FATAL: "));
    }

    @Test
    public void pathRules() {
        // getBasename drops only the last extension, and a name that starts with a dot keeps it
        // whole.
        assertEquals("a.b", Util.getBasename(new File("/d/a.b.sam")));
        assertEquals(".ref", Util.getBasename(new File("/d/.ref")));
        // cleanUpPath removes each ".." together with the segment before it, even when they
        // repeat.
        assertEquals("/r/idx", Util.cleanUpPath(new File("/r/ref/../idx")).getPath());
        assertEquals("/r/idx", Util.cleanUpPath(new File("/r/ref/sub/../../idx")).getPath());
        // A leading "~" expands to user.home, and getWorkingDir returns the file's folder.
        assertEquals(System.getProperty("user.home") + "/run", Util.getWorkingDir(new File("~/run/a.fq")).getPath());
    }

}
