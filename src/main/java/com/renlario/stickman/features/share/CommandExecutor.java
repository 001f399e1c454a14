package com.renlario.stickman.features.share;

import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs shell commands as processes on background threads. The command is split on whitespace,
 * so no argument may contain a space. Standard error is merged into standard output, because
 * ffmpeg reports on stderr.
 */
class CommandExecutor {

    private static final String TAG = "CommandExecutor";

    private static final Pattern FRAME_PATTERN = Pattern.compile("frame=\\s*(\\d+)");

    interface SimpleCallback {
        /**
         * Gets the output lines, or null if the command could not run or exited with an error.
         */
        void onResult(@Nullable List<String> result);
    }

    interface ProgressCallback {
        /**
         * Called for each output line with the last frame number reported so far (0 before the
         * first progress line). Returning false stops the process.
         */
        boolean onProgress(long frameNumber, @Nullable String line);

        /**
         * Always called once after the process ends, also when it failed to start.
         */
        void onFinish();
    }

    static void executeSimpleInBackground(String cmd, SimpleCallback cb) {
        new Thread(() -> {
            List<String> result = new ArrayList<>();
            try {
                Process process = start(cmd);
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.add(line);
                    }
                }
                if (process.waitFor() != 0) {
                    Log.w(TAG, cmd + " exited with " + process.exitValue() + ": " + result);
                    result = null;
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                result = null;
            }
            cb.onResult(result);
        }, TAG).start();
    }

    static void executeInBackground(String cmd, ProgressCallback cb) {
        new Thread(() -> {
            Process process = null;
            try {
                process = start(cmd);
                long frame = 0;
                // readLine also splits on the carriage returns ffmpeg ends progress lines with.
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        Matcher matcher = FRAME_PATTERN.matcher(line);
                        if (matcher.find()) {
                            frame = Long.parseLong(matcher.group(1));
                        }
                        if (!cb.onProgress(frame, line)) {
                            process.destroy();
                            break;
                        }
                    }
                }
                Log.d(TAG, "exit code " + process.waitFor());
            } catch (Exception e) {
                e.printStackTrace();
                if (process != null) {
                    process.destroy();
                }
            } finally {
                cb.onFinish();
            }
        }, TAG).start();
    }

    private static Process start(String cmd) throws IOException {
        return new ProcessBuilder(cmd.trim().split("\\s+"))
                .redirectErrorStream(true)
                .start();
    }
}
