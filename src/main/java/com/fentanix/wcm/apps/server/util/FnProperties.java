/*
 * An insertion-ordered map that reads and writes properties-style text in ISO-8859-1 ("8859_1")
 * while keeping the line order and any lines that are not key/value pairs. load splits each line
 * at its first "=", trimming only the key, and store writes the entries back in map order.
 */
package com.fentanix.wcm.apps.server.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.commons.collections.map.ListOrderedMap;

public class FnProperties extends ListOrderedMap {

    final private static String CHARSET_NAME = "8859_1";

    public void load(InputStream in) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, CHARSET_NAME));

        int n=0; // number of lines
        while (true) {
            String line = r.readLine();
            if (line == null) break; 
            int pos = line.indexOf("=");
            if (pos != -1) {
                String key = line.substring(0, pos).trim();
                String value = line.substring(pos+1);
                super.put(key, value);
            }
            else { // not a key/value type line
                // Line n, counted from 0 over all lines, is kept under "!!!n", so the third line
                // becomes "!!!2"; these keys never collide because n grows on every line.
                String key = new StringBuffer().append("!!!").append(n).toString();
                super.put(key, line);
            }
            n++;
        } 

        in.close();
    }

    public void store(OutputStream out) throws Exception {
        PrintWriter w = new PrintWriter(new OutputStreamWriter(out, CHARSET_NAME));

        int size = super.size();
        for (int i=0; i<size; i++) {
            // ListOrderedMap.get(int) returns the key at that position, and getValue(int) returns
            // its value.
            String key = (String)(get(i));
            String value = (String)(getValue(i));
            if (key.startsWith("!!!")) { // the key was not a real one (no value) 
                w.println(value);
            }
            else {
                w.println(new StringBuffer().append(key).append("=").append(value).toString());
            }
        }

        w.flush();
        w.close();
    }
}
