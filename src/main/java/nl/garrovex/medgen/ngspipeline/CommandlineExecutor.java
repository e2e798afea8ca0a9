package nl.garrovex.medgen.ngspipeline;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Class CommandlineExecutor
 *
 *
 */
public class CommandlineExecutor
{
    private String[] shellCommand = { "/bin/sh", "-c", "" };
    private BufferedReader ins;
    private BufferedReader ers;
    private String stream;
    private String[] output = new String[] {"", ""};
    
	
    /**
     * Constructor CommandlineExecutor
     *
     *
     */
    public CommandlineExecutor()
    {
    }

    /**
     * Runs command through /bin/sh -c in wdir and returns {stdout, stderr}. A non-zero exit status
     * adds "FATAL: exit status <n>" to stderr. The same array is reset and returned on every call,
     * so an earlier result is overwritten by the next call.
     */
    public String[] execute(String command, File wdir) {
        output[0]=""; output[1]="";

        shellCommand[2]=command;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(shellCommand, null, wdir);
            ins = new BufferedReader(new InputStreamReader(p.getInputStream()));
            ers = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            while ((stream = ins.readLine()) != null) {
                output[0] = output[0] + stream + "\n";
            }
            
            while ((stream = ers.readLine()) != null) {
                output[1] = output[1] + stream + "\n";
            }
            int status = p.waitFor();
            if (status != 0) { output[1] = output[1] + "FATAL: exit status " + status + "\n"; }
        } catch (IOException | InterruptedException e) {
            // On an IOException or an interrupt, stderr holds only this message, so callers that
            // test output[1] for emptiness see a failure.
            output[1] = "FATAL: "+e.getMessage();
        } finally {
            // destroy() also closes the process's streams.
            if (p != null) { p.destroy(); }
        }

        return output;
    }

}// end of CommandlineExecutor.java
