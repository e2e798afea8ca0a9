package nl.garrovex.medgen.ngspipeline;

import java.io.File;

/**
 * Class PileupTools
 * 
 */
public class PileupTools {
    
    private File workingDir;
    
    private String command;
    
    private CommandlineExecutor ce = null;
    private String[] output = new String[] {"", ""};
    
    private static String INFO  = "INFO";
    private static String WARN  = "WARN";
    private static String FATAL = "FATAL";
    
    public PileupTools ( ) {
        this("");
    }
    
    /**
     * Constructor PileupTools
     */
    public PileupTools (String logfilename) {
        
        if (ce == null) { ce = new CommandlineExecutor(); }
        
    }
    
    /**
     * Runs in the directory of the sorted BAM. pileupName is relative to that directory, and the
     * absolute path is returned. faidx may be null, in which case no index is copied.
     */
    public String pileup(String sortedBamName, String referenceGenomeFilename, String pileupName, String faidx) {
        
        File bamfile = new File(sortedBamName);
        File ref = new File(referenceGenomeFilename);
        
        workingDir = Util.getWorkingDir(bamfile);
        
        /********************************************************************************
		 Check the location of the samtools fai index of the reference genome.
		 If it does not live in the same directory as the alignment file, copy it
		 there.
		*********************************************************************************/
        
        if (faidx != null) {
            File fai = new File(faidx);

            if (!fai.getAbsoluteFile().getParent().equals(bamfile.getAbsoluteFile().getParent())) {
                   Util.log(WARN, "pileup", "reference genome index and alignment file do not live in the same directory. Copying index to alignment...");
                   
                   // The trailing separator makes cp treat the target as a directory, so the index
                   // keeps its file name.
                   String cp = "cp "+quote(fai.getAbsolutePath())+" "+quote(bamfile.getParent()+File.separator);

                   Util.log(INFO, "pileup","copy command: "+cp);
                   output = ce.execute(cp, workingDir);

                   // Any text on stderr counts as a failed copy, even if cp only printed a
                   // warning.
                   if (!output[1].isEmpty()) { 
                       Util.log(WARN, "pileup","copying failed! The pileup command will create a new reference genome index");
                   } else {
                       File newFai = new File(bamfile.getParent()+File.separator+fai.getName());
                       Util.log(INFO, "pileup","new reference index location: "+newFai.getAbsolutePath());
                       fai = newFai;
                   }
            }
        }
        // samtools view -u streams uncompressed BAM to pileup, which reads it from "-". A bare
        // reference name is resolved against the working dir, and the shell writes the pileup to
        // pileupName.
        command = "samtools view -u "+quote(bamfile.getName())+" | samtools pileup -cf "+quote(Util.getAbsolutePath(referenceGenomeFilename))+" - > "+quote(pileupName);
        Util.log(INFO, "pileup", "command: "+command);
        
        
        output = ce.execute(command, workingDir);

        if  (!output[1].isEmpty()) {
          Util.log(WARN, "pileup", "stderr: " + output[1]);
        }

        String r = workingDir.getAbsolutePath()+File.separator+pileupName;
        Util.log(INFO, "pileup", "returns: "+r);
        
        return r;
    }

    private static String quote(String s) {
        String prefix = "";
        if (s.startsWith("~/")) { prefix = "~/"; s = s.substring(2); }
        return prefix + "'" + s.replace("'", "'\\''") + "'";
    }
    
}// end of PileupTools.java
