/*
 * Writes each log message as a line to standard output.
 */
package com.raldalio.client;

public class Log {
    public static void out(String msg) {
        System.out.println(msg);
    }

}
