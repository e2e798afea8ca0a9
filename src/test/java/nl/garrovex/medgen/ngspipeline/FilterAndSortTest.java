/*
 * Converts TestData's SAM to BAM and checks that filterAndSort writes sorted_reads.bam beside it,
 * with the unaligned pair u1 dropped and the four mapped reads in coordinate order.
 */
package nl.garrovex.medgen.ngspipeline;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilterAndSortTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void filterAndSortKeepsAlignedReadsInCoordinateOrder() throws Exception {
        String bam = new Util().samToBam(TestData.sam(tmp.getRoot(), TestData.reference(70)).getPath());

        String sorted = new FilterAndSort().filterAndSort(bam);

        assertEquals(new File(tmp.getRoot(), "sorted_reads.bam").getPath(), sorted);
        List<String> reads = new ArrayList<String>();
        for (String record : TestData.records(new File(sorted))) {
            String[] fields = record.split("\t");
            reads.add(fields[0] + " " + fields[3]);
        }
        // The SAM lists p1 (31, 51) before p2 (1, 21); sorting by position gives p2 1, p2 21, p1
        // 31, p1 51.
        assertEquals(List.of("p2 1", "p2 21", "p1 31", "p1 51"), reads);
    }

}
