/**
 * Stand-in for picard-tools 1.16's ViewSam.jar, which no registry serves: hands its arguments, in
 * the legacy KEY=VALUE form, to the ViewSam of the installed picard (/usr/share/java/picard.jar,
 * named by the jar's manifest Class-Path). setup.sh builds it into ~/bin/picard-tools-1.16/.
 */
public class ViewSam {

    public static void main(String[] args) {
        new picard.sam.ViewSam().instanceMainWithExit(args);
    }

}// end of ViewSam.java
