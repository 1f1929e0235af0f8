package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Flutter's MethodChannel: the Dart side that would hear it is a host that isn't here.
 * Each call prints one line with the channel, the method and the arguments, and keeps it in lines.
 */
public class MethodChannel {
    public final List<String> lines = new ArrayList<>();
    private final String name;

    public MethodChannel(String name) {
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        String line = name + " " + method + " " + arguments;
        System.out.println(line);
        lines.add(line);
    }

    /** Empty, there for the signature. */
    public interface Result {
    }
}
