/*
 * Runs single samtools commands on a SAM, BAM or FASTA file and holds the static path, quoting and
 * logging helpers that the other pipeline classes share. Each instance method takes the input
 * file's dir as working dir, passes samtools the bare file name, logs any stderr without failing,
 * and returns the absolute path where the output is expected. The static helpers keep no state,
 * while the instance methods share the workingDir, command and output fields, which hold only the
 * latest call's values.
 */
package nl.garrovex.medgen.ngspipeline;

import java.io.File;

/**
 * Class Util
 * 
 */
public class Util {
    
    private File workingDir;
    
    private String command;
    
    private CommandlineExecutor ce = null;
    private String[] output = new String[] {"", ""};
    
    private static String INFO  = "INFO";
    private static String WARN  = "WARN";

    
    public Util ( ) {
        this("");
    }
    
    /**
     * Constructor Util
     */
    public Util (String logfilename) {
        
        if (ce == null) { ce = new CommandlineExecutor(); }

    }
    
    public String samToBam (String samName) {
            File samfile = new File(samName);

            workingDir = Util.getWorkingDir(samfile);
            // Example: /d/x.sam gives x.bam, written beside the input and returned as /d/x.bam.
            String bamName = Util.getBasename(samfile)+".bam";

            command = "samtools view -bS -o "+quote(bamName)+" "+quote(samfile.getName()); 

            Util.log(INFO,"samToBam","command: "+command);
            output = ce.execute(command, workingDir);

            if  (!output[1].isEmpty()) { 
                    Util.log(WARN,"samToBam","stderr: "+output[1]);
            }

            String r = workingDir.getAbsolutePath()+File.separator+bamName;
            Util.log(INFO,"samToBam","returns: "+r);

            return r;
    }

    public String indexBam (String bamName) {
            File bamfile = new File(bamName);

            workingDir = Util.getWorkingDir(bamfile);
            // samtools index names its output after the BAM plus .bai, so /d/s.bam gives
            // /d/s.bam.bai.
            String bamIndex = bamfile.getName() + ".bai";

            command = "samtools index "+ quote(bamfile.getName());

            Util.log(INFO,"indexBam","command: "+command);
            output = ce.execute(command, workingDir);

            if  (!output[1].isEmpty()) { 
                    Util.log(WARN,"indexBam","stderr: "+output[1]);
            }

            String r = workingDir.getAbsolutePath()+File.separator+bamIndex;
            Util.log(INFO,"indexBam","returns: "+r);

            return r;
    }

    public String indexReference(String refName) {
            File fasta = new File(refName);

            workingDir = Util.getWorkingDir(fasta);
            String fastaIndex = workingDir.getAbsolutePath()+File.separator+(fasta.getName()+".fai");

            command = "samtools faidx "+quote(fasta.getName());

            Util.log(INFO,"indexReference","command: "+command);
            output = ce.execute(command, workingDir);

            if  (!output[1].isEmpty()) { 
                Util.log(WARN,"indexReference","stderr: "+output[1]);
            }

            Util.log(INFO,"indexReference","returns: "+fastaIndex);

            return fastaIndex;
    }

    /**
     * Reports the result as the logged message rather than a boolean, so a caller can tell failure
     * only from its text.
     */
    public String deleteSam (String samName) {
            File samfile = new File(samName);
            boolean b = samfile.delete();
            String s;

            if (b) {
                    s = samName+" has been successfully removed.";
                    Util.log(INFO,"deleteSam",s);
            }
            else {
                    s = "Failed to remove "+samName;
                    Util.log(WARN,"deleteSam",s);
            }

            return s;
    }
    
    static File getWorkingDir (File file) {
    
        File workingDir;
        
	// file must have a dir part, since getParent() is null for a bare name; every "~" in it, not
	// just a leading one, is replaced by the user's home dir.
	workingDir = new File(file.getParent().replace("~", System.getProperty("user.home")));
        Util.log(INFO, "getWorkingDir", "setting workingDir to "+workingDir.getAbsolutePath());
        
        return workingDir;
    }
    
    /**
     * A relative name with a directory part is made absolute, so that a command run in another
     * working dir still finds it. A leading "~/" is expanded as the shell would, and a bare name is
     * returned as is. Example: "reads/a.fq" run from /d gives "/d/reads/a.fq".
     */
    static String getAbsolutePath (String name) {
        File file = new File(name.startsWith("~/") ? System.getProperty("user.home")+name.substring(1) : name);
        return file.getParent() == null ? name : file.getAbsolutePath();
    }

    /**
     * Strips only the last extension: "a.b.sam" gives "a.b", and the idx > 0 test keeps a name
     * like ".sam", whose only dot comes first, whole.
     */
    static String getBasename (File file) {

            int idx = file.getName().lastIndexOf('.');
            String basename;

            if ( idx > 0 ) {
                    basename = file.getName().substring(0, idx);
            }
            else {
                    basename = file.getName();
            }

            return basename;
    }
    
    /**
     * Removes each "../" together with the dir before it, one per recursive call, until none is
     * left. Example: /data/ref/../idx splits at "../" into /data/ref/, whose parent /data is
     * joined with idx to give /data/idx.
     */
    static File cleanUpPath (File file) {
        String path = file.getAbsolutePath();
        
        if (path.contains("../") && !(path.startsWith("../"))) {
            int firstOcc = path.indexOf("../");
            path = new File(path.substring(0, firstOcc)).getParent()+File.separator+path.substring(firstOcc+3);
            
            return Util.cleanUpPath(new File(path));
        } else {
            return new File(path);
        }
    }
    
    /**
     * Prints to standard output, prefixed with the level and the calling method's name; every
     * class here logs through it.
     */
    static void log(String level, String method, String message) {
        System.out.println("NGSPipeline "+level+" | "+method+" | "+message);
    }

    /**
     * Quotes a path for /bin/sh as the other classes do; a leading ~/ stays outside the quotes so
     * the shell expands it.
     */
    private static String quote(String s) {
        String prefix = "";
        if (s.startsWith("~/")) { prefix = "~/"; s = s.substring(2); }
        return prefix + "'" + s.replace("'", "'\\''") + "'";
    }
    

}// end of Util.java
