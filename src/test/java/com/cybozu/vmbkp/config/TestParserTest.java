/*
 * Feeds lines through System.in to TestParser.main and checks that it echoes each line followed by
 * its Context name, or NULL where getContext returns null. The console streams are restored in
 * finally, even when main fails.
 */
package com.cybozu.vmbkp.config;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestParserTest {
  @Test
  public void echoesEachLineThenItsContext() {
    String input = "[vmbkp]\nkey = value\nkey=value\n  # comment\n; comment\n\n[unclosed\nword\n= value\n";
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try {
      System.setIn(new ByteArrayInputStream(input.getBytes()));
      System.setOut(new PrintStream(printed, true));
      TestParser.main(new String[0]);
    } finally {
      System.setIn(in);
      System.setOut(out);
    }
    // Parser trims first, so "  # comment" is a COMMENT; "= value" is NULL because its '=' is at
    // index 0.
    assertEquals(String.join(System.lineSeparator(), "[vmbkp]", "GROUP", "key = value", "ENTRY",
        "key=value", "ENTRY", "  # comment", "COMMENT", "; comment", "COMMENT", "", "COMMENT",
        "[unclosed", "NULL", "word", "NULL", "= value", "NULL", ""), printed.toString());
  }
}
