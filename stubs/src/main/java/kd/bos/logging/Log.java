// Stand-in for the host platform's logger: writes to standard error, {} placeholders filled in order.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        write("INFO", msg, null);
    }

    public void info(String format, Object... args) {
        write("INFO", fill(format, args), last(args));
    }

    public void warn(String msg) {
        write("WARN", msg, null);
    }

    public void error(String msg) {
        write("ERROR", msg, null);
    }

    public void error(String msg, Throwable e) {
        write("ERROR", msg, e);
    }

    public void error(String format, Object... args) {
        write("ERROR", fill(format, args), last(args));
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e), e);
    }

    private static String fill(String format, Object[] args) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (args != null && i < args.length && format != null && (at = format.indexOf("{}", from)) >= 0) {
            out.append(format, from, at).append(args[i++]);
            from = at + 2;
        }
        return format == null ? null : out.append(format.substring(from)).toString();
    }

    private static Throwable last(Object[] args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
    }

    private void write(String level, String msg, Throwable e) {
        synchronized (System.err) {
            System.err.println("[" + level + "] " + name + " - " + msg);
            if (e != null) {
                e.printStackTrace();
            }
        }
    }
}
