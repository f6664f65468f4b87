/*
 * Declares a program entry point whose main method runs no statements.
 */
package edu.solrovex.cs.queryExtend;

public class CVTrain {

    public static void main(String[] args)  {
    }
}
