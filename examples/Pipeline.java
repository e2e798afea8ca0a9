/*
 * Runs the whole pipeline on one reference and one pair of read files: it builds a Bowtie index,
 * aligns the pairs to SAM, turns the SAM into BAM and deletes the SAM, then filters and sorts the
 * BAM. It then indexes the sorted BAM and the reference and writes a pileup, printing what each
 * step returns. Each step takes the path the one before it returned, so the order of calls is
 * fixed.
 */
import java.io.File;
import java.util.ArrayList;

import nl.garrovex.medgen.ngspipeline.Bowtie;
import nl.garrovex.medgen.ngspipeline.FilterAndSort;
import nl.garrovex.medgen.ngspipeline.PileupTools;
import nl.garrovex.medgen.ngspipeline.Util;

/**
 * Runs the whole pipeline on a reference FASTA and two FASTQ files of paired reads:
 * java -cp target/classes examples/Pipeline.java ref.fa reads_1.fq reads_2.fq
 */
public class Pipeline {

    public static void main(String[] args) {
        // Exactly three arguments are read (reference, forward reads, reverse reads); with fewer,
        // this throws ArrayIndexOutOfBoundsException.
        String ref = new File(args[0]).getAbsolutePath();
        // Bowtie takes lists of forward and reverse read files; here each list holds one file.
        ArrayList<String> forward = new ArrayList<String>();
        ArrayList<String> reverse = new ArrayList<String>();
        forward.add(new File(args[1]).getAbsolutePath());
        reverse.add(new File(args[2]).getAbsolutePath());

        Bowtie bowtie = new Bowtie();
        Util util = new Util();

        // Null name and location pick the defaults, which BowtieTest shows as index/reference in
        // the FASTA's folder.
        String index = bowtie.bowtieBuild(ref, null, null);
        System.out.println("index: " + index);
        String sam = bowtie.bowtie(index, forward, reverse, null);
        System.out.println("alignment: " + sam);
        String bam = util.samToBam(sam);
        System.out.println("bam: " + bam);
        // deleteSam returns a message rather than a path, so it is printed without a label.
        System.out.println(util.deleteSam(sam));
        String sortedBam = new FilterAndSort().filterAndSort(bam);
        System.out.println("sorted bam: " + sortedBam);
        System.out.println("bam index: " + util.indexBam(sortedBam));
        String fai = util.indexReference(ref);
        System.out.println("reference index: " + fai);
        // The pileup name is a bare file name; PileupToolsTest shows the file lands in the sorted
        // BAM's folder.
        System.out.println("pileup: " + new PileupTools().pileup(sortedBam, ref, "alignment.pileup", fai));
    }

}// end of Pipeline.java
