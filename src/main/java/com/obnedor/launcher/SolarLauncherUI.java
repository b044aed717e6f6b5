/*
 * Entry point that removes a "-mode launchJNLP" pair and any "-cachePath" with its value from the
 * arguments, then passes the rest to Launcher.main.
 */
package com.obnedor.launcher;

import com.obnedor.jre.bootstrap.Launcher;

import java.util.ArrayList;

public class SolarLauncherUI {

    public static void main(String [] args) {
        args = stripMode(args); //strip off the '-mode launchJNLP' and '-cachePath' arguments
        Launcher.main(args);
	}

    /**
     * Returns the same array when nothing matched, otherwise a new one; for example
     * ["-mode","launchJNLP","x"] becomes ["x"].
     */
    private static String[] stripMode(String[] args) {
        boolean skippedArgs = false;
        ArrayList<String> argList = new ArrayList<String>();
        for (int i=0; i < args.length; i++) {
            // The bounds check keeps a trailing "-mode" or "-cachePath" that has no value after
            // it.
            if (i < args.length - 1 && "-mode".equals(args[i]) && "launchJNLP".equals(args[i+1])) {
                skippedArgs = true;
                i++;
            }
            else if (i < args.length - 1 && "-cachePath".equals(args[i])) {
                skippedArgs = true;
                i++; //skip this and the value
            }
            else {
                argList.add(args[i]);
            }
        }

        if (skippedArgs) {
            return argList.toArray(new String[0]);
        }
        else {
            return args;
        }
    }


}
