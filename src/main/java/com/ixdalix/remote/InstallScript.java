/*
 * Builds a shell script that installs update.apk from a per-update directory for one user and
 * records a single result token. Install success needs exit code 0 and a line starting with
 * Success in install.log. For the agent, the script then relaunches MainActivity and checks
 * launch.log for errors, and it also restarts the agent after a failed install. The final mv makes
 * result appear only after its token has been written.
 */
package com.ixdalix.remote;

final class InstallScript {
    static String create(String root, String kind, String user) {
        // root and user are inserted into shell commands unquoted, so only the fixed directory
        // pattern and a one-to-five-digit user id are accepted.
        if (!root.matches("/data/local/tmp/d24-update-[a-f0-9-]{36}")
            || !user.matches("[0-9]{1,5}")) throw new IllegalArgumentException("Invalid installer context");
        String packageName;
        boolean remote;
        switch (kind) {
            case "agent" -> { packageName = "com.ixdalix.remote"; remote = true; }
            case "player" -> { packageName = "com.ixdalix.app"; remote = false; }
            default -> throw new IllegalArgumentException("Unknown product");
        }
        String finish = remote ?
            " am start -W --user " + user + " -n " + packageName + "/.MainActivity >"
                + root + "/launch.log 2>&1\n"
                + " if [ \"$?\" -eq 0 ] && ! grep -q -E 'Error:|Error type|Exception|Permission Denial' "
                + root + "/launch.log; then echo D24_SUCCESS >" + root + "/result.tmp; else echo D24_LAUNCH_FAILED >" + root
                + "/result.tmp; fi\n"
            : " echo D24_SUCCESS >" + root + "/result.tmp\n";
        return "#!/system/bin/sh\necho D24_WORKER_READY >" + root + "/ready\nsleep 2\npm install -r --user " + user
            + " " + root + "/update.apk >" + root + "/install.log 2>&1\ncode=$?\nif [ \"$code\" -eq 0 ] && grep -q '^Success' "
            + root + "/install.log; then\n" + finish + "else\n echo D24_INSTALL_FAILED >" + root
            + "/result.tmp\n" + (remote ? " am start --user " + user + " -n com.ixdalix.remote/.MainActivity >/dev/null 2>&1\n" : "")
            + "fi\nmv " + root + "/result.tmp " + root + "/result\n";
    }
}
