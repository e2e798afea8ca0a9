package nl.garrovex.medgen.ngspipeline;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Tiny inputs that the tests write themselves: a random reference "chr1", and a SAM of reads
 * taken from it, out of coordinate order, followed by one unaligned pair.
 */
final class TestData {

    static String reference(int length) {
        Random random = new Random(length);
        StringBuilder seq = new StringBuilder();
        for (int i = 0; i < length; i++) { seq.append("ACGT".charAt(random.nextInt(4))); }
        return seq.toString();
    }

    static File fasta(File dir, String seq) throws IOException {
        return write(new File(dir, "ref.fa"), ">chr1\n" + seq + "\n");
    }

    /** Pair p1 at 31 and 51, pair p2 at 1 and 21 (20 bases each, seq of 70 or more), pair u1 unaligned. */
    static File sam(File dir, String seq) throws IOException {
        return write(new File(dir, "reads.sam"), "@HD\tVN:1.0\tSO:unsorted\n@SQ\tSN:chr1\tLN:" + seq.length() + "\n"
                + read("p1", 99, 31, 51, 40, seq) + read("p1", 147, 51, 31, -40, seq)
                + read("p2", 99, 1, 21, 40, seq) + read("p2", 147, 21, 1, -40, seq)
                + "u1\t77\t*\t0\t0\t*\t*\t0\t0\tACGTACGTAC\tIIIIIIIIII\n"
                + "u1\t141\t*\t0\t0\t*\t*\t0\t0\tGTACGTACGT\tIIIIIIIIII\n");
    }

    /** The records of a BAM or SAM, as samtools view prints them. */
    static List<String> records(File file) {
        String out = new CommandlineExecutor().execute("samtools view '" + file.getName() + "'", file.getParentFile())[0];
        return out.isEmpty() ? List.of() : Arrays.asList(out.split("\n"));
    }

    /** file as a path relative to the working dir of the tests, with a directory part. */
    static String relative(File file) {
        return Paths.get("").toAbsolutePath().relativize(file.toPath()).toString();
    }

    private static String read(String name, int flag, int pos, int matePos, int length, String seq) {
        return name + "\t" + flag + "\tchr1\t" + pos + "\t255\t20M\t=\t" + matePos + "\t" + length + "\t"
                + seq.substring(pos - 1, pos + 19) + "\tIIIIIIIIIIIIIIIIIIII\n";
    }

    private static File write(File file, String text) throws IOException {
        Files.writeString(file.toPath(), text);
        return file;
    }

}
