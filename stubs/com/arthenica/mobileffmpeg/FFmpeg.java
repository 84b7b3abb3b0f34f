// Stand-in for mobile-ffmpeg: runs Debian's /usr/bin/ffmpeg with the same arguments, returns its
// exit code, and reports each "time=HH:MM:SS.xx" of its progress to Config's statistics callback.
// cancel() ends the run, and execute then returns 255.
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {

    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+)\\.(\\d+)");

    private static Process running;
    private static boolean cancelled;

    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("/usr/bin/ffmpeg");
        command.addAll(Arrays.asList(arguments));
        final Process process;
        synchronized (FFmpeg.class) {
            cancelled = false;
            try {
                process = new ProcessBuilder(command)
                        .redirectInput(new File("/dev/null"))
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start();
            } catch (IOException e) {
                return 1;
            }
            running = process;
        }
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readProgress(process.getErrorStream());
            }
        });
        reader.start();
        int code;
        try {
            code = process.waitFor();
            reader.join();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            code = 255;
        }
        synchronized (FFmpeg.class) {
            running = null;
            return cancelled ? 255 : code;
        }
    }

    public static synchronized void cancel() {
        if (running != null) {
            cancelled = true;
            running.destroy();
        }
    }

    // ffmpeg ends its progress lines with '\r', other lines with '\n'.
    private static void readProgress(InputStream stderr) {
        StringBuilder line = new StringBuilder();
        try (Reader in = new InputStreamReader(stderr, StandardCharsets.UTF_8)) {
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\r' || c == '\n') {
                    report(line);
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            report(line);
        } catch (IOException ignored) {
            // The process was ended.
        }
    }

    /**
     * Only the time reached is passed on, while mobile-ffmpeg's own statistics also carry the
     * frame number, size, bitrate and speed, which this stub never fills.
     */
    private static void report(CharSequence line) {
        Matcher m = TIME.matcher(line);
        StatisticsCallback callback = Config.statisticsCallback;
        if (callback == null || !m.find()) {
            return;
        }
        long ms = ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60
                + Long.parseLong(m.group(3))) * 1000
                + Math.round(Double.parseDouble("0." + m.group(4)) * 1000);
        callback.apply(new Statistics((int) ms));
    }
}
