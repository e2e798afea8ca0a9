/*
 * Keeps only the aligned reads of a BAM file and sorts them by running one shell pipeline in the
 * BAM file's dir, then returns the path of the sorted file it should produce.
 */
package nl.garrovex.medgen.ngspipeline;

import java.io.File;

/**
 * Class FilterAndSort
 * 
 */
public class FilterAndSort {
    
    private File workingDir;
    
    private String command;
    
    private CommandlineExecutor ce = null;
    private String[] output = new String[] {"", ""};
    
    private static String INFO  = "INFO";
    private static String WARN  = "WARN";
    
    /**
     * Constructor FilterAndSort
     *
     */
    public FilterAndSort ( ) {
        this("");
    }

    public FilterAndSort ( String logfilename ) {
        
        if (ce == null) { ce = new CommandlineExecutor(); }
        
    }
    
    public String filterAndSort (String bamName) {
        
        File bamfile = new File(bamName);
        
        workingDir = Util.getWorkingDir(bamfile);            
		
        // Example: /d/run.bam gives the prefix sorted_run, which is handed to samtools sort, and
        // the returned path /d/sorted_run.bam.
        String basename = "sorted_"+Util.getBasename(bamfile);
        String sortedBam = workingDir.getAbsolutePath()+File.separator+basename+".bam";

        String viewsam =    "java -jar ~/bin/picard-tools-1.16/ViewSam.jar ALIGNMENT_STATUS=Aligned I="+quote(bamfile.getName())+" 2> "+quote("viewsam_"+basename+".err");
        // ViewSam writes SAM text; its first line is dropped before samtools view -bS - reads the
        // rest from stdin and turns it back into BAM for sorting.
        String sed =        "sed '1d'";
        String sam2bam =    "samtools view -bS -";
        String sort =       "samtools sort - "+quote(basename);

        command = viewsam+"|"+sed+"|"+sam2bam+"|"+sort;

        Util.log(INFO, "filterAndSort", "command: "+command);
        output = ce.execute(command, workingDir);

        // Any stderr is only logged, and the sorted path is returned whether or not the pipeline
        // succeeded.
        if  (!output[1].isEmpty()) {
              Util.log(WARN, "filterAndSort", "stderr: " + output[1]);
        }
        
        Util.log(INFO, "filterAndSort","returns: "+sortedBam);
        return sortedBam;
    }
    
    private String reportAlignedReads (File bamfile) {
        
        return bamfile.getPath();
    }
    
    /**
     * Same shell quoting as in Bowtie: single quotes, with a leading ~/ left outside so the shell
     * expands it.
     */
    private static String quote(String s) {
        String prefix = "";
        if (s.startsWith("~/")) { prefix = "~/"; s = s.substring(2); }
        return prefix + "'" + s.replace("'", "'\\''") + "'";
    }

    private String sortBam(File bamfile) {
        
        return bamfile.getAbsolutePath()+File.separator+"sorted"+bamfile.getName();
    }

}// end of FilterAndSort.java
