/*
 * Reads standard input line by line until end of stream. It echoes each line, then prints which
 * Context the Parser gives it (GROUP, ENTRY or COMMENT), or NULL when getContext returns null.
 */
package com.cybozu.vmbkp.config;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class TestParser {
  public static void main(String[] args) {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      String line;
      while ((line = in.readLine()) != null) {
        System.out.println(line);
        Parser p = new Parser(line);
        Context c = p.getContext();
        if (c == null) {
          System.out.println("NULL");
        }
        else {
          switch (c) {
            case GROUP:
              System.out.println("GROUP");
              break;
            case ENTRY:
              System.out.println("ENTRY");
              break;
            case COMMENT:
              System.out.println("COMMENT");
              break;
            default:
              System.out.println("Context error!"); //SHOULD NOT HAPPEN
          }
        }
      }
    }
    catch (Exception e) {
      // Any exception from reading or parsing ends the loop, so the lines after a failing one are
      // never processed.
      e.printStackTrace();
    }
  }
}
