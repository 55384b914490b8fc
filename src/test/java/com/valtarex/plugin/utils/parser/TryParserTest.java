package com.valtarex.plugin.utils.parser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TryParserTest
{
    @Test
    public void commandRunsWithoutParsingErrors()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try
        {
            TryParser.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        assertEquals("", printed.toString());
    }
}
