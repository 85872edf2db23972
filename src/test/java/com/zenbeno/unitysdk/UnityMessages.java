/*
 * A JUnit rule that diverts System.out into a buffer for the length of a test, restores it
 * afterwards and pulls out the UnitySendMessage lines.
 */
package com.zenbeno.unitysdk;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads what the game receives: the lines the Unity stand-in prints for UnitySendMessage.
 */
public class UnityMessages extends ExternalResource {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @Override
    protected void after() {
        System.setOut(original);
        // The captured text is echoed to the real output afterwards, so it still shows in the test
        // log.
        System.out.print(out);
    }

    /** Each "object method message" the game received, in order. */
    public List<String> all() {
        List<String> messages = new ArrayList<>();
        for (String line : out.toString().split("\n")) {
            // Only prefixed lines count, and the prefix is cut off: "UnitySendMessage Store
            // CheckPLAYSuccess " yields "Store CheckPLAYSuccess ", keeping the space that an empty
            // message leaves.
            if (line.startsWith("UnitySendMessage ")) {
                messages.add(line.substring("UnitySendMessage ".length()));
            }
        }
        return messages;
    }

    public String last() {
        List<String> messages = all();
        // Null when nothing was sent.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
