/*
 * Builds and runs bowtie and bowtie-build shell commands from a properties bundle, hands them to a
 * CommandlineExecutor and returns the path of the file each is expected to write. The constructor
 * loads the bundle, trying bowtie.properties on the class path first and the packaged
 * default_bowtie next, and both public methods return a FATAL string if neither was found. Each
 * method reads a base command from the bundle, appends every key with its option prefix as a flag,
 * adds quoted absolute paths, and runs the result in a working dir kept in a field. bowtieBuild
 * returns the index prefix that bowtie takes as its index argument.
 */
package nl.garrovex.medgen.ngspipeline;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A wrapper class for Bowtie and Bowtie-build
 * 
 */
public class Bowtie {
    
    /**
     * Set by each call before its command runs, so it holds the dir of whichever call ran last.
     */
    private File workingDir;
    
    private String command;
    
    private CommandlineExecutor ce = null;
    /**
     * Holds {stdout, stderr} from the latest execute call and is replaced by the next one.
     */
    private String[] output = new String[] {"", ""};
    
    private static String INFO  = "INFO";
    private static String WARN  = "WARN";
    /**
     * The FATAL text is also the marker CommandlineExecutor writes into stderr, which both methods
     * search for as "FATAL: ".
     */
    private static String FATAL = "FATAL";

    private ResourceBundle bundle;
    
    public Bowtie() {
        if (ce == null) { ce = new CommandlineExecutor(); }
        
        try {
            
            // Clears the cached bundles, so an edited bowtie.properties is read again whenever a
            // new instance is built.
            ResourceBundle.clearCache();
            bundle = ResourceBundle.getBundle("bowtie", Locale.getDefault(), this.getClass().getClassLoader());

        } catch (MissingResourceException m) {
            // If both lookups fail, bundle stays null and each public method returns a FATAL
            // string instead of running.
            Util.log(WARN, "Bowtie constructor", m.getMessage()+"\nFalling back to built-in default_bowtie.properties");
            try {
                bundle = ResourceBundle.getBundle("nl.garrovex.medgen.ngspipeline.default_bowtie", Locale.getDefault());
            } catch (MissingResourceException m2) {
                Util.log(WARN, "Bowtie constructor", m2.getMessage());
            }
        }
    }
    
    /**
     * forward must hold at least one entry: the directory of its first file becomes the working
     * dir. Returns the expected path of the .sam file, or a FATAL string if bowtie fails.
     */
    public String bowtie(String index, ArrayList forward, ArrayList reverse, String alignment) {
        
        if (bundle==null) {
            Util.log(FATAL, "bowtie", "Could not find any resource bundle!");
            return (FATAL+" Could not find any resource bundle!");
        }
        
        // use the dir of the fastq file as working dir
        workingDir = Util.getWorkingDir(new File(forward.get(0).toString()));
        
        // Example: forward "/data/r1.fq" with alignment "run1" gives /data/run1, to which .sam and
        // .log are appended below.
        if (alignment == null) {
            Util.log(INFO, "bowtie", "No alignment base name was given. Default base name 'alignment' will be used.");
            alignment = workingDir.getAbsolutePath()+File.separator+"alignment";
        } else {
            alignment = workingDir.getAbsolutePath()+File.separator+alignment;
        }
        
        // getString throws MissingResourceException when bowtie_command is absent; only a missing
        // bundle is caught in the constructor.
        command = bundle.getString("bowtie_command");   // format: bowtie options <index> -1 <m1,...> -2 <m2,...> <output.sam>

        Enumeration e = bundle.getKeys();

        String key;
        String value;
        String options = "";

        while (e.hasMoreElements()) {
            key = (String) e.nextElement();

            // Key "option-p" with value "4" adds "-p 4 ", and a value of "true" adds only "-p ",
            // so a flag without an argument is written as true. The order follows getKeys, which
            // ResourceBundle does not sort.
            if (key.startsWith("option-")) {
                value = bundle.getString(key).trim();
                if (value.equals("true")) {value = " ";} else {value = " "+value+" ";}
                key = key.replace("option","").trim();
                options = options + key + value;
            }
        }

        // Each option ends in a space, so the index follows directly: bowtie_command "bowtie" with
        // -p 4 gives "bowtie -p 4 '/abs/idx'".
        command = command + " " + options;
        // A bare index name is left relative and is resolved against the fastq dir, where the
        // command runs.
        command = command + quote(Util.getAbsolutePath(index));
        command = command + " -1 ";

        Iterator i = forward.iterator();
        while (i.hasNext()) {command = command + quote(Util.getAbsolutePath(i.next().toString())) + ",";}
        // Drops the comma after the last file; the shell joins 'a.fq','b.fq' into the single
        // argument a.fq,b.fq.
        if (command.endsWith(",")) {command = command.substring(0, command.lastIndexOf(","));}

        command = command + " -2 ";

        Iterator j = reverse.iterator();
        while (j.hasNext()) {command = command + quote(Util.getAbsolutePath(j.next().toString())) + ",";}
        // With an empty reverse list no comma is added, nothing is stripped, and -2 is followed
        // directly by the .sam path.
        if (command.endsWith(",")) {command = command.substring(0, command.lastIndexOf(","));}

        command = command + " " + quote(alignment + ".sam");
        // Bowtie's stderr goes to the .log file, so output[1] holds only what the shell itself
        // writes plus the executor's exit-status line.
        command = command + " 2> " + quote(alignment + ".log");
        
        Util.log(INFO, "bowtie", "command: "+command);
        output = ce.execute(command, workingDir);

        // CommandlineExecutor appends "FATAL: exit status n" on a non-zero exit and sets "FATAL:
        // ..." on an IOException or interrupt; this test catches both.
        if (output[1].contains(FATAL+": ")) {
            Util.log(FATAL, "bowtie", "bowtie failed, see "+alignment+".log: "+output[1]);
            return (FATAL+" bowtie failed, see "+alignment+".log");
        }

        Util.log(INFO, "bowtie", "returns: "+alignment+".sam");
        // The .sam file is not checked; this path is returned whenever the FATAL marker was
        // absent.
        return alignment+".sam";
        
    }
    
    
    
    
    /**
     * A null indexLocation or indexBasename is read from the bundle. getString throws
     * MissingResourceException if that key is absent. Returns a FATAL string if bowtie-build fails.
     */
    public String bowtieBuild (String refGenome, String indexBasename, String indexLocation) {
        
        if (bundle==null) {
            Util.log(FATAL, "bowtieBuild", "Could not find any resource bundle!");
            return (FATAL+" Could not find any resource bundle!");
        }
        
        if(indexLocation == null) {
            indexLocation = bundle.getString("index_loc");
            Util.log(INFO, "bowtieBuild", "No index location was given. Default index location '"+indexLocation+"' from resource bundle will be used.");
        }
        
        if(indexBasename == null) {
            indexBasename = bundle.getString("index_basename");
            Util.log(INFO, "bowtieBuild", "No index base name was given. Default index base name '"+indexBasename+"' from resource bundle will be used.");
        }
        
        //deal with path
            //remove /, ./ and ~/ : in filename
            if (indexLocation.startsWith("/") || indexLocation.startsWith("./") || indexLocation.startsWith("~/")) {
                // Cuts everything up to the first slash, so "/idx", "./idx" and "~/idx" all become
                // "idx" and are then placed under the reference genome's dir.
                indexLocation = indexLocation.substring(indexLocation.indexOf("/")+1);
            }

            //remove / : in path
            if(indexLocation.endsWith("/")) {
                // Only the last trailing slash is removed: "idx/" becomes "idx".
                indexLocation = indexLocation.substring(0, indexLocation.lastIndexOf("/"));
            }

        command = bundle.getString("bowtie-build_command");   // format: bowtie-build -f options ref-file index-basename
        // The reference is passed with -f right after the base command, and the options follow it.
        command = command+" -f "+quote(Util.getAbsolutePath(refGenome));
        
        // traverse bundle to get options, strip the 'buildoption' prefix from the keys
         Enumeration e = bundle.getKeys();
         
         String key;
         String value;
         // Starts with a space because command ends in the quoted reference; "buildoption-o" with
         // value "2" adds "-o 2 ".
         String options = " ";
         
         
         while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            
            if (key.startsWith("buildoption-")) {
                value = bundle.getString(key).trim();
                if (value.equals("true")) {value = " ";} else {value = " "+value+" ";}
                key = key.replace("buildoption","").trim();
            
                options = options + key + value;
            }
         }
         
         command = command + options;
         
         File rg = Util.getWorkingDir(new File(refGenome));
         /*-----------------------------------------------------
         the index location is resolved relative to the 
         directory of the reference genome
         -----------------------------------------------------*/
         workingDir = new File(rg.getAbsolutePath()+File.separator+indexLocation);
         
         Util.log(INFO, "bowtieBuild", "working dir path now looks like this: "+workingDir.getAbsolutePath());
         
         /*-----------------------------------------------------
         if this path contains ../, we need to change it. This is
         what Util.cleanUpPath() does.
         -----------------------------------------------------*/
         workingDir = Util.cleanUpPath(workingDir);
         // Example: reference /data/ref/hg.fa with location ../idx gives /data/ref/../idx, which
         // cleanUpPath turns into /data/idx.
         Util.log(INFO, "bowtieBuild", "working dir path cleaned up to "+workingDir.getAbsolutePath());
         
         /*-----------------------------------------------------
        Create a dir named indexLocation, if not already present
         -----------------------------------------------------*/
        if (!(workingDir.exists())) {
            Util.log(WARN, "bowtieBuild", "trying to create "+workingDir.getAbsolutePath()+"... (will overwrite if exists!)");
            // mkdir creates one level only, so it fails when the parent is missing; the index then
            // goes beside the reference genome.
            boolean b = workingDir.mkdir();

            /*-----------------------------------------------------
             if creating the dir failed, just use the parent dir of
             the reference genome as working dir.
             -----------------------------------------------------*/
            if (!b) {
                workingDir = Util.getWorkingDir(new File(refGenome));
               Util.log(WARN, "bowtieBuild", "creating dir failed. Changing working dir to "+workingDir.getAbsolutePath());
            } else {
               Util.log(INFO,"bowtieBuild","dir created successfully.");
            }
        } else {
           Util.log(INFO, "bowtieBuild", workingDir.getAbsolutePath()+" is present. Setting as working dir.");
        }

        // The base name is the last argument; bowtie-build runs in workingDir, so its index files
        // are written there.
        command = command + " " + quote(indexBasename);
        
        Util.log(INFO,"bowtieBuild","command: "+command);
        output = ce.execute(command, workingDir);

        if (output[1].contains(FATAL+": ")) {
            Util.log(FATAL, "bowtieBuild", "stderr: "+output[1]);
            // Bowtie-build's stderr is not redirected, so the whole stderr text goes into the
            // returned message.
            return (FATAL+" bowtie-build failed: "+output[1]);
        }

        // Dir plus base name is the prefix form that bowtie() takes as its index argument.
        String r = workingDir.getAbsolutePath()+File.separator+indexBasename;
        Util.log(INFO,"bowtieBuild","returns: "+r);
        
        return r;
    }

    /**
     * Wraps s in single quotes for /bin/sh, writing each ' as '\'' so it closes the quote, adds an
     * escaped quote and reopens; a leading "~/" stays outside so the shell still expands it.
     * Example: "~/my'dir" gives ~/'my'\''dir'.
     */
    private static String quote(String s) {
        String prefix = "";
        if (s.startsWith("~/")) { prefix = "~/"; s = s.substring(2); }
        return prefix + "'" + s.replace("'", "'\\''") + "'";
    }

}
