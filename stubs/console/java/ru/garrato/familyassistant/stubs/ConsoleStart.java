// The console start: plays the web page's part (and Android's) for the app under Robolectric.
// It runs ConsoleSession, which launches MainActivity and reads commands from stdin.
package ru.garrato.familyassistant.stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public final class ConsoleStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ConsoleSession.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
